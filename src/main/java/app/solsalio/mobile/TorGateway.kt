/*
 * Runs a bundled tor binary as a child process and offers a loopback SOCKS5 proxy that forwards
 * only a fixed set of port/host pairs to tor's unix-socket SOCKS port, guarded by a random
 * per-instance password. start launches the daemon plus a log reader that publishes the bootstrap
 * percentage into progress, and handle blocks each client until that value reaches 100 or fails.
 * An accept loop started at construction hands each connection to the shared pool under a 32-slot
 * semaphore. tlsTunnel speaks the client side of the same handshake against the listener so
 * callers reach the API host. close flags shutdown, closes the listener and stops the daemon and
 * pool.
 */
package app.solsalio.mobile

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import android.system.Os
import android.util.Base64

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore

import javax.net.SocketFactory

import kotlinx.coroutines.flow.MutableStateFlow

class TorGateway(context: Context) : Closeable {
    /**
     * check throws IllegalStateException if the directory neither exists nor can be created, so
     * construction fails early.
     */
    private val work = File(context.noBackupFilesDir, "tor-v1").apply {
        check(isDirectory || mkdirs())
    }
    private val unix = File(work, "socks")
    private val executable = File(context.applicationInfo.nativeLibraryDir, "libtor.so")
    /**
     * Port 0 lets the system choose a free port bound to loopback only; nativeProxy and tlsTunnel
     * read the chosen port from localPort.
     */
    private val listener = ServerSocket(0, 32, loopback)
    private val workers = Executors.newCachedThreadPool { Thread(it, "SolsaLio-Tor").apply { isDaemon = true } }
    /**
     * Caps concurrently handled clients at 32; acceptClients closes any extra connection instead
     * of queueing it.
     */
    private val slots = Semaphore(32)
    /**
     * 24 random bytes encode to 32 unpadded Base64 characters, which fits the one-byte length
     * field of SOCKS5 username/password auth.
     */
    private val password = ByteArray(24).also(SecureRandom()::nextBytes).let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
    private val user = "cm".toByteArray(Charsets.US_ASCII)
    private val pass = password.toByteArray(Charsets.US_ASCII)

    /**
     * Volatile so the log reader's identity check sees a replacement process and stops publishing
     * for the old one.
     */
    @Volatile
    private var daemon: Process? = null

    @Volatile
    private var closed = false

    /**
     * Holds 0 to 100 while bootstrapping and -1 once the daemon's output has ended; handle polls
     * it.
     */
    val progress = MutableStateFlow(0)

    val nativeProxy: String
        get() = "cm:$password@127.0.0.1:${listener.localPort}"

    init {
        workers.execute { acceptClients() }
    }

    /**
     * Synchronized so concurrent calls cannot launch two daemons; a live earlier process makes
     * this a no-op.
     */
    @Synchronized
    fun start() {
        check(!closed)
        if (daemon?.isAlive == true) return
        // Reset so waiting handlers do not act on a 100 or -1 left by an earlier process.
        progress.value = 0
        File(work, "torrc").also {
            // An empty config file is enough because every option is passed on the command line
            // below.
            if (!it.exists()) check(it.createNewFile())
        }
        Os.chmod(work.absolutePath, 0x1c0)
        val process = ProcessBuilder(
            executable.absolutePath,
            "-f",
            File(work, "torrc").absolutePath,
            "--DataDirectory",
            work.absolutePath,
            "--ClientOnly",
            "1",
            "--AvoidDiskWrites",
            "1",
            "--SocksPort",
            "unix:${unix.absolutePath} OnionTrafficOnly IsolateDestAddr IsolateDestPort",
            "--ControlPort",
            "0",
            "--SafeLogging",
            "1",
            "--Log",
            "notice stdout",
            "--__OwningControllerProcess",
            android.os.Process.myPid().toString(),
        ).redirectErrorStream(true).start()
        daemon = process
        // Follows the daemon's log to publish its bootstrap percentage; -1 once the output ends.
        workers.execute {
            try {
                val pattern = Regex("Bootstrapped ([0-9]{1,3})%")
                process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { line ->
                        pattern.find(line)?.groupValues?.get(1)?.toIntOrNull()?.let { value ->
                            if (daemon === process) progress.value = value
                        }
                    }
                }
            } catch (_: IOException) {
            } finally {
                // Publishing -1 makes handle calls still waiting fail at once instead of sitting
                // out their 90 second deadline.
                if (daemon === process) progress.value = -1
            }
        }
    }

    private fun acceptClients() {
        while (!listener.isClosed) {
            val client = try {
                listener.accept()
            } catch (_: IOException) {
                return
            }
            // tryAcquire never blocks, so a full server drops new clients rather than stalling the
            // accept loop.
            if (!slots.tryAcquire()) {
                client.close()
                continue
            }
            try {
                workers.execute {
                    try {
                        client.use(::handle)
                    } catch (_: Exception) {
                    } finally {
                        slots.release()
                    }
                }
            } catch (_: RejectedExecutionException) {
                client.close()
                slots.release()
                return
            }
        }
    }

    // Local SOCKS5 server with username/password auth that relays allowed destinations to Tor's unix socket.
    private fun handle(client: Socket) {
        // This 15 second limit covers only the handshake; it is cleared once relaying starts.
        client.soTimeout = 15_000
        val clientInput = client.getInputStream()
        val clientOutput = client.getOutputStream()
        // Requires version 5 and that method 2 (username/password) is among those offered; the
        // reply selects method 2.
        requireProtocol(readByte(clientInput) == 5 && readBytes(clientInput, readByte(clientInput))
            .contains(2.toByte()))
        writePacket(clientOutput, 5, 2)
        requireProtocol(readByte(clientInput) == 1)
        val username = readBytes(clientInput, readByte(clientInput))
        val secret = readBytes(clientInput, readByte(clientInput))
        val accepted = MessageDigest.isEqual(user, username) &&
            MessageDigest.isEqual(pass, secret)
        secret.fill(0)
        // Status 1 is sent before throwing so the client learns the credentials were rejected.
        writePacket(clientOutput, 1, if (accepted) 0 else 1)
        requireProtocol(accepted)
        // Only CONNECT (1) with a domain-name address (3) is accepted; IPv4 and IPv6 requests end
        // the connection.
        requireProtocol(readByte(clientInput) == 5 && readByte(clientInput) == 1 &&
            readByte(clientInput) == 0 && readByte(clientInput) == 3)
        val host = String(readBytes(clientInput, readByte(clientInput)), Charsets.US_ASCII)
        // Big-endian port: bytes 1 and 187 give 1*256+187 = 443, which destination maps to API.
        val port = readByte(clientInput) * 256 + readByte(clientInput)
        val destination = destination(host, port)
        if (destination == null) {
            // Reply code 2 is the SOCKS5 "not allowed by ruleset" status.
            val reply = readyReply.copyOf()
            reply[1] = 2
            clientOutput.write(reply)
            return
        }
        // Waits for Tor to finish bootstrapping, fail or time out.
        val deadline = SystemClock.elapsedRealtime() + 90_000
        // Exits on 100, on -1, on close or after 90 seconds; a value of 0 still counts as
        // bootstrapping.
        while (progress.value in 0..99 && !closed && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(100)
        }
        requireProtocol(!closed && progress.value == 100)
        LocalSocket().use { torSocket ->
            torSocket.connect(LocalSocketAddress(unix.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            torSocket.soTimeout = 60_000
            val torInput = torSocket.inputStream
            val torOutput = torSocket.outputStream
            // Tor's socket is offered only the no-auth method, and the relayed host is the mapped
            // name, not the client's.
            writePacket(torOutput, 5, 1, 0)
            requireProtocol(readByte(torInput) == 5 && readByte(torInput) == 0)
            writePacket(torOutput, 5, 1, 0, 3)
            writeField(torOutput, destination.toByteArray(Charsets.US_ASCII))
            writePacket(torOutput, port shr 8, port and 255)
            requireProtocol(readByte(torInput) == 5 && readByte(torInput) == 0 && readByte(torInput) == 0)
            val atyp = readByte(torInput)
            // Skips tor's bound address: 4 bytes for IPv4, 16 for IPv6, or a length-prefixed name,
            // each followed by 2 port bytes.
            val bind = when (atyp) {
                1 -> 4
                3 -> readByte(torInput)
                4 -> 16
                else -> throw IOException("Réponse Tor invalide.")
            }
            readBytes(torInput, bind + 2)
            clientOutput.write(readyReply)
            // Timeouts are cleared so long idle connections are not cut mid-relay.
            client.soTimeout = 0
            torSocket.soTimeout = 0
            // Upstream copies on a pool thread; shutdownOutput half-closes toward tor while this
            // thread keeps copying downstream until tor closes, after which use closes the socket.
            workers.execute {
                try {
                    clientInput.copyTo(torOutput)
                } catch (_: IOException) {
                } finally {
                    runCatching { torSocket.shutdownOutput() }
                }
            }
            torInput.copyTo(clientOutput)
        }
    }

    // Only unconnected sockets are allowed; connecting to loopback:443 tunnels to the API through the local proxy.
    val tlsTunnel: SocketFactory = object : SocketFactory() {
        // NO_PROXY makes the socket connect straight to the listener and never through a system
        // proxy.
        override fun createSocket(): Socket = object : Socket(Proxy.NO_PROXY) {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val target = endpoint as? InetSocketAddress ?: throw IOException("Destination invalide.")
                // Callers must target loopback:443; the real destination is fixed below as API
                // regardless.
                requireProtocol(target.address == loopback && target.port == 443)
                super.connect(InetSocketAddress(loopback, listener.localPort), timeout)
                // This 150 second read timeout stays set for the rest of the connection.
                soTimeout = 150_000
                val input = getInputStream()
                val output = getOutputStream()
                writePacket(output, 5, 1, 2)
                requireProtocol(readByte(input) == 5 && readByte(input) == 2)
                output.write(1)
                writeField(output, user)
                writeField(output, pass)
                requireProtocol(readByte(input) == 1 && readByte(input) == 0)
                writePacket(output, 5, 1, 0, 3)
                writeField(output, API.toByteArray(Charsets.US_ASCII))
                // Bytes 1 and 0xbb encode port 443, the key handle maps to API.
                writePacket(output, 1, 0xbb)
                // Success means the exact 10-byte reply handle writes once tor has connected.
                requireProtocol(readBytes(input, 10).contentEquals(readyReply))
            }
        }

        // Every overload that would return an already connected socket throws, so only
        // createSocket() followed by connect works.
        private fun invalid(): Socket = throw IOException("Socket non autorisée.")

        override fun createSocket(host: String, port: Int): Socket = invalid()

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int,
        ): Socket = invalid()

        override fun createSocket(host: InetAddress, port: Int): Socket = invalid()

        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int,
        ): Socket = invalid()
    }

    @Synchronized
    override fun close() {
        // Set first so handlers polling progress leave their wait loop within 100 ms and fail.
        closed = true
        listener.close()
        daemon?.destroy()
        // shutdownNow interrupts running relays; the accept loop has already ended because the
        // listener is closed.
        workers.shutdownNow()
    }

    companion object {
        const val HOST = "app-service.example"
        const val API = "api-service.example"
        const val SMP = "smp-relay.example"
        const val XFTP = "xftp-relay.example"
        val loopback: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        /**
         * Port-to-host allowlist; any other port is refused with reply code 2.
         */
        private val destinations = mapOf(443 to API, 5223 to SMP, 5443 to XFTP)
        private val readyReply = byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)

        private fun readByte(stream: InputStream): Int {
            val value = stream.read()
            if (value < 0) throw IOException("Connexion fermée.")
            return value
        }

        /**
         * readFully throws EOFException when the stream ends before count bytes arrive.
         */
        private fun readBytes(stream: InputStream, count: Int): ByteArray =
            ByteArray(count).also(DataInputStream(stream)::readFully)

        private fun writePacket(stream: OutputStream, vararg octets: Int) {
            stream.write(ByteArray(octets.size) { octets[it].toByte() })
        }

        private fun writeField(stream: OutputStream, value: ByteArray) {
            stream.write(value.size)
            stream.write(value)
        }

        private fun requireProtocol(ok: Boolean) {
            if (!ok) throw IOException("Connexion Tor refusée.")
        }

        /**
         * The client may name HOST or the mapped host itself: HOST on 5223 yields SMP, while API
         * on 5223 yields null because it is neither.
         */
        fun destination(host: String, port: Int): String? =
            destinations[port]?.takeIf { host == HOST || host == it }
    }
}
