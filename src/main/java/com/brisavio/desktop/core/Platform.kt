/*
 * Detects the operating system once, then derives the per-user data folder, the folder holding the
 * xray binary and whether the process runs elevated. Lazy values compute on first read and are
 * cached. Clipboard and browser calls swallow every failure.
 */
package com.brisavio.desktop.core

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI

object Platform {
    /**
     * A missing os.name becomes empty, making both flags false so Linux paths apply.
     */
    val isWindows = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")
    val isMac = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")

    val dataDir: File by lazy {
        // A non-blank PUMP_DATA_DIR overrides every platform default.
        val env = System.getenv("PUMP_DATA_DIR")
        if (!env.isNullOrBlank()) File(env).also { it.mkdirs() } else {
            when {
                isWindows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "BrisaVio")
                isMac -> File(System.getProperty("user.home"), "Library/Application Support/BrisaVio-Desktop")
                else -> File(System.getProperty("user.home"), ".config/brisavio")
            }.also { it.mkdirs() }
        }
    }

    // Packaged resources first, then the development tree; the first one holding the xray binary wins.
    val xrayDir: File? by lazy {
        val packaged = System.getProperty("compose.application.resources.dir")?.let { File(it) }
        val dev = File(System.getProperty("user.dir"), "xray/" + if (isWindows) "windows" else if (isMac) "macos" else "linux")
        // Null when neither folder holds the binary; lazy, so xrayExeName below is already set.
        listOfNotNull(packaged, dev).firstOrNull { File(it, xrayExeName).isFile }
    }

    val xrayExeName: String = if (isWindows) "xray.exe" else "xray"

    // High (S-1-16-12288) or System (S-1-16-16384) mandatory integrity level means the process runs elevated.
    val isElevated: Boolean by lazy {
        if (!isWindows) false else runCatching {
            val p = ProcessBuilder("whoami", "/groups").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // Output is read fully before waitFor, so the child cannot stall on a full pipe; any
            // failure yields false.
            p.waitFor()
            out.contains("S-1-16-12288") || out.contains("S-1-16-16384")
        }.getOrDefault(false)
    }

    var clipboardText: String?
        get() = runCatching {
            // Null when the clipboard holds no text or is unavailable.
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
        set(value) {
            runCatching {
                // Null clears the clipboard to an empty string.
                val text = value.orEmpty()
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            }
        }

    fun openUrl(url: String) {
        // An invalid URI or missing browse support is ignored.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
}
