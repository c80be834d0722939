/*
 * Runs a native chat engine behind a Messenger. Requests are handled one at a time on a dedicated
 * handler thread and chosen by their "operation" string. Each is answered on the request's replyTo
 * with a "result" or a generic "error" string. "open" has to succeed first: it initialises the
 * native library once, opens the database and sets the controller handle that "poll", "command"
 * and "attachment" check for. Unbinding or destruction drains the thread and ends the process.
 */
package app.solsalio.mobile

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import chat.simplex.common.platform.chatMigrateInit
import chat.simplex.common.platform.chatRecvMsgWait
import chat.simplex.common.platform.chatSendCmdRetry
import chat.simplex.common.platform.initHS
import java.io.File
import org.json.JSONObject

class MessagingService : Service() {
  /**
   * All requests run on this thread's looper, one at a time, in the order they are queued.
   */
  private lateinit var thread: HandlerThread
  private lateinit var messenger: Messenger
  /**
   * Set after the library load and initHS succeed. If either throws, the flag stays false and the
   * next "open" retries both.
   */
  private var initialized = false
  /**
   * Zero means no database is open. "open" requires zero, so a second open fails with the error
   * reply; the other operations require a nonzero value.
   */
  private var controller = 0L
  private var attachments: NativeAttachments? = null

  override fun onCreate() {
    super.onCreate()
    thread = HandlerThread("SolsaLio-native").also { it.start() }
    val handler = object : Handler(thread.looper) {
      override fun handleMessage(message: Message) {
        // The reply keeps the request's what code so the caller can match it to its request.
        val reply = Message.obtain(null, message.what)
        try {
          val result = when (message.data.getString("operation")) {
            "open" -> openDatabase(message.data.getString("key")!!)
            "poll" -> {
              // A failed check throws IllegalStateException, which the catch below turns into the
              // error reply.
              check(controller != 0L)
              chatRecvMsgWait(controller, 500_000)
            }
            "command" -> {
              check(controller != 0L)
              chatSendCmdRetry(controller, message.data.getString("command")!!, 0)
            }
            "attachment" -> {
              check(controller != 0L)
              requireNotNull(attachments).handle(
                message.data.getString("action")!!,
                JSONObject(message.data.getString("body")!!)
              )
            }
            else -> error("Opération inconnue.")
          }
          reply.data = Bundle().apply { putString("result", result) }
        } catch (_: Throwable) {
          // Any failure is reported to the caller as a generic error reply
          reply.data = Bundle().apply { putString("error", "Le moteur natif n'a pas pu terminer l'opération.") }
        }
        // If the request has no replyTo, the outcome is dropped without notice.
        message.replyTo?.send(reply)
      }
    }
    messenger = Messenger(handler)
  }

  /**
   * The key is handed to chatMigrateInit. The controller is set only when the engine reports type
   * "ok".
   */
  private fun openDatabase(key: String): String {
    check(controller == 0L)
    if (!initialized) {
      System.loadLibrary("app-lib")
      initHS()
      initialized = true
    }
    // noBackupFilesDir is excluded from Android's automatic backup; mkdirs has no effect if the
    // folder exists.
    val directory = File(noBackupFilesDir, "messaging-v1").also { it.mkdirs() }
    val response = chatMigrateInit(File(directory, "chat").absolutePath, key, "yesUp")
    // The first element holds the JSON status and the second holds the controller handle as a
    // Long.
    val result = JSONObject(response[0] as String)
    if (result.optString("type") != "ok") error("La base de messagerie ne peut pas être ouverte.")
    controller = response[1] as Long
    val files = File(directory, "files")
    // The lambda reads controller on every call, so the attachments always use the current handle.
    val nativeAttachments = NativeAttachments(files) { controller }
    // If configure throws, controller is already set but attachments stays null, so later
    // "attachment" requests fail at requireNotNull.
    nativeAttachments.configure()
    attachments = nativeAttachments
    return """{"opened":true}"""
  }

  override fun onBind(intent: Intent): IBinder = messenger.binder
  override fun onUnbind(intent: Intent): Boolean {
    shutdown()
    // Returning false means onRebind will not be called for later bindings.
    return false
  }
  override fun onDestroy() {
    shutdown()
    super.onDestroy()
  }
  private fun shutdown() {
    // The attachments are cleared on the looper thread, after the operations already queued, and
    // that thread has ended before the process does; once it has ended, they are already cleared.
    thread.looper?.let { Handler(it).post { attachments?.clear(); attachments = null } }
    // quitSafely lets the messages already queued, including the posted clear, finish before join
    // returns.
    thread.quitSafely()
    thread.join()
    // Terminates the whole process hosting the native engine
    android.os.Process.killProcess(android.os.Process.myPid())
  }
}
