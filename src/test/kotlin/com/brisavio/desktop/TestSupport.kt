/*
 * Shared fixtures for the view model tests: a vless key factory, a store placed in a given folder,
 * and VirtualTime. Tests extend VirtualTime, build view models on its scheduler and move time with
 * advance. A view model's coroutines and its clock both follow that scheduler, so nothing runs
 * until a test advances it.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.ServerStore
import com.brisavio.desktop.core.SubscriptionPayload
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.vpn.SimulatedTunnel
import com.brisavio.desktop.vpn.Tunnel
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler

/** A VLESS reality key for server [n], named "Srv[n]" by its fragment. */
fun key(n: Int) = "vless://00000000-0000-0000-0000-00000000000$n@198.51.100.$n:443" +
    "?type=tcp&security=reality&sni=example.com&fp=firefox&pbk=AAAA&sid=01#Srv$n"

/**
 * Every store made for the same folder uses the same prefs.json, which is how tests read back what
 * an earlier view model saved.
 */
fun store(dir: File) = ServerStore(File(dir, "prefs.json"))

/** The view models' virtual clock: their coroutines run only when a test moves it. */
open class VirtualTime {
    val scheduler = TestCoroutineScheduler()

    // advanceTimeBy runs tasks due before the new time. runCurrent then runs those due exactly at
    // it, so advance(1_300) also completes a delay of exactly 1_300 ms. With the default of 0, it
    // only runs the work that is already queued.
    fun advance(ms: Long = 0) {
        scheduler.advanceTimeBy(ms)
        scheduler.runCurrent()
    }

    // The view model gets a dispatcher and a time source that both come from this scheduler, so
    // its timestamps match virtual time. The default download throws if a test that expects no
    // subscription fetch triggers one.
    fun viewModel(
        store: ServerStore,
        tunnel: Tunnel = SimulatedTunnel(),
        download: suspend (String, Int?) -> SubscriptionPayload = { _, _ -> error("no download expected") },
    ) = MainViewModel(tunnel, store, StandardTestDispatcher(scheduler), download, { null }, { scheduler.currentTime })
}
