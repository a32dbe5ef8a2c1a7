/*
 * Runs an xray core as a child process and exposes it as a Tunnel whose state moves from
 * DISCONNECTED through CONNECTING to CONNECTED. start builds a config file, launches the core and
 * waits on a CompletableDeferred that two daemon threads race to complete: one copies output to a
 * log and watches for the startup or failure line, the other completes it with false when the
 * process exits. A SOCKS probe must then succeed before the state becomes CONNECTED. A pid file
 * lets a later instance kill a core that is still running.
 */
package com.brisavio.desktop.vpn

import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.core.XrayConfigBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Tunnel backed by an xray-core child process, optionally running in TUN mode. */
class XrayTunnel(private val xrayDir: File, private val useTun: Boolean) : Tunnel {

    private val _state = MutableStateFlow(TunnelState.DISCONNECTED)
    override val state: StateFlow<TunnelState> = _state
    override var connectedAt: Long? = null
        private set

    @Volatile private var process: Process? = null
    @Volatile private var metricsPort = 0
    @Volatile private var httpInboundPort: Int? = null
    /**
     * Set by stop before the process is killed, so watchExit can tell a requested stop from the
     * core exiting on its own.
     */
    @Volatile private var stopping = false
    private val runDir = File(Platform.dataDir, "run").apply { mkdirs() }
    private val logFile = File(runDir, "xray.log")
    private val pidFile = File(runDir, "xray.pid")

    /**
     * Null during CONNECTING even though httpInboundPort is already assigned by then.
     */
    override val localHttpProxyPort: Int?
        get() = httpInboundPort.takeIf { _state.value == TunnelState.CONNECTED }

    init {
        killStaleCore()
        // The hook reads process when the JVM exits, so it kills whichever core is current at that
        // moment.
        Runtime.getRuntime().addShutdownHook(thread(start = false) { process?.destroyForcibly() })
    }

    override suspend fun start(config: String, dns: String) = withContext(Dispatchers.IO) {
        if (useTun && !Platform.isElevated) throw TunnelError.NeedsAdmin()
        val exe = File(xrayDir, Platform.xrayExeName)
        if (!exe.isFile) throw TunnelError.CoreMissing()

        // Clears any earlier core first; stopping is then reset because stop left it true, which
        // would hide a crash of the new core from watchExit.
        stop()
        stopping = false
        _state.value = TunnelState.CONNECTING
        try {
            // This build has TUN off and metrics port 0 and is used only to read the server host;
            // a blank host or failed lookup gives a null serverIp for the real build.
            val host = XrayConfigBuilder.build(config, dns, false, 0).host
            val serverIp = host.ifEmpty { null }
                ?.let { runCatching { InetAddress.getByName(it).hostAddress }.getOrNull() }
            // Binds port 0 so the OS picks a free port, then releases it for xray to bind.
            metricsPort = freePort()
            val built = XrayConfigBuilder.build(config, dns, useTun, metricsPort, serverIp)
            httpInboundPort = built.httpProxyPort
            val cfgFile = File(runDir, "config.json").apply { writeText(built.json) }

            val started = CompletableDeferred<Boolean>()
            val proc = ProcessBuilder(exe.absolutePath, "run", "-c", cfgFile.absolutePath)
                .directory(xrayDir)
                .redirectErrorStream(true)
                .also { it.environment()["XRAY_LOCATION_ASSET"] = xrayDir.absolutePath }
                .start()
            process = proc
            // Read by killStaleCore on a later run, and deleted by stop.
            pidFile.writeText(proc.pid().toString())
            pipeOutput(proc, started)
            // Both threads start before the wait; only the first complete call takes effect, so an
            // exit after the startup line does not undo the success.
            watchExit(proc, started)

            // A timeout gives null and is treated like a failed start, so the wait is at most
            // START_TIMEOUT_MS. A cancelled caller stops the core and gets its cancellation back.
            val ok = withTimeoutOrNull(START_TIMEOUT_MS) { started.await() } ?: false
            if (!ok) {
                throw TunnelError.Failed(lastCoreError() ?: "core did not start")
            }
            if (!probe()) throw TunnelError.Failed(lastCoreError() ?: "server unreachable")

            connectedAt = System.currentTimeMillis()
            _state.value = TunnelState.CONNECTED
        } catch (e: TunnelError) {
            stop()
            throw e
        } catch (e: CancellationException) {
            stop()
            throw e
        } catch (t: Throwable) {
            stop()
            throw TunnelError.Failed(t.message ?: "failed")
        }
    }

    override fun stop() {
        stopping = true
        process?.let {
            it.destroy()
            // Gives the core up to two seconds to exit after destroy; a timeout or an interrupted
            // wait leads to a forced kill.
            if (!runCatching { it.waitFor(2, TimeUnit.SECONDS) }.getOrDefault(false)) {
                it.destroyForcibly()
            }
        }
        process = null
        pidFile.delete()
        connectedAt = null
        _state.value = TunnelState.DISCONNECTED
    }

    override suspend fun stats(): Pair<Long, Long>? = withContext(Dispatchers.IO) {
        // metricsPort stays 0 until a start has assigned one.
        if (_state.value != TunnelState.CONNECTED || metricsPort == 0) return@withContext null
        runCatching {
            val conn = URI("http://127.0.0.1:$metricsPort/debug/vars").toURL()
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection
            conn.connectTimeout = 1000
            conn.readTimeout = 1000
            val json = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            val outbound = JSONObject(json).optJSONObject("stats")
                ?.optJSONObject("outbound") ?: return@runCatching null
            var down = 0L
            var up = 0L
            // Sums counters over every outbound tag except those in NON_PROXY_TAGS, and a missing
            // field counts as 0. For example, a proxy tag with downlink 500 and uplink 200 yields
            // (500, 200), download first.
            for (tag in outbound.keys()) if (tag !in XrayConfigBuilder.NON_PROXY_TAGS) {
                val c = outbound.optJSONObject(tag) ?: continue
                down += c.optLong("downlink")
                up += c.optLong("uplink")
            }
            down to up
        }.getOrNull()
    }

    private fun pipeOutput(proc: Process, started: CompletableDeferred<Boolean>) =
        thread(isDaemon = true, name = "xray-out") {
            logFile.bufferedWriter().use { log ->
                proc.inputStream.bufferedReader().forEachLine { line ->
                    log.appendLine(line)
                    // Flushing each line lets lastCoreError see output written just before a
                    // failure.
                    log.flush()
                    when {
                        // Matches a line with "Xray", one non-space token and then "started".
                        STARTED.containsMatchIn(line) -> started.complete(true)
                        line.contains("Failed to start", true) -> started.complete(false)
                    }
                }
            }
        }

    private fun watchExit(proc: Process, started: CompletableDeferred<Boolean>) =
        thread(isDaemon = true, name = "xray-exit") {
            proc.waitFor()
            started.complete(false)
            // The identity check keeps an old core's watcher from clearing the state of a newer
            // core started after it.
            if (!stopping && process === proc) {
                process = null
                connectedAt = null
                _state.value = TunnelState.DISCONNECTED
            }
        }

    /** Checks that traffic passes through the local SOCKS inbound. */
    private fun probe(): Boolean = (1..PROBE_ATTEMPTS).any { attempt ->
        runCatching {
            val via = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfigBuilder.SOCKS_PORT))
            val conn = URI(PROBE_URL).toURL().openConnection(via) as HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            conn.disconnect()
            code in 200..399
        }.getOrDefault(false)
    }

    /**
     * Scans the whole log and returns the last line with "error" or "failed" in any case, or null
     * if there is none or the file cannot be read.
     */
    private fun lastCoreError(): String? = runCatching {
        logFile.useLines { lines ->
            lines.lastOrNull { it.contains("error", true) || it.contains("failed", true) }
        }
    }.getOrNull()

    /** Kills an xray process left over from a previous run, if the pid file still names one. */
    private fun killStaleCore() {
        if (!pidFile.isFile) return
        pidFile.readText().trim().toLongOrNull()?.let { pid ->
            ProcessHandle.of(pid).ifPresent {
                // Killed only if its command path ends with the xray executable name, so an
                // unrelated process that reused the pid survives.
                if (it.info().command().orElse("").endsWith(Platform.xrayExeName)) it.destroyForcibly()
            }
            pidFile.delete()
        }
    }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private companion object {
        val STARTED = Regex("Xray \\S+ started")
        const val START_TIMEOUT_MS = 15_000L
        // PUMP_PROBE_URL points the probe at another address, e.g. a server on this machine.
        val PROBE_URL: String = System.getenv("PUMP_PROBE_URL") ?: "http://www.gstatic.com/generate_204"
        const val PROBE_ATTEMPTS = 2
        const val PROBE_TIMEOUT_MS = 7000
    }
}
