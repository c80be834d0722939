/*
 * Exception signalling that required hardware protection is unavailable, with a fixed French user
 * message.
 */
package app.solsalio.mobile

class HardwareProtectionUnavailable(cause: Throwable? = null) : Exception(
  "Protection matérielle requise indisponible. Le coffre reste fermé; aucun repli logiciel n'est activé. Les fichiers existants ne sont pas réinitialisés.",
  cause,
)
