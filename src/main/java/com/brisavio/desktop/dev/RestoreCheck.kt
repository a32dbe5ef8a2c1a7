package com.brisavio.desktop.dev

import com.brisavio.desktop.ui.ConnectionState
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.vpn.SimulatedTunnel
import com.brisavio.desktop.vpn.Tunnel
import com.brisavio.desktop.vpn.TunnelError
import java.awt.EventQueue
import kotlin.system.exitProcess

/**
 * Проверка автовосстановления.
 *
 *  1. подключиться: добавить сервер и включить → CONNECTED
 *  2. «перезапуск программы»: новая ViewModel сама поднимает туннель
 *  3. «нет сети»: перезапуск, пока туннель два раза падает —
 *     программа держит CONNECTING, а не сдаётся
 *  4. выключить → следующий запуск остаётся выключенным
 */
fun main() {
    var ok = true
    fun expect(what: String, cond: Boolean) {
        println((if (cond) "  ok   " else "  FAIL ") + what)
        if (!cond) ok = false
    }
    // Runs the block on the AWT event thread and waits until it returns. A null result makes the
    // !! throw.
    fun <T> onUi(block: () -> T): T {
        var out: T? = null
        EventQueue.invokeAndWait { out = block() }
        return out!!
    }
    fun waitFor(vm: MainViewModel, state: ConnectionState, seconds: Int): Boolean =
        (1..seconds * 10).any {
            Thread.sleep(100)
            onUi { vm.connectionState } == state
        }

    val vless = "vless://00000000-0000-0000-0000-000000000000@203.0.113.1:443?" +
        "type=tcp&security=reality&sni=example.com&fp=firefox&pbk=" +
        "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA&sid=01#test"

    // 1. запуск: добавить сервер и подключиться
    val first = onUi { MainViewModel(SimulatedTunnel()) }
    onUi {
        first.newConfig = vless
        first.addServer()
        first.toggle()
    }
    expect("launch 1 connects", waitFor(first, ConnectionState.CONNECTED, 5))

    // 2. перезапуск: без нажатия, только restoreConnection()
    val second = onUi { MainViewModel(SimulatedTunnel()).also { it.restoreConnection() } }
    expect("launch 2 reconnects by itself", waitFor(second, ConnectionState.CONNECTED, 5))

    // 3. нет сети: два первых запуска туннеля не удаются, третий — поднимает
    val flaky = object : Tunnel by SimulatedTunnel() {
        var failures = 2

        // Post-decrement: the first two calls see 2 and 1 and throw, and the third sees 0 and
        // starts. Every other member is delegated to SimulatedTunnel.
        override suspend fun start(config: String, dns: String) {
            if (failures-- > 0) throw TunnelError.Failed("network unreachable")
        }
    }
    val third = onUi { MainViewModel(flaky).also { it.restoreConnection() } }
    expect(
        "launch 3 is still trying after a failure",
        (1..20).any { Thread.sleep(100); onUi { third.connectionState } == ConnectionState.CONNECTING },
    )
    expect("launch 3 gets there once the network is up", waitFor(third, ConnectionState.CONNECTED, 20))

    // 4. выключить
    onUi { third.toggle() }
    expect("launch 3 disconnects", waitFor(third, ConnectionState.DISCONNECTED, 3))

    // 5. следующий запуск остаётся выключенным
    val fourth = onUi { MainViewModel(SimulatedTunnel()).also { it.restoreConnection() } }
    // There is no state change to wait for here, so a fixed 3 s pause gives a wrongly restored
    // tunnel time to show up.
    Thread.sleep(3000)
    expect("launch 4 stays off", onUi { fourth.connectionState } == ConnectionState.DISCONNECTED)

    println(if (ok) "== OK" else "== FAILED")
    // Exit code 1 if any check failed.
    exitProcess(if (ok) 0 else 1)
}
