/*
 * Runs the app's single screen: a Compose UI over a local vault that opens only after a
 * strong-biometric unlock, with most features also requiring an active annual membership. A
 * successful BiometricPrompt hands its cipher to KeyAccess, the resulting key opens VaultStore,
 * and checkMembership then fetches access on the IO dispatcher. The first active result connects
 * communications and completes any import or export picked while locked. Every coroutine captures
 * `generation` and drops its result if lock or a lapse has bumped it meanwhile. A one-second loop
 * enforces auto-lock and tears the session down when membership lapses.
 */
package app.solsalio.mobile

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.solsalio.core.Entry
import app.solsalio.core.NoteType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MainActivity : FragmentActivity() {
    /**
     * Kept so onStop can cancel an authentication that is still on screen.
     */
    private var prompt: BiometricPrompt? = null
    /**
     * Blocks a second prompt while one is showing; reset on success, on error, on setup failure
     * and in onStop.
     */
    private var authenticating = false
    /**
     * Latest job started by perform or openNote; lock cancels it.
     */
    private var operation: Job? = null
    private var subscriptionJob: Job? = null
    /**
     * Session counter bumped by lock and by the lapse teardown. For example, checkMembership
     * captures 3 and the user locks (now 4), so its late result is discarded.
     */
    private var generation = 0
    /**
     * Uses elapsedRealtime, which wall-clock changes do not affect; reset by onUserInteraction and
     * on each successful unlock.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()
    /**
     * Null whenever locked, so hasAccess is false until a fresh check succeeds.
     */
    private var annual by mutableStateOf<AnnualAccess?>(null)
    /**
     * True once an active result has triggered connect in this session. It stops later checks from
     * reconnecting and lets the loop detect a lapse.
     */
    private var connectedDuringTerm = false
    /**
     * Forces the membership screen even while access is active.
     */
    private var subscriptionView by mutableStateOf(false)
    private var skin by mutableStateOf(Skin.defaults[0])
    private var showSkins by mutableStateOf(false)
    private var showAccount by mutableStateOf(false)
    private var showAccountDetails by mutableStateOf(false)
    private var showScan by mutableStateOf(false)
    /**
     * Ids of pinned entries; perform reloads it from the vault's "ui-note-pins" blob.
     */
    private var notePins by mutableStateOf<Set<String>>(emptySet())
    /**
     * Only 30, 60, 120 or 300 seconds are accepted, both on load and in onAutoLock.
     */
    private var autoLockSeconds by mutableStateOf(120)
    /**
     * Username and code from registration, consumed by the next checkMembership that actually
     * starts.
     */
    private var pendingAccount: Pair<String, String>? = null
    /**
     * Always replaced through copy or a new AppState, so Compose sees each change.
     */
    private var state by mutableStateOf(AppState())
    internal lateinit var vault: VaultStore
    private lateinit var keys: KeyAccess
    private lateinit var membership: AnnualMembership
    private lateinit var licenceChat: LicenceChat
    private lateinit var communications: CommunicationsController
    private lateinit var wipe: EmergencyWipe
    private var wiping by mutableStateOf(false)
    private var wipeAccepted by mutableStateOf(false)
    private lateinit var skins: SkinStore
    /**
     * Document picked while locked; imported after the next active membership check.
     */
    private var pendingImport: Uri? = null
    private var pendingExport: Pair<String, Uri>? = null
    private var pendingExportId: String? = null
    /**
     * First is true to create a call (no invitation); second carries the invitation to join.
     */
    private var pendingCall: Pair<Boolean, String?>? = null
    private val callPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val call = pendingCall
        pendingCall = null
        // A partial grant counts as refusal, and access is checked again because it may have
        // lapsed while the dialog was open.
        if (hasAccess() && call != null && grants.values.all { it }) {
            // When first is false, pendingCall was built with a non-null invitation, which
            // requireNotNull relies on.
            if (call.first) communications.createCall()
            else communications.joinCall(requireNotNull(call.second))
        } else if (state.unlocked) {
            state = state.copy(error =
                "La caméra et le microphone sont nécessaires pour cet appel vidéo.")
        }
    }
    /**
     * onImport locks before launching this picker, so the URI only waits here until a fresh unlock
     * and membership check.
     */
    private val importPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            pendingImport = uri
            // Shown through the error field; checkMembership consumes pendingImport once access is
            // active.
            state = state.copy(error = "Déverrouillez le coffre pour terminer l'importation.")
        }
    }
    /**
     * The entry id is stored in pendingExportId before the vault is locked, then paired with the
     * chosen URI.
     */
    private val exportPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val id = pendingExportId
        pendingExportId = null
        if (uri != null && id != null) {
            pendingExport = id to uri
            state = state.copy(error = "Déverrouillez le coffre pour terminer l'exportation.")
        }
    }

    /**
     * Both conditions are needed: an unlocked vault and a membership whose active() returns true.
     */
    private fun hasAccess() = state.unlocked && annual?.active() == true

    /**
     * Setting wiping swaps the whole UI to PendingEmergencyScreen. Any exception from
     * clearLocalData counts as not accepted, and the screen gets this method back to retry.
     */
    internal fun requestPendingWipe() {
        wiping = true
        wipeAccepted = runCatching { wipe.clearLocalData() }.getOrDefault(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppVariant.verifyEnvironment(this)
        // FLAG_SECURE keeps the window out of screenshots, recordings and non-secure displays.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // setHideOverlayWindows exists from API 31 onward; it hides non-system overlay windows
        // while this window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }
        wipe = EmergencyWipe(this)
        wiping = wipe.pending
        vault = VaultStore(applicationContext)
        keys = KeyAccess(applicationContext)
        // The callback runs perform with an empty block, which only re-lists the vault and reloads
        // pins.
        communications =
            CommunicationsController(applicationContext, vault, lifecycleScope) { perform { } }
        membership = AnnualMembership(this, vault, communications.access)
        licenceChat = communications.licence
        skins = SkinStore(applicationContext)
        skin = skins.selected()
        // An unexpected stored value falls back to the default; for example, a stored 45 gives
        // 120.
        autoLockSeconds = getSharedPreferences("security-policy", MODE_PRIVATE)
            .getInt("auto-lock", 120).takeIf { it in setOf(30, 60, 120, 300) } ?: 120
        if (wiping) requestPendingWipe()
        setContent {
            SolsaLioTheme(skin) {
                // Runs after each successful composition, so the system bar icons follow the skin:
                // a dark skin gets light icons.
                SideEffect {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.isAppearanceLightStatusBars = !skin.dark
                    controller.isAppearanceLightNavigationBars = !skin.dark
                }
                // While wiping, only the emergency screen is composed. Otherwise descendants get a
                // callback that locks and then wipes, with the wipe in finally so it is requested
                // even if lock throws.
                if (wiping) PendingEmergencyScreen(wipeAccepted, ::requestPendingWipe) else CompositionLocalProvider(LocalEmergencyAuthorized provides {
                    wiping = true
                    try { lock() } finally { requestPendingWipe() }
                }) {
                // Unlocked without active access, or with the subscription view requested, shows
                // the membership screen. Locked sessions fall through to the main screen, which
                // offers unlock.
                if (state.unlocked && (!hasAccess() || subscriptionView)) {
                    Surface(color = MaterialTheme.colorScheme.background) {
                        // Nothing is drawn while the activity is paused.
                        if (state.visible) {
                            MembershipScreen(
                                access = annual,
                                busy = state.busy,
                                error = state.error,
                                chat = licenceChat,
                                onRenew = { code ->
                                    checkMembership(code)
                                },
                                onRefresh = { checkMembership(force = true) },
                                onCreate = { showAccount = true },
                                onClose = { subscriptionView = false },
                                onLock = ::lock,
                            )
                        }
                    }
                } else {
                // Gives descendants a way to open the subscription view and the account details.
                CompositionLocalProvider(
                    LocalLicence provides { subscriptionView = true },
                    LocalAccountUi provides AccountUi(communications.state.accountName) {
                        showAccountDetails = true
                    },
                ) {
                // Import and export both lock first, so their pickers finish only after a new
                // unlock. Export names have "/" and "\" replaced by "_" and are cut to 200
                // characters.
                SolsaLioScreen(
                    state = state,
                    onUnlock = ::unlock,
                    onImport = {
                        lock()
                        importPicker.launch(arrayOf("*/*"))
                    },
                    onExport = { entry ->
                        pendingExportId = entry.id
                        lock()
                        exportPicker.launch(entry.name.replace(Regex("[/\\\\]"), "_").take(200))
                    },
                    onDelete = { perform { vault.delete(it) } },
                    onNewNote = { state = state.copy(draft = NoteDraft()) },
                    onOpenNote = { openNote(it) },
                    onSaveNote = { note ->
                        perform(onSuccess = { state = state.copy(draft = null) }) {
                            // Runs inside perform; onSuccess closes the draft only after the save
                            // and the re-list succeed.
                            vault.saveNote(note.id, note.title, note.type, note.body)
                        }
                    },
                    onCloseNote = { state = state.copy(draft = null) },
                    onLock = ::lock,
                    onDismissError = { state = state.copy(error = null) },
                    onCreateAccount = { showAccount = true },
                    onAppearance = { showSkins = true },
                    onCheck = { inspectDevice(); showScan = true },
                    artwork = skin.artwork,
                    pins = notePins,
                    onPin = { entry ->
                        val next = if (entry.id in notePins) notePins - entry.id else notePins + entry.id
                        perform {
                            // next is the toggled set; notePins itself changes only when perform
                            // reads the blob back. The payload bytes are zeroed in finally even if
                            // the write fails.
                            val payload = JSONArray(next.toList()).toString().toByteArray()
                            try { vault.writeSystemBlob("ui-note-pins", payload) }
                            finally { payload.fill(0) }
                        }
                    },
                    autoLockSeconds = autoLockSeconds,
                    onAutoLock = { seconds ->
                        require(seconds in setOf(30, 60, 120, 300))
                        autoLockSeconds = seconds
                        getSharedPreferences("security-policy", MODE_PRIVATE)
                            .edit().putInt("auto-lock", seconds).apply()
                    },
                    communications = {
                        CommunicationsPanel(
                            controller = communications,
                            mail = it == Tab.MAIL,
                            onAppearance = { showSkins = true },
                            onLock = ::lock,
                            onCall = { invitation ->
                                if (AppNetwork.tor) state = state.copy(error =
                                    "Les appels vidéo sont indisponibles en mode Tor.")
                                else {
                                    // Produces (true, null) to create a call or (false,
                                    // invitation) to join one; calls are refused earlier in Tor
                                    // mode.
                                    pendingCall = (invitation == null) to invitation
                                    callPermissions.launch(arrayOf(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO,
                                    ))
                                }
                            },
                        )
                    },
                )
                }
                }
                // These overlays sit outside the main branch and are each gated on visibility, so
                // they appear over whichever screen is shown.
                if (hasAccess() && !subscriptionView && state.visible && showAccountDetails) {
                    AccountDetails(communications) { showAccountDetails = false }
                }
                if (hasAccess() && state.visible) ConferenceDialog(communications.conference)
                if (state.visible && showSkins) {
                    // Publishing rights require an unlocked vault and the skinAdmin flag from
                    // communications.
                    SkinManager(
                        current = skin,
                        store = skins,
                        admin = state.unlocked && communications.state.skinAdmin,
                        onSelect = {
                            skin = it
                            skins.save(it)
                        },
                        onClose = { showSkins = false },
                        onPublish = communications::publishSkin,
                    )
                }
                if (state.visible && showAccount) {
                    // onOpenExisting drops any pending account. Submitting stores the username and
                    // code: if unlocked, checkMembership uses them now; otherwise unlock's success
                    // calls checkMembership, which consumes them.
                    AccountRegistration(
                        busy = state.busy,
                        onClose = { showAccount = false },
                        onOpenExisting = {
                            pendingAccount = null
                            showAccount = false
                            if (!state.unlocked) unlock() else checkMembership(force = true)
                        },
                    ) { username, code ->
                        pendingAccount = username to code
                        showAccount = false
                        if (state.unlocked) checkMembership() else unlock()
                    }
                }
                if (state.visible && showScan) {
                    // The last argument tells the scan whether the vault is locked.
                    DeviceScan(state.checks, ::inspectDevice, { showScan = false }, !state.unlocked)
                }
                }
            }
        }
        // lifecycleScope cancels this loop when the activity is destroyed; checks run about once
        // per second.
        lifecycleScope.launch {
            while (isActive) {
                delay(1_000)
                // Lapse teardown: access ended after being active this session. validUntil = 0
                // keeps annual non-null and the state stays unlocked, so the membership screen
                // shows. The vault itself is not locked here.
                if (connectedDuringTerm && !hasAccess()) {
                    generation += 1
                    operation?.cancel(); subscriptionJob?.cancel(); communications.close()
                    connectedDuringTerm = false; annual = annual?.copy(validUntil = 0)
                    pendingImport = null; pendingExport = null; pendingExportId = null
                    pendingCall = null
                    notePins = emptySet(); showSkins = false; showAccountDetails = false
                    state = AppState(unlocked = true, visible = state.visible)
                }
                // For example, 120 seconds becomes 120_000 ms. The Long multiplication avoids Int
                // math, and the one-second polling means a lock can come up to about a second
                // late.
                if (state.unlocked &&
                    SystemClock.elapsedRealtime() - lastInteraction >= autoLockSeconds * 1_000L
                ) lock()
            }
        }
    }

    // Operator console when unlocked, licence welcome otherwise.
    @Composable
    private fun OperatorEntry() {
        // Nothing is composed while invisible; the unlocked branch does not check membership.
        if (state.visible && state.unlocked) {
            OperatorMode.Screen(this, vault, communications.access, licenceChat, ::lock)
        } else if (state.visible) {
            LicenceWelcome(::unlock, state.error)
        }
    }

    /**
     * Called for touch, key and trackball events sent to this activity, which restarts the idle
     * timer.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = SystemClock.elapsedRealtime()
    }

    /**
     * Drives the visibility gates around every screen.
     */
    override fun onResume() {
        super.onResume()
        state = state.copy(visible = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (wiping) return
    }

    /**
     * Cleared before super so content disappears as the activity leaves the foreground.
     */
    override fun onPause() {
        state = state.copy(visible = false)
        super.onPause()
    }

    /**
     * Lock comes first so the vault closes even if the prompt is still open. authenticating is
     * reset because a cancelled prompt might not call back before the user returns.
     */
    override fun onStop() {
        lock()
        prompt?.cancelAuthentication()
        authenticating = false
        super.onStop()
    }

    /**
     * Closes communications and the vault when the activity is destroyed.
     */
    override fun onDestroy() {
        communications.close()
        vault.lock()
        super.onDestroy()
    }

    /**
     * Locks first, then kills this uid's ":messaging" process, removes the task and kills the
     * current process last, since nothing runs after that call.
     */
    internal fun closeForNetworkChange() {
        lock()
        getSystemService(ActivityManager::class.java)
            ?.runningAppProcesses.orEmpty()
            .filter { it.uid == applicationInfo.uid &&
                it.processName == "${packageName}:messaging" }
            .forEach { android.os.Process.killProcess(it.pid) }
        finishAndRemoveTask()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * generation is bumped first so any coroutine finishing afterward sees a mismatch and leaves
     * the new state alone. The fresh AppState keeps only visibility.
     */
    internal fun lock() {
        generation += 1
        subscriptionJob?.cancel()
        annual = null
        connectedDuringTerm = false
        subscriptionView = false
        pendingAccount = null
        pendingCall = null
        showAccountDetails = false
        notePins = emptySet()
        communications.close()
        vault.lock()
        operation?.cancel()
        state = AppState(visible = state.visible)
    }

    /**
     * Returns at once if the vault is locked or a check is running; pendingAccount is then left
     * for the next call.
     */
    private fun checkMembership(code: String? = null, force: Boolean = false) {
        if (!vault.isUnlocked() || subscriptionJob?.isActive == true) return
        val pending = pendingAccount
        pendingAccount = null
        val current = generation
        state = state.copy(busy = true, error = null)
        subscriptionJob = lifecycleScope.launch {
            try {
                val access = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher with the pending registration, an optional renewal
                    // code and the force flag.
                    membership.fetchAccess(pending, this@MainActivity, code, force)
                }
                // A lock during the fetch discards the result; lock has already reset busy.
                if (generation != current) return@launch
                // annual must be set before perform below, because perform returns early unless
                // hasAccess is true.
                annual = access
                state = state.copy(busy = false)
                // Only the first active result in a session connects and flushes pending work;
                // later refreshes just update annual.
                if (access.active() && !connectedDuringTerm) {
                    connectedDuringTerm = true
                    subscriptionView = false
                    val pendingFile = pendingImport
                    val pendingArchive = pendingExport
                    pendingImport = null
                    pendingExport = null
                    perform {
                        pendingFile?.let(vault::import)
                        pendingArchive?.let { (id, uri) -> vault.export(id, uri) }
                    }
                    communications.connect(access.username)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == current) {
                    state = state.copy(
                        busy = false,
                        error = error.message ?: "Vérification indisponible.",
                    )
                }
            }
        }
    }

    internal fun unlock() {
        // Ignored while a prompt is showing or work is in progress.
        if (authenticating || state.busy) return
        val status = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        )
        // Only strong biometrics are accepted; no device-credential fallback is offered.
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            state = state.copy(
                error = "Une biométrie forte doit être disponible et configurée dans les paramètres Android. Aucun déverrouillage de remplacement n'est activé dans cette version.",
            )
            return
        }
        try {
            // The prepared cipher goes into the CryptoObject, and only the cipher returned after
            // authentication is passed to complete.
            val request = keys.prepare()
            authenticating = true
            val component = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        authenticating = false
                        // A success arriving after the activity left the resumed state is ignored,
                        // so the vault stays locked.
                        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
                        try {
                            // A result without a cipher makes requireNotNull throw; the catch
                            // below relocks the vault.
                            val key = keys.complete(request, requireNotNull(result.cryptoObject?.cipher))
                            vault.unlock(key)
                            lastInteraction = SystemClock.elapsedRealtime()
                            // A new state drops any error or leftover fields from before the
                            // unlock.
                            state = AppState(unlocked = true)
                            checkMembership()
                        } catch (failure: Exception) {
                            // Relocks so a half-opened vault is not left behind; a
                            // HardwareProtectionUnavailable message is shown as it is.
                            vault.lock()
                            state = AppState(
                                error = if (failure is HardwareProtectionUnavailable) failure.message else
                                    "La clé du coffre est inaccessible ou a été invalidée. Aucune réinitialisation automatique n'a été effectuée.",
                            )
                        }
                    }

                    override fun onAuthenticationError(code: Int, message: CharSequence) {
                        authenticating = false
                        // Cancellation by the system, by the user or through the negative button
                        // shows no message.
                        if (code != BiometricPrompt.ERROR_CANCELED &&
                            code != BiometricPrompt.ERROR_USER_CANCELED &&
                            code != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        ) {
                            state = state.copy(
                                error = "La biométrie est indisponible. Réessayez depuis l'application.",
                            )
                        }
                    }
                },
            )
            prompt = component
            component.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Déverrouiller SolsaLio")
                    .setSubtitle("Autoriser l'accès à votre coffre local")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    )
                    .setNegativeButtonText("Annuler")
                    .build(),
                BiometricPrompt.CryptoObject(request.cipher),
            )
        } catch (error: Exception) {
            // Covers failures from prepare or the prompt setup, so a later unlock is not blocked.
            authenticating = false
            state = state.copy(
                error = if (error is HardwareProtectionUnavailable) error.message else
                    "Impossible d'accéder à la clé sécurisée. Vos fichiers existants restent conservés.",
            )
        }
    }

    /**
     * A call made while busy or without access is dropped, not queued. After the block runs, the
     * vault is always re-listed and the pins reloaded, so even an empty block refreshes the UI.
     */
    private fun perform(
        onSuccess: () -> Unit = {},
        block: () -> Unit,
    ) {
        if (!hasAccess() || state.busy) return
        state = state.copy(busy = true, error = null)
        val current = generation
        operation = lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                val rows = withContext(Dispatchers.IO) { vault.list() }
                val pins = withContext(Dispatchers.IO) {
                    // A missing blob gives an empty set; the decoded bytes are zeroed after
                    // parsing, even if the JSON is invalid.
                    vault.readSystemBlob("ui-note-pins")?.let { bytes ->
                        try {
                            val array = JSONArray(bytes.decodeToString())
                            (0 until array.length()).map { array.getString(it) }.toSet()
                        } finally {
                            bytes.fill(0)
                        }
                    } ?: emptySet()
                }
                // Results are published only if the vault is still open and no lock happened in
                // between.
                if (vault.isUnlocked() && generation == current) {
                    notePins = pins
                    state = state.copy(entries = rows)
                    onSuccess()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (vault.isUnlocked() && generation == current) state = state.copy(
                    error = "Opération impossible : vérifiez le fichier, les valeurs et l'espace disponible. Les données déjà enregistrées restent conservées.",
                )
            } finally {
                // After a lock, the state was already replaced, so busy is left alone.
                if (generation == current) state = state.copy(busy = false)
            }
        }
    }

    /**
     * Same gating as perform, but it fills the draft instead of re-listing.
     */
    internal fun openNote(entry: Entry) {
        if (!hasAccess() || state.busy) return
        val current = generation
        state = state.copy(busy = true)
        operation = lifecycleScope.launch {
            try {
                val body = withContext(Dispatchers.IO) { vault.readNote(entry) }
                if (vault.isUnlocked() && generation == current) state = state.copy(
                    draft = NoteDraft(
                        id = entry.id,
                        title = entry.name,
                        type = NoteType.entries.firstOrNull {
                            // Constants are tried in declaration order and the first whose
                            // lowercase name ends the mime wins; a mime ending in "text" matches
                            // TEXT, and no match also falls back to TEXT.
                            entry.mime.endsWith(it.name.lowercase())
                        } ?: NoteType.TEXT,
                        body = body,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error is shown even if the vault locked meanwhile, as long as the generation
                // is unchanged.
                if (generation == current) state = state.copy(
                    error = "Cette note est inaccessible ou a été modifiée.",
                )
            } finally {
                if (generation == current) state = state.copy(busy = false)
            }
        }
    }

    /**
     * Builds label/value pairs; key and session details are queried only while unlocked. Called
     * before the scan opens and again from the scan's refresh.
     */
    internal fun inspectDevice() {
        // True only when the device has a secure lock set; a missing service counts as false.
        val keyguard = getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
        // A blank patch string is shown as unavailable.
        val patch = Build.VERSION.SECURITY_PATCH
        val base = listOf(
            "Verrouillage système" to if (keyguard) "Configuré" else "À configurer",
            "Correctif de sécurité Android" to patch.ifBlank { "Non disponible" },
            "Débogueur connecté" to
                if (Debug.isDebuggerConnected()) "Détecté" else
                    "Non détecté lors du contrôle",
            "Protection des captures" to "Demandée au système Android",
            "Protection de la clé" to if (state.unlocked) keys.protection() else
                "Coffre verrouillé · aucune clé ouverte pour ce contrôle",
            "Protection mémoire de session" to if (state.unlocked)
                vault.sessionProtection() else "Session fermée",
            "Analyse de logiciels espions" to
                "Non disponible · aucun verdict d'absence de keylogger",
            "Messagerie native" to if (communications.state.connected)
                "Connectée en bêta · vérifiez l'identité du correspondant" else
                "Non connectée pour cette session",
        )
        // The fixed list comes first and the inspector's findings are appended after it.
        state = state.copy(checks = base + DeviceRiskInspector.inspect(this))
    }

}
