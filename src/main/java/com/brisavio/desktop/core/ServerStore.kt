package com.brisavio.desktop.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the user configures, persisted as one JSON document (written atomically — temp
 * file + rename — so a crash mid-write can't corrupt it).
 */
class ServerStore(private val file: File = File(Platform.dataDir, "prefs.json")) {

    /** In-memory copy of the document; an unreadable or missing file starts out empty. */
    private val prefs: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    /**
     * Serialises writers so two saves never overwrite the shared .tmp file at the same time.
     */
    @Synchronized
    private fun save() {
        // The temp file sits in the same directory as the target, so the rename stays on one file
        // system, which ATOMIC_MOVE requires.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(prefs.toString(2))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** A null value removes the key; every change is written straight to disk. */
    @Synchronized
    private fun set(key: String, value: Any?) {
        if (value == null) prefs.remove(key) else prefs.put(key, value)
        save()
    }

    // ── servers + subscriptions (one document) ──

    fun loadServers(): List<VpnServer> {
        val arr = prefs.optJSONArray(KEY_SERVERS_JSON) ?: return emptyList()
        // Entries that are not objects, or that fail to parse, are skipped and the rest still
        // load.
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { runCatching { VpnServer.fromJson(it) }.getOrNull() } }
    }

    fun saveServers(servers: List<VpnServer>) {
        val arr = JSONArray().apply { servers.forEach { put(it.toJson()) } }
        set(KEY_SERVERS_JSON, arr)
    }

    fun loadSubscriptions(): List<Subscription> {
        val arr = prefs.optJSONArray(KEY_SUBS_JSON) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { runCatching { Subscription.fromJson(it) }.getOrNull() } }
    }

    fun saveSubscriptions(subscriptions: List<Subscription>) {
        val arr = JSONArray().apply { subscriptions.forEach { put(it.toJson()) } }
        set(KEY_SUBS_JSON, arr)
    }

    /** Puts the servers in memory only, so both lists reach disk in the single write done by
     * [saveSubscriptions]. */
    @Synchronized
    fun saveServersAndSubscriptions(servers: List<VpnServer>, subscriptions: List<Subscription>) {
        val sArr = JSONArray().apply { servers.forEach { put(it.toJson()) } }
        // Written to memory only, without save(). The set() inside saveSubscriptions then puts
        // both lists on disk in one write.
        prefs.put(KEY_SERVERS_JSON, sArr)
        saveSubscriptions(subscriptions)
    }

    /**
     * A stored empty string reads back as null, the same as never set.
     */
    var selectedId: String?
        get() = prefs.optString(KEY_SELECTED_ID).ifEmpty { null }
        set(value) = set(KEY_SELECTED_ID, value)

    // ── connection logs ──

    fun loadLogs(): List<ConnectionLog> {
        val arr = prefs.optJSONArray(KEY_CONN_LOGS) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(ConnectionLog::fromJson) }
    }

    private fun saveLogs(logs: List<ConnectionLog>) {
        // Only the first MAX_LOGS entries are kept, which are the newest because finalize
        // prepends.
        val arr = JSONArray().apply { logs.take(MAX_LOGS).forEach { put(it.toJson()) } }
        set(KEY_CONN_LOGS, arr)
    }

    fun loadOpenSession(): ConnectionLog? =
        prefs.optJSONObject(KEY_OPEN_SESSION)?.let(ConnectionLog::fromJson)

    private fun saveOpenSession(s: ConnectionLog?) {
        set(KEY_OPEN_SESSION, s?.toJson())
    }

    /** Open a new in-progress session row (bytes start at 0). Idempotent for the same server:
     * if an open session already exists for `(serverName, serverIp)`, keeps it. An open session
     * for a different server is finalised with `disconnectedAt = at` first. */
    @Synchronized
    fun openLog(serverName: String, serverIp: String, at: Long) {
        val current = loadOpenSession()
        if (current != null) {
            // Reopening on the same server keeps the original connectedAt and byte count instead of
            // starting over.
            if (current.serverName == serverName && current.serverIp == serverIp) return
            finalize(current, at)
        }
        saveOpenSession(ConnectionLog(serverName = serverName, serverIp = serverIp, connectedAt = at, disconnectedAt = 0L, bytes = 0L))
    }

    /** Close the open session at `disconnectedAt`, prepending the finalised row to the log. */
    @Synchronized
    fun closeLog(at: Long) {
        val current = loadOpenSession() ?: return
        finalize(current, at)
        // The finalised row is written to the log before the open session is cleared, so the
        // session is never dropped without its row.
        saveOpenSession(null)
    }

    private fun finalize(open: ConnectionLog, at: Long) {
        // The newest row goes first, so take(MAX_LOGS) in saveLogs drops the oldest ones. For
        // example, 200 stored rows plus this one keeps it and the 199 most recent older rows.
        saveLogs(listOf(open.copy(disconnectedAt = at)) + loadLogs())
    }

    @Synchronized
    fun clearLogs() {
        // Both keys are removed first so one save covers them.
        prefs.remove(KEY_CONN_LOGS)
        prefs.remove(KEY_OPEN_SESSION)
        save()
    }

    @Synchronized
    fun updateOpenSessionBytes(bytes: Long) {
        // Replaces the stored total rather than adding to it; does nothing when no session is
        // open.
        val open = loadOpenSession()?.copy(bytes = bytes) ?: return
        saveOpenSession(open)
    }

    // ── app preferences ──

    var themeName: String
        get() = prefs.optString(KEY_THEME).ifEmpty { "Green" }
        set(value) = set(KEY_THEME, value)

    var showGraphs: Boolean
        get() = prefs.optBoolean(KEY_SHOW_GRAPHS, true)
        set(value) = set(KEY_SHOW_GRAPHS, value)

    var blurEnabled: Boolean
        get() = prefs.optBoolean(KEY_BLUR_ENABLED, true)
        set(value) = set(KEY_BLUR_ENABLED, value)

    var soundEnabled: Boolean
        get() = prefs.optBoolean(KEY_SOUND_ENABLED, true)
        set(value) = set(KEY_SOUND_ENABLED, value)

    var floatingButton: Boolean
        get() = prefs.optBoolean(KEY_FLOATING_BUTTON, false)
        set(value) = set(KEY_FLOATING_BUTTON, value)

    var connectButtonX: Double
        get() = prefs.optDouble(KEY_CONNBTN_X, 0.0)
        set(value) = set(KEY_CONNBTN_X, value)

    var connectButtonY: Double
        get() = prefs.optDouble(KEY_CONNBTN_Y, 0.0)
        set(value) = set(KEY_CONNBTN_Y, value)

    /**
     * Reads as an empty string when unset.
     */
    var dns: String
        get() = prefs.optString(KEY_DNS)
        set(value) = set(KEY_DNS, value)

    var language: String
        get() = prefs.optString(KEY_LANGUAGE)
        set(value) = set(KEY_LANGUAGE, value)

    var resumeConnection: Boolean
        get() = prefs.optBoolean(KEY_RESUME_CONNECTION, false)
        set(value) = set(KEY_RESUME_CONNECTION, value)

    var startMinimized: Boolean
        get() = prefs.optBoolean(KEY_START_MINIMIZED, true)
        set(value) = set(KEY_START_MINIMIZED, value)

    var sidebarVisible: Boolean
        get() = prefs.optBoolean(KEY_SIDEBAR_VISIBLE, true)
        set(value) = set(KEY_SIDEBAR_VISIBLE, value)

    /** 0 = unset. */
    var sidebarWidth: Double
        get() = prefs.optDouble(KEY_SIDEBAR_WIDTH, 0.0)
        set(value) = set(KEY_SIDEBAR_WIDTH, value)

    /** The last window placement as four numbers; null when none is stored. */
    var windowBounds: List<Double>?
        get() = prefs.optJSONArray(KEY_WINDOW_BOUNDS)?.let { a ->
            (0 until a.length()).map { i -> a.getDouble(i) }.takeIf { it.size == 4 }
        }
        set(value) = set(KEY_WINDOW_BOUNDS, value?.let { JSONArray(it) })

    /** Wipes every preference (servers, subs, logs, UI) except the stored [windowBounds]. */
    @Synchronized
    fun wipeAll() {
        // Iterate over a copy of the keys, because removing entries while walking the live key set
        // would disturb the iteration.
        prefs.keySet().toList().forEach { if (it != KEY_WINDOW_BOUNDS) prefs.remove(it) }
        save()
    }

    companion object {
        /** Cap on stored connection logs. */
        private const val MAX_LOGS = 200

        private const val KEY_SERVERS_JSON = "servers_json"
        private const val KEY_SUBS_JSON = "subscriptions_json"
        private const val KEY_SELECTED_ID = "selected_id"
        private const val KEY_CONN_LOGS = "connection_logs"
        private const val KEY_OPEN_SESSION = "open_session"
        private const val KEY_THEME = "app_theme"
        private const val KEY_SHOW_GRAPHS = "show_graphs"
        private const val KEY_BLUR_ENABLED = "blur_enabled"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_FLOATING_BUTTON = "floating_button"
        private const val KEY_CONNBTN_X = "connect_btn_x"
        private const val KEY_CONNBTN_Y = "connect_btn_y"
        private const val KEY_DNS = "dns_server"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_RESUME_CONNECTION = "resume_connection"
        private const val KEY_START_MINIMIZED = "start_minimized"
        private const val KEY_SIDEBAR_VISIBLE = "sidebar_visible"
        private const val KEY_SIDEBAR_WIDTH = "sidebar_width"
        private const val KEY_WINDOW_BOUNDS = "window_bounds"
    }
}
