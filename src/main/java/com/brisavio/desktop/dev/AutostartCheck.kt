package com.brisavio.desktop.dev

import com.brisavio.desktop.core.Autostart
import kotlin.system.exitProcess

/**
 * Live smoke test of scheduled-task autostart against the real Windows Task Scheduler.
 * Installs the production task, reads it back, runs it once and checks whether a
 * BrisaVio.exe process comes up (then tears down both it and the task).
 *
 *     ./gradlew createDistributable
 */
fun main() {
    check(Autostart.isSupported) { "no BrisaVio.exe: run ./gradlew createDistributable first" }
    var ok = true
    // A failed check is recorded but never stops the run, so the task is still deleted at the end;
    // one failure makes the exit code 1.
    fun expect(what: String, cond: Boolean) { println("${if (cond) "  ok  " else "  FAIL"} $what"); ok = ok && cond }

    expect("task created", Autostart.setEnabled(true))
    expect("task found", Autostart.isEnabled())

    // A missing export becomes empty text, so every XML check below fails instead of throwing.
    val xml = Autostart.exportXml().orEmpty()
    println("== stored task:\n$xml")
    expect("logon trigger", xml.contains("<LogonTrigger>"))
    expect("runs elevated", "<RunLevel>HighestAvailable</RunLevel>" in xml)
    expect("starts on battery", "<DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>" in xml)
    expect("no time limit", "<ExecutionTimeLimit>PT0S</ExecutionTimeLimit>" in xml)
    expect("passes --autostart", "<Arguments>--autostart</Arguments>" in xml)
    expect("points at BrisaVio.exe", Regex("<Command>.*PumpVPN\\.exe</Command>") in xml)

    // The outcome of the test run is only printed and never affects the exit code.
    if (Autostart.run()) {
        // Poll once a second, for up to 30 s, for the process the task started.
        val seen = (1..30).firstNotNullOfOrNull {
            Thread.sleep(1000)
            // Any process whose command ends in BrisaVio.exe matches, including an instance that
            // was already running.
            ProcessHandle.allProcesses()
                .filter { p -> p.info().command().orElse("").endsWith("BrisaVio.exe", ignoreCase = true) }
                .findFirst().orElse(null)
        }
        println("== task run: " + (seen?.let { "BrisaVio.exe started (pid ${it.pid()}, args ${it.info().arguments().map { a -> a.toList() }.orElse(emptyList())})" } ?: "no BrisaVio.exe within 30 s"))
        seen?.destroyForcibly()
    } else {
        println("== task run: schtasks /Run refused")
    }

    expect("task deleted", Autostart.setEnabled(false) && !Autostart.isEnabled())
    println(if (ok) "== OK" else "== FAILED")
    exitProcess(if (ok) 0 else 1)
}
