package com.brisavio.desktop.ui.screens

/**
 * Application version string. Read from the `pump.version` system property,
 * falling back to `jpackage.app-version`, then to "1.0.0".
 */
internal object AppInfo {
    /**
     * Initialised once on first access; later changes to these properties are not seen.
     */
    val version: String = System.getProperty("pump.version")
        ?: System.getProperty("jpackage.app-version")
        ?: "1.0.0"
}
