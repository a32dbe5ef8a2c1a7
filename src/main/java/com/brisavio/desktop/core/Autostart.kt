package com.brisavio.desktop.core

import java.io.File

/**
 * Launch-at-logon for Windows, implemented as a **Task Scheduler logon task**
 * (`schtasks`).
 *
 * The task starts after a short delay so the notification area is ready for the tray
 * icon, and passes [ARG] to the launcher.
 */
object Autostart {

    /**
     * Every query, create, delete and run targets this name; changing it leaves an already
     * registered task behind.
     */
    private const val TASK = "Pump VPN"
    /** Argument passed on the autostarted launch. */
    const val ARG = "--autostart"

    /**
     * The launcher EXE, taken from `PUMP_AUTOSTART_EXE`, the jpackage app path, or the
     * running process command, in that order. Only a `.exe` other than `java.exe` is used.
     */
    private val exePath: String? by lazy {
        (System.getenv("PUMP_AUTOSTART_EXE")
            ?: System.getProperty("jpackage.app-path")
            ?: ProcessHandle.current().info().command().orElse(null))
            ?.takeIf { it.endsWith(".exe", ignoreCase = true) }
            ?.takeIf { !File(it).name.equals("java.exe", ignoreCase = true) }
    }

    val isSupported: Boolean get() = Platform.isWindows && exePath != null

    /** True when the logon task is currently registered. */
    fun isEnabled(): Boolean =
        isSupported && schtasks("/Query", "/TN", TASK)

    /** Enable/disable launch-at-logon. Returns whether the requested state was applied. */
    fun setEnabled(enabled: Boolean): Boolean {
        if (!isSupported) return false
        // Counts as applied when the delete succeeds or no task remains, e.g. when none was
        // registered.
        if (!enabled) return schtasks("/Delete", "/TN", TASK, "/F") || !isEnabled()

        val xml = File.createTempFile("brisavio-task", ".xml")
        // isSupported held above, so exePath is non-null; the temp file is deleted whether or not
        // schtasks succeeds.
        return try {
            // The XML declares UTF-16, so write it as UTF-16LE with a BOM.
            xml.writeText("\uFEFF" + taskXml(exePath!!), Charsets.UTF_16LE)
            schtasks("/Create", "/TN", TASK, "/XML", xml.absolutePath, "/F")
        } finally {
            xml.delete()
        }
    }

    /**
     * Re-point an enabled task at the *current* EXE path (e.g. after an update moved the
     * install). No-op when disabled.
     */
    fun refresh() {
        if (!isEnabled()) return
        // Rather than compare with the registered task, just rewrite it with the current path.
        setEnabled(true)
    }

    /** Logon-task definition. [exe] is escaped for XML. */
    private fun taskXml(exe: String): String {
        val user = listOfNotNull(System.getenv("USERDOMAIN"), System.getenv("USERNAME")).joinToString("\\")
        // trimIndent drops the leading newline, so the XML declaration starts the document right
        // after the BOM.
        return """
            <?xml version="1.0" encoding="UTF-16"?>
            <Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
              <RegistrationInfo><Description>Starts Pump VPN when you sign in.</Description></RegistrationInfo>
              <Triggers>
                <LogonTrigger>
                  <Enabled>true</Enabled>
                  <UserId>${xmlEscape(user)}</UserId>
                  <!-- Gives Explorer a moment to bring up the notification area for the tray icon. -->
                  <Delay>PT10S</Delay>
                </LogonTrigger>
              </Triggers>
              <Principals>
                <Principal id="Author">
                  <UserId>${xmlEscape(user)}</UserId>
                  <LogonType>InteractiveToken</LogonType>
                  <RunLevel>HighestAvailable</RunLevel>
                </Principal>
              </Principals>
              <Settings>
                <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
                <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
                <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
                <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
                <Priority>5</Priority>
              </Settings>
              <Actions Context="Author">
                <Exec>
                  <Command>${xmlEscape(exe)}</Command>
                  <Arguments>$ARG</Arguments>
                </Exec>
              </Actions>
            </Task>
        """.trimIndent()
    }

    /**
     * "&" is replaced first so entities from the later replacements are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    private fun xmlEscape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The registered task's XML, or null when the query fails. */
    fun exportXml(): String? = runCatching {
        val p = ProcessBuilder("schtasks", "/Query", "/TN", TASK, "/XML")
            .redirectErrorStream(true).start()
        // Errors are merged into the stream, so output is returned only on a zero exit status.
        String(p.inputStream.readAllBytes(), Charsets.UTF_8).takeIf { p.waitFor() == 0 }
    }.getOrNull()

    /** Runs the task now. */
    fun run(): Boolean = schtasks("/Run", "/TN", TASK)

    /** Runs `schtasks` with [args]; true when it exits with status 0. */
    private fun schtasks(vararg args: String): Boolean = runCatching {
        val p = ProcessBuilder(listOf("schtasks") + args).redirectErrorStream(true).start()
        // Without draining, schtasks could block on a full pipe and waitFor would never return.
        p.inputStream.readAllBytes() // drain the output before waiting for the exit status
        p.waitFor() == 0
    }.getOrDefault(false)
}
