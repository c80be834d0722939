package app.solsalio.mobile

import android.content.Context
import android.content.SharedPreferences
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's network: direct, or Tor through TorGateway. The mode is kept in preferences and read
 * at start; once a connection was made, a change applies only after the app is reopened.
 */
object AppNetwork {
    private lateinit var context: Context
    private lateinit var preferences: SharedPreferences
    private var gateway: TorGateway? = null
    private var client: OkHttpClient? = null
    // Set by the first connection (HTTP client or messaging proxy handed out).
    private var connected = false

    @Volatile
    var tor = false
        private set

    @Synchronized
    fun initialize(context: Context) {
        this.context = context.applicationContext
        preferences = this.context.getSharedPreferences("network-v1", Context.MODE_PRIVATE)
        gateway?.close()
        gateway = null
        client = null
        connected = false
        tor = preferences.getBoolean("tor", false)
        if (tor) gateway = TorGateway(this.context)
    }

    /**
     * Keeps the mode for the next starts. Returns true when the app must close to apply it;
     * before any connection the new mode applies at once.
     */
    @Synchronized
    fun select(tor: Boolean): Boolean {
        check(preferences.edit().putBoolean("tor", tor).commit())
        if (tor == this.tor) return false
        if (connected) return true
        gateway?.close()
        gateway = if (tor) TorGateway(context) else null
        this.tor = tor
        return false
    }

    fun progress(): Int = gateway?.progress?.value ?: 0

    /** Calls go through the media servers, which Tor mode keeps closed. */
    fun requireMedia() = check(!tor) { "Les appels vidéo sont indisponibles en mode Tor." }

    /** The SOCKS proxy the messaging engine uses in Tor mode; null for direct. */
    @Synchronized
    fun messagingProxy(): String? {
        connected = true
        return if (tor) requireNotNull(gateway).apply { start() }.nativeProxy else null
    }

    @Synchronized
    fun http(): OkHttpClient = client ?: OkHttpClient.Builder().apply {
        System.getProperty("solsalio.services")?.let { addInterceptor(services(it)) }
        if (tor) {
            val tunnel = requireNotNull(gateway).apply { start() }
            // Every host resolves to loopback:443, which the tunnel relays to the API over Tor.
            proxy(Proxy.NO_PROXY)
            dns(object : Dns {
                override fun lookup(hostname: String) = listOf(TorGateway.loopback)
            })
            socketFactory(tunnel.tlsTunnel)
            connectTimeout(150, TimeUnit.SECONDS)
            readTimeout(150, TimeUnit.SECONDS)
        }
    }.build().also {
        client = it
        connected = true
    }

    /** Starts Tor and asks the .onion service for an answer; throws when it can't be reached. */
    fun checkOnionHealth() {
        check(tor)
        http().newCall(Request.Builder().url(AccessClient.BASE).head().build()).execute().close()
    }

    /**
     * The setting solsalio.services (e.g. http://host:port) sends the requests meant for the
     * app's service hosts to that base, keeping their path.
     */
    private fun services(setting: String): Interceptor {
        val base = setting.toHttpUrl()
        val hosts = setOf(AccessClient.BASE.toHttpUrl().host, SkinStore.CATALOG.toHttpUrl().host)
        return Interceptor { chain ->
            val request = chain.request()
            chain.proceed(
                if (request.url.host !in hosts) request
                else request.newBuilder().url(
                    request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                ).build()
            )
        }
    }
}
