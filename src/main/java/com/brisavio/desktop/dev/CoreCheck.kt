package com.brisavio.desktop.dev

import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.core.XrayConfigBuilder
import com.brisavio.desktop.vpn.TunnelError
import com.brisavio.desktop.vpn.XrayTunnel
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Connects through the real xray core and prints its traffic counters.
 * Proxy mode by default. Pass `true` as the second argument to start in TUN mode instead.
 * Before connecting, the TUN-mode config is checked with `xray -test`.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val key = args.firstOrNull()?.takeIf { it.isNotBlank() }
        ?: "vless://00000000-0000-0000-0000-000000000000@203.0.113.1:443" +
        "?type=tcp&security=reality&sni=example.com&fp=firefox" +
        "&pbk=AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA&sid=01#test"

    val dir = checkNotNull(Platform.xrayDir) { "no xray in desktop/xray/<os>: run scripts/fetch-xray.sh" }
    val exe = File(dir, Platform.xrayExeName)

    // `xray -test` over the TUN-mode config validates it without connecting.
    val tunConfig = XrayConfigBuilder.build(key, "1.1.1.1", true, 18080, null)
    val tunFile = File.createTempFile("pump-tun", ".json").also {
        it.writeText(tunConfig.json)
        it.deleteOnExit()
    }
    val test = ProcessBuilder(exe.absolutePath, "run", "-test", "-c", tunFile.absolutePath)
        .directory(dir).redirectErrorStream(true).start()
    // The output is read to the end before waiting, so a full pipe cannot block xray while this
    // thread waits for it to exit.
    val testOut = test.inputStream.bufferedReader().readText()
    println("== xray -test (TUN config): exit ${test.waitFor()}\n$testOut")

    // Only the exact text "true" selects TUN mode. Anything else means proxy mode.
    val tun = args.getOrNull(1) == "true"
    val tunnel = XrayTunnel(dir, tun)
    println("== starting (${if (tun) "TUN" else "proxy"} mode)")
    try {
        tunnel.start(key, "")
        val stats = tunnel.stats()
        println("== connected; stats: $stats")
    } catch (e: TunnelError) {
        // Only TunnelError is caught. Other exceptions still propagate, after the finally block
        // stops the tunnel.
        println("== start failed as ${e::class.simpleName}: ${e.message}")
    } finally {
        tunnel.stop()
        println("== stopped, state ${tunnel.state.value}")
    }
    // A missing log reads as empty, which makes the started-line check fail.
    val log = File(Platform.dataDir, "run/xray.log").takeIf { it.isFile }?.readText().orEmpty()
    println("== core log:\n$log")
    // exitValue() is safe because waitFor() has already returned. Success needs both a clean
    // `-test` and an "Xray <version> started" log line.
    val ok = test.exitValue() == 0 && "Xray \\S+ started".toRegex().containsMatchIn(log)
    println(if (ok) "== OK" else "== FAILED")
    exitProcess(if (ok) 0 else 1)
}
