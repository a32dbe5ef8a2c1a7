/*
 * Holds the Compose-observable state of a desktop VPN client: the server list, the subscriptions,
 * the connection state, live traffic figures and the user settings. UI calls such as toggle,
 * selectServer and submitAdd lead to connect, disconnect or requestSwitch. These start or stop the
 * Tunnel in coroutines on the UI context and route most state changes through
 * applyConnectionState, which runs the connect and disconnect hooks. Every setting setter writes
 * straight through to ServerStore, and subscription fetches are merged into the servers list and
 * reordered with orderServers. Once connected, one-second stats polling builds session and
 * per-server byte totals, which are folded into the servers every few ticks and persisted less
 * often.
 */
package com.brisavio.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brisavio.desktop.core.Autostart
import com.brisavio.desktop.core.ConnectionLog
import com.brisavio.desktop.core.Feedback
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.core.ServerStore
import com.brisavio.desktop.core.Strings
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.SubscriptionClient
import com.brisavio.desktop.core.SubscriptionError
import com.brisavio.desktop.core.SubscriptionException
import com.brisavio.desktop.core.SubscriptionPayload
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.XrayConfigBuilder
import com.brisavio.desktop.core.deriveName
import com.brisavio.desktop.core.formatBytes
import com.brisavio.desktop.core.formatDuration
import com.brisavio.desktop.core.orderServers
import com.brisavio.desktop.ui.theme.AppTheme
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.vpn.Tunnel
import com.brisavio.desktop.vpn.TunnelError
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * The subscription download, location lookup and clock are passed in as functions so callers can
 * replace them. The clock drives only subscription refresh timing; session and log timestamps read
 * System.currentTimeMillis directly.
 */
class MainViewModel(
    private val tunnel: Tunnel,
    private val repo: ServerStore = ServerStore(),
    uiContext: CoroutineContext = Dispatchers.Swing,
    private val downloadSubscription: suspend (url: String, viaHttpPort: Int?) -> SubscriptionPayload
        = { url, viaHttpPort -> loadSubscription(url, viaHttpPort) },
    private val locate: suspend (String) -> ServerLocation? = locationLookup,
    private val clock: () -> Long = currentTimeMillis,
) {
    // SupervisorJob keeps one failing child coroutine from cancelling the others. Everything
    // launched here runs on uiContext unless it switches with withContext, so the observable state
    // is changed from that context.
    private val scope = CoroutineScope(SupervisorJob() + uiContext)

    // Some paths assign this directly instead of calling applyConnectionState: the watchdog,
    // startPendingSwitch and a failed reconnect. On those paths the onConnected and onDisconnected
    // hooks do not run.
    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
        private set

    val isConnected get() = connectionState == ConnectionState.CONNECTED

    val isConnecting get() = connectionState == ConnectionState.CONNECTING

    // Formatted speed, duration and traffic text plus chart histories for the current session;
    // cleared by live.reset() whenever the state becomes DISCONNECTED.
    val live = LiveStats()

    val servers = mutableStateListOf<VpnServer>()

    var selectedId: String? by mutableStateOf(null)
        private set

    val subscriptions = mutableStateListOf<Subscription>()

    // A key is present only while a refresh for that subscription is in flight, and its value is
    // always true. refreshSubscription uses it to refuse a second concurrent refresh.
    val refreshingSubscriptions = mutableStateMapOf<String, Boolean>()

    // Holds the last fetch failure per subscription id. It is cleared when a new refresh starts
    // and when a payload is applied.
    val subscriptionErrors = mutableStateMapOf<String, SubscriptionError>()

    // Explicit expand or collapse choices per subscription section. An absent key means the
    // section follows the default in isSectionExpanded.
    private val sectionChoices = mutableStateMapOf<String, Boolean>()

    // Records the clock time when each refresh started, whether or not it succeeded.
    // refreshDueSubscriptions uses it to allow at most one attempt per REFRESH_RETRY_MS.
    private val lastRefreshAttempt = HashMap<String, Long>()

    // Entries remain after the job finishes and are overwritten by the next refresh. They are
    // removed only by deleteSubscription and wipeAll, which also cancel them.
    private val refreshJobs = HashMap<String, Job>()

    var newConfig by mutableStateOf("")

    var newName by mutableStateOf("")

    var addError by mutableStateOf<String?>(null)

    var addBusy by mutableStateOf(false)
        private set

    private var addJob: Job? = null

    // Raised by each new subscription add and by cancelAdd. A finishing add job clears addBusy
    // only if the counter still matches, so a cancelled or older job cannot clear the flag of a
    // newer add.
    private var addGeneration = 0

    val locations = mutableStateMapOf<String, ServerLocation>()

    var logs by mutableStateOf(listOf<ConnectionLog>())
        private set

    var theme by mutableStateOf(AppTheme.Green)
        private set

    var showGraphs by mutableStateOf(true)
        private set

    var blurEnabled by mutableStateOf(true)
        private set

    var soundEnabled by mutableStateOf(true)
        private set

    var floatingButton by mutableStateOf(false)
        private set

    var dns by mutableStateOf("")
        private set

    var language by mutableStateOf("")
        private set

    var launchAtStartup by mutableStateOf(false)
        private set

    var startMinimized by mutableStateOf(true)
        private set

    // Raised on every wipeAll so observers can react to a full reset even when other values end up
    // unchanged.
    var wipeNonce by mutableIntStateOf(0)
        private set

    var message by mutableStateOf<UiMessage?>(null)
        private set

    var sidebarVisible by mutableStateOf(repo.sidebarVisible)
        private set

    // Server the tunnel is actually up on. onConnected sets it and any transition to DISCONNECTED
    // clears it; per-server traffic is only counted while it is set.
    private var connectedId: String? = null

    // Target of the attempt in progress. Start coroutines compare it with their own server so a
    // result from a superseded attempt is ignored.
    private var connectingId: String? = null

    // Last cumulative byte counts read from the tunnel, down plus up. onStats subtracts them from
    // the next reading to get the traffic added since the previous poll.
    private var lastSessionBytes = 0L

    // Traffic not yet added to the connected server's totals; foldPendingBytes moves it into the
    // servers list.
    private var pendingServerBytes = 0L

    private var pendingServerDown = 0L

    private var pendingServerUp = 0L

    private var lastSessionDown = 0L

    private var lastSessionUp = 0L

    // Both tick counters count onStats calls and reset when their save or fold interval is
    // reached.
    private var ticksSinceSave = 0

    private var ticksSinceFold = 0

    // Running byte total of the current session, shown in the open log entry and written to the
    // store.
    private var currentSessionBytes = 0L

    // Previous cumulative readings used only for per-second speed. Unlike the session readings,
    // they reset only in onConnected.
    private var lastDown = 0L

    private var lastUp = 0L

    // Dropping the intent also stops any pending automatic reconnect.
    internal var intendedConnected = false
        set(v) {
            field = v
            // Clearing the outage flag and the attempt count here gives the next deliberate
            // connection a fresh reconnect budget.
            if (!v) {
                reconnectJob?.cancel()
                reconnectJob = null
                outageActive = false
                reconnectAttempts = 0
            }
        }

    // True from an unexpected drop until the next successful connect. It keeps "Connection lost"
    // from repeating on each retry and replaces "VPN connected" with "Connection restored" on
    // recovery.
    private var outageActive = false

    // Automatic reconnects used in the current outage, limited by MAX_RECONNECT_ATTEMPTS.
    // endOutage or dropping the intent resets it.
    internal var reconnectAttempts = 0

    // Non-null while a delayed reconnect is waiting. scheduleReconnect refuses to queue a second
    // one.
    internal var reconnectJob: Job? = null

    // Server queued for a switch. It is connected once the current tunnel has reached
    // DISCONNECTED.
    private var pendingConnect: VpnServer? = null

    private var switchRestartJob: Job? = null

    private var connectJob: Job? = null

    private var watchdogJob: Job? = null

    private var tickJob: Job? = null

    private var statsJob: Job? = null

    // Start time for the duration ticker. Setting it to null ends the ticker loop.
    private var connectedAt: Long? = null

    // Settings load first so the global theme, sound and language are set before anything else.
    // Subscriptions load before servers so server links to subscriptions that no longer exist can
    // be found.
    init {
        loadSettings()
        subscriptions.addAll(repo.loadSubscriptions())
        val currentIds = subscriptions.mapTo(HashSet()) { it.id }
        val loaded = repo.loadServers().map { server ->
            val subscriptionId = server.subscriptionId
            // Such an orphan becomes a hand-added server instead of being hidden under a missing
            // section.
            if (subscriptionId != null && subscriptionId !in currentIds) {
                server.copy(subscriptionId = null)
            } else {
                server
            }
        }
        servers.addAll(orderServers(loaded, subscriptions))
        // The saved selection is kept only if that server still exists; otherwise the first server
        // is selected, or none if the list is empty.
        selectedId = repo.selectedId?.takeIf { id -> servers.any { it.id == id } }
            ?: servers.firstOrNull()?.id
        refreshLogs()
        resolveLocations()
        // Collects tunnel state updates for as long as the scope lives.
        scope.launch { tunnel.state.collect(TunnelStateCollector(this@MainViewModel)) }
    }

    // addServer uses this list's size as the insertion index. A new key therefore lands directly
    // after the existing hand-added entries when they lead the list.
    val handAddedServers: List<VpnServer>
        get() = servers.filter { it.subscriptionId == null }

    fun serversOf(subscriptionId: String): List<VpnServer> =
        servers.filter { it.subscriptionId == subscriptionId }

    val connectButtonX: Float get() = repo.connectButtonX.toFloat()

    val connectButtonY: Float get() = repo.connectButtonY.toFloat()

    fun setConnectButtonPosition(x: Float, y: Float) {
        repo.connectButtonX = x.toDouble()
        repo.connectButtonY = y.toDouble()
    }

    // The property's generated private setter has the same JVM signature, so each public setter of
    // this kind is renamed with @JvmName to avoid a platform declaration clash.
    @JvmName("applySidebarVisible")
    fun setSidebarVisible(v: Boolean) { sidebarVisible = v; repo.sidebarVisible = v }

    var sidebarWidth: Float
        get() = repo.sidebarWidth.toFloat()
        set(w) { repo.sidebarWidth = w.toDouble() }

    var windowBounds: List<Double>?
        get() = repo.windowBounds
        set(b) { repo.windowBounds = b }

    private fun loadSettings() {
        // An unknown or outdated saved theme name falls back to Green instead of throwing.
        theme = runCatching { AppTheme.valueOf(repo.themeName) }.getOrDefault(AppTheme.Green)
        VpnColors.theme = theme
        showGraphs = repo.showGraphs
        blurEnabled = repo.blurEnabled
        soundEnabled = repo.soundEnabled
        Feedback.soundEnabled = soundEnabled
        floatingButton = repo.floatingButton
        dns = repo.dns
        language = repo.language
        Strings.language = language
        startMinimized = repo.startMinimized
    }

    @JvmName("applyTheme")
    fun setTheme(t: AppTheme) { theme = t; VpnColors.theme = t; repo.themeName = t.name }

    @JvmName("applyShowGraphs")
    fun setShowGraphs(v: Boolean) { showGraphs = v; repo.showGraphs = v }

    @JvmName("applyBlurEnabled")
    fun setBlurEnabled(v: Boolean) { blurEnabled = v; repo.blurEnabled = v }

    @JvmName("applySoundEnabled")
    fun setSoundEnabled(v: Boolean) { soundEnabled = v; repo.soundEnabled = v; Feedback.soundEnabled = v }

    @JvmName("applyFloatingButton")
    fun setFloatingButton(v: Boolean) { floatingButton = v; repo.floatingButton = v }

    @JvmName("applyDns")
    fun setDns(v: String) { dns = v; repo.dns = v }

    @JvmName("applyStartMinimized")
    fun setStartMinimized(v: Boolean) { startMinimized = v; repo.startMinimized = v }

    fun loadAutostart() {
        if (!Autostart.isSupported) return
        // Reads the autostart state on the IO dispatcher, then assigns it back on the UI context.
        scope.launch { launchAtStartup = withContext(Dispatchers.IO) { refreshAutostartState() } }
    }

    @JvmName("applyLaunchAtStartup")
    fun setLaunchAtStartup(v: Boolean) {
        // The new value shows immediately. If the system change fails, the real state is read back
        // and an error is shown.
        launchAtStartup = v
        scope.launch {
            val ok = withContext(Dispatchers.IO) { Autostart.setEnabled(v) }
            if (!ok) {
                launchAtStartup = withContext(Dispatchers.IO) { Autostart.isEnabled() }
                showMessage("Could not change startup settings", MessageTone.ERROR)
            }
        }
    }

    @JvmName("applyLanguage")
    fun setLanguage(v: String) { language = v; repo.language = v; Strings.language = v }

    fun showMessage(text: String, tone: MessageTone = MessageTone.NEUTRAL) {
        message = UiMessage(text, tone)
    }

    fun clearMessage() {
        message = null
    }

    fun selectServer(id: String) {
        val switched = id != selectedId
        // When the selection leaves a subscription server whose section has no explicit choice,
        // that section is pinned open. Without this, it would collapse just because the selection
        // moved away.
        selectedServer?.subscriptionId?.let { current ->
            if (switched && current !in sectionChoices) sectionChoices[current] = true
        }
        // Clearing the new target's choice lets its section follow the default, which is expanded
        // because it now holds the selection.
        servers.firstOrNull { it.id == id }?.subscriptionId?.let { sectionChoices.remove(it) }
        selectedId = id
        repo.selectedId = id
        resolveLocations()
        val target = selectedServer
        // While connected or connecting, picking a different server restarts the tunnel on it.
        // Re-selecting the same server does nothing to the connection.
        if (switched && connectionState != ConnectionState.DISCONNECTED && target != null) {
            requestSwitch(target)
        }
    }

    fun renameServer(id: String, name: String) {
        val newName = name.trim()
        val index = servers.indexOfFirst { it.id == id }
        // Blank names and unknown ids are ignored, so a server never ends up with an empty name.
        if (newName.isEmpty() || index == -1) return
        servers[index] = servers[index].copy(name = newName)
        repo.saveServers(servers)
    }

    fun deleteServer(id: String) {
        // A queued switch target that is being deleted must not be connected once the current
        // tunnel stops.
        if (id == pendingConnect?.id) {
            pendingConnect = null
            switchRestartJob?.cancel()
        }
        // Deleting the server in use, connected or being connected, ends the connection before it
        // disappears from the list.
        if (id == activeServerId()) {
            pendingConnect = null
            switchRestartJob?.cancel()
            disconnect()
        }
        servers.removeAll { it.id == id }
        repo.saveServers(servers)
        if (selectedId == id) {
            selectedId = servers.firstOrNull()?.id
            repo.selectedId = selectedId
        }
    }

    fun addServer(): Boolean {
        val config = newConfig.trim()
        // Returns false without changing anything for empty or unparseable input; callers turn
        // that into an error.
        if (config.isEmpty() || !XrayConfigBuilder.isParseable(config)) return false
        val name = newName.trim().ifEmpty { deriveName(config) }
        val server = VpnServer(name = name, config = config)
        servers.add(handAddedServers.size, server)
        repo.saveServers(servers)
        // Only auto-selects when nothing was selected, so adding never pulls the selection or the
        // tunnel away from the current server.
        if (selectedId == null) selectServer(server.id)
        newConfig = ""
        newName = ""
        resolveLocations()
        return true
    }

    // Subscription links are fetched asynchronously, and any other input is treated as a key and
    // added at once. onDone is called only on success.
    fun submitAdd(onDone: () -> Unit) {
        val input = newConfig.trim()
        if (input.isEmpty() || addBusy) return
        addError = null
        if (SubscriptionClient.isSubscriptionUrl(input)) {
            addSubscription(input, newName.trim(), onDone) { addError = errorText(it) }
        } else if (addServer()) {
            onDone()
        } else {
            addError = INVALID_ENTRY
        }
    }

    fun cancelAdd() {
        // Raising the generation before cancelling means the cancelled job's finally block leaves
        // addBusy alone, and it is reset here instead.
        addGeneration++
        addJob?.cancel()
        addJob = null
        addBusy = false
        addError = null
    }

    private fun addSubscription(
        url: String,
        name: String,
        onDone: () -> Unit,
        onFailure: (SubscriptionError) -> Unit,
    ) {
        // A URL that is already subscribed is not added twice. The given name is applied and that
        // subscription is refreshed instead.
        val existing = subscriptions.firstOrNull { it.url == url }
        if (existing != null) {
            if (name.isNotEmpty()) renameSubscription(existing.id, name)
            refreshSubscription(existing.id)
            newConfig = ""
            newName = ""
            onDone()
            return
        }
        addBusy = true
        val generation = ++addGeneration
        addJob = scope.launch {
            try {
                // The subscription record is created only after a successful fetch, so a failed
                // add leaves nothing behind. Only SubscriptionException is handled, which lets
                // cancellation propagate.
                val payload = fetchSubscription(url)
                val subscription = Subscription(id = UUID.randomUUID().toString(), url = url, customName = name)
                subscriptions.add(subscription)
                applySubscription(subscription.id, payload)
                newConfig = ""
                newName = ""
                onDone()
            } catch (error: SubscriptionException) {
                onFailure(error.error)
            } finally {
                if (generation == addGeneration) addBusy = false
            }
        }
    }

    fun refreshSubscription(id: String) {
        val subscription = subscriptions.firstOrNull { it.id == id } ?: return
        if (id in refreshingSubscriptions) return
        // The attempt time is recorded before fetching, so a failed refresh still counts toward
        // the retry throttle.
        lastRefreshAttempt[id] = clock()
        refreshingSubscriptions[id] = true
        subscriptionErrors.remove(id)
        refreshJobs[id] = scope.launch {
            try {
                val payload = fetchSubscription(subscription.url)
                // The subscription may have been deleted during the fetch. In that case the result
                // or error is dropped rather than restoring its servers.
                if (subscriptions.any { it.id == id }) applySubscription(id, payload)
            } catch (error: SubscriptionException) {
                if (subscriptions.any { it.id == id }) subscriptionErrors[id] = error.error
            } finally {
                refreshingSubscriptions.remove(id)
            }
        }
    }

    fun refreshDueSubscriptions() {
        val now = clock()
        // Example: a refresh attempted at 0 ms is not retried by a call at 300000 ms, but can be
        // at 600000 ms if isDue still holds. A subscription never attempted compares against 0.
        subscriptions.toList()
            .filter { it.isDue(now) && now - (lastRefreshAttempt[it.id] ?: 0L) >= REFRESH_RETRY_MS }
            .forEach { refreshSubscription(it.id) }
    }

    fun renameSubscription(id: String, name: String) {
        val newName = name.trim()
        val index = subscriptions.indexOfFirst { it.id == id }
        // Setting the name it already displays is a no-op, which avoids a needless save.
        if (newName.isEmpty() || index == -1 || newName == subscriptions[index].displayName) return
        subscriptions[index] = subscriptions[index].copy(customName = newName)
        repo.saveSubscriptions(subscriptions)
    }

    fun isTunnelOnSubscription(id: String): Boolean {
        // Uses activeServerId, so a server that is still connecting, or one awaiting reconnect,
        // also counts.
        val active = activeServerId() ?: return false
        return servers.any { it.id == active && it.subscriptionId == id }
    }

    fun deleteSubscription(id: String) {
        // This check must run before the servers are removed, because it looks them up in the
        // list.
        if (isTunnelOnSubscription(id)) disconnect()
        refreshJobs.remove(id)?.cancel()
        refreshingSubscriptions.remove(id)
        subscriptionErrors.remove(id)
        lastRefreshAttempt.remove(id)
        sectionChoices.remove(id)
        // Locations are dropped before the servers go, since serversOf can only find them while
        // they are still in the list.
        serversOf(id).forEach { locations.remove(it.id) }
        subscriptions.removeAll { it.id == id }
        servers.removeAll { it.subscriptionId == id }
        repo.saveServersAndSubscriptions(servers, subscriptions)
        if (selectedId !in servers.map { it.id }) {
            selectedId = servers.firstOrNull()?.id
            repo.selectedId = selectedId
        }
        resolveLocations()
    }

    // An explicit choice wins. Without one, only the section holding the selected server is
    // expanded.
    fun isSectionExpanded(id: String): Boolean =
        sectionChoices[id] ?: (selectedServer?.subscriptionId == id)

    fun toggleSection(id: String) {
        sectionChoices[id] = !isSectionExpanded(id)
    }

    private suspend fun fetchSubscription(url: String): SubscriptionPayload {
        return try {
            // Passes the tunnel's local HTTP proxy port, which may be null, so the download can
            // use that proxy when the tunnel provides one.
            downloadSubscription(url, tunnel.localHttpProxyPort)
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubscriptionException) {
            throw error
        } catch (error: Exception) {
            throw SubscriptionException(SubscriptionError.NETWORK)
        }
    }

    private fun applySubscription(id: String, payload: SubscriptionPayload) {
        val index = subscriptions.indexOfFirst { it.id == id }
        if (index == -1) return
        subscriptions[index] = subscriptions[index].updatedFrom(payload, clock())
        subscriptionErrors.remove(id)
        val previous = serversOf(id).associateBy { it.id }
        // Merges the fresh entries with this subscription's current servers and passes the active
        // server id to the merge.
        val merged = SubscriptionPayload.merge(serversOf(id), payload.entries, id, activeServerId())
        merged.forEach { server ->
            val old = previous[server.id]
            // A cached location is discarded only when a server's address changed, so
            // resolveLocations looks it up again.
            if (old != null && old.address != server.address) locations.remove(server.id)
        }
        val kept = servers.filterNot { it.subscriptionId == id } + merged
        servers.clear()
        servers.addAll(orderServers(kept, subscriptions))
        repo.saveServersAndSubscriptions(servers, subscriptions)
        // If the merge removed the selected server, selection moves to the first server of this
        // subscription, then to the first server overall.
        if (selectedId !in servers.map { it.id }) {
            selectedId = merged.firstOrNull()?.id
                ?: servers.firstOrNull()?.id
            repo.selectedId = selectedId
        }
        resolveLocations()
    }

    private fun activeServerId(): String? =
        connectedId ?: connectingId ?: if (connectionState != ConnectionState.DISCONNECTED || intendedConnected) {
            selectedId
        } else {
            null
        }

    val selectedServer: VpnServer? get() = servers.firstOrNull { it.id == selectedId }

    private fun resolveLocations() {
        for (server in servers.toList()) {
            // Subscription servers are looked up only when selected, which keeps large
            // subscriptions from triggering many lookups. Servers with a known location are
            // skipped.
            if (server.subscriptionId != null && server.id != selectedId) continue
            if (server.id in locations) continue
            val id = server.id
            scope.launch {
                // A null result leaves the server without an entry, so a later call tries it
                // again.
                val location = locate(server.address) ?: return@launch
                locations[id] = location
            }
        }
    }

    fun wipeAll() {
        // Disconnecting first lets onDisconnected fold traffic, save and close the open log before
        // the store is wiped.
        disconnect()
        pendingServerBytes = 0L
        pendingServerDown = 0L
        pendingServerUp = 0L
        repo.wipeAll()
        servers.clear()
        cancelAdd()
        refreshJobs.values.forEach { it.cancel() }
        refreshJobs.clear()
        refreshingSubscriptions.clear()
        subscriptions.clear()
        subscriptionErrors.clear()
        sectionChoices.clear()
        lastRefreshAttempt.clear()
        logs = emptyList()
        selectedId = null
        locations.clear()
        // Settings are read back from the store after the wipe. The sidebar is shown again in
        // memory only.
        loadSettings()
        sidebarVisible = true
        wipeNonce++
    }

    private fun combinedLogs(): List<ConnectionLog> {
        // The open session, if any, comes first and carries the in-memory byte count, which can be
        // newer than the stored one.
        val current = repo.loadOpenSession()?.copy(bytes = currentSessionBytes)
        val persisted = repo.loadLogs()
        return listOfNotNull(current) + persisted
    }

    private fun refreshLogs() {
        logs = combinedLogs()
    }

    fun clearLogs() {
        repo.clearLogs()
        logs = emptyList()
    }

    fun toggle() {
        when (connectionState) {
            // A press while CONNECTING cancels the attempt rather than starting another.
            ConnectionState.CONNECTED, ConnectionState.CONNECTING -> disconnect()
            ConnectionState.DISCONNECTED -> connect()
        }
    }

    val canToggle: Boolean get() = connectionState != ConnectionState.DISCONNECTED || selectedServer != null

    private fun connect(explicit: VpnServer? = null) {
        val server = explicit ?: selectedServer
        if (server == null) { showMessage("Select a server first", MessageTone.ERROR); return }

        // connectingId is set before the intent and the launch, so the coroutine's checks compare
        // against this attempt.
        connectingId = server.id
        showMessage("Connecting…")
        applyConnectionState(ConnectionState.CONNECTING)
        intendedConnected = true

        connectJob?.cancel()
        connectJob = scope.launch {
            try {
                tunnel.start(server.config, dns)
                // CONNECTED is applied only if no disconnect or switch replaced this attempt while
                // the tunnel was starting.
                if (intendedConnected && connectingId == server.id) applyConnectionState(ConnectionState.CONNECTED)
            } catch (error: TunnelError) {
                // A failure from a superseded attempt is ignored, so it cannot tear down or
                // message over the newer attempt.
                if (!intendedConnected || connectingId != server.id) return@launch
                intendedConnected = false
                applyConnectionState(ConnectionState.DISCONNECTED)
                showMessage(failureMessage(error), MessageTone.ERROR)
            }
        }
    }

    private fun failureMessage(error: TunnelError): String = when (error) {
        is TunnelError.NeedsAdmin -> "Run Pump VPN as administrator to connect"
        is TunnelError.CoreMissing -> "Xray core is missing — reinstall Pump VPN"
        is TunnelError.InvalidKey -> "Key not recognized. Make sure it's a full vless:// link"
        is TunnelError.Failed -> "Couldn't connect"
    }

    private fun disconnect() {
        // The intent is cleared first so the disconnect hook reports "VPN disconnected" instead of
        // scheduling a reconnect. Clearing resumeConnection stops the next launch from restoring
        // the connection.
        intendedConnected = false
        repo.resumeConnection = false
        // The queued switch is dropped before the state change, so applyConnectionState does not
        // start it.
        pendingConnect = null
        switchRestartJob?.cancel()
        connectJob?.cancel()
        tunnel.stop()
        applyConnectionState(ConnectionState.DISCONNECTED)
    }

    internal fun applyConnectionState(state: ConnectionState) {
        val previous = connectionState
        connectionState = state
        // Every state change cancels the pending watchdog; a new one starts only for CONNECTING.
        watchdogJob?.cancel()
        if (state == ConnectionState.CONNECTING) {
            // Give up if the tunnel hasn't come up in time.
            watchdogJob = scope.launch {
                delay(CONNECT_TIMEOUT_MS)
                if (connectionState == ConnectionState.CONNECTING) {
                    intendedConnected = false
                    connectJob?.cancel()
                    tunnel.stop()
                    // The watchdog sets the state directly, so the disconnect hook and the field
                    // resets below do not run on this path.
                    connectionState = ConnectionState.DISCONNECTED
                    showMessage("Couldn't connect", MessageTone.ERROR)
                }
            }
        }
        when (state) {
            // Hooks fire only on real transitions. Example: DISCONNECTED to DISCONNECTED skips
            // onDisconnected, but the ids and session fields below are still cleared.
            ConnectionState.CONNECTED -> if (previous != ConnectionState.CONNECTED) onConnected()
            ConnectionState.CONNECTING -> Unit
            ConnectionState.DISCONNECTED -> {
                if (previous != ConnectionState.DISCONNECTED) onDisconnected()
                connectedId = null
                connectingId = null
                lastSessionBytes = 0L
                lastSessionDown = 0L
                lastSessionUp = 0L
                connectedAt = null
                live.reset()
            }
        }
        // A queued switch starts only after the old session has been fully reset above.
        if (state == ConnectionState.DISCONNECTED && pendingConnect != null) startPendingSwitch()
    }

    private fun onConnected() {
        // Falls back to the selection when no attempt id is set, for example when the tunnel
        // reports up on its own.
        connectedId = connectingId ?: selectedId
        // All per-session counters restart at zero so deltas from the new tunnel are not measured
        // against the old session.
        lastSessionBytes = 0L
        lastDown = 0L
        lastUp = 0L
        lastSessionDown = 0L
        lastSessionUp = 0L
        currentSessionBytes = 0L
        ticksSinceSave = 0
        pendingServerBytes = 0L
        ticksSinceFold = 0
        pendingServerDown = 0L
        pendingServerUp = 0L
        live.downHistory = emptyList()
        live.upHistory = emptyList()
        live.trafficHistory = emptyList()
        reconnectJob?.cancel()
        reconnectJob = null
        // Read before endOutage clears the flag. A recovery then shows "Connection restored"
        // instead of "VPN connected".
        val wasRecovering = outageActive
        endOutage()
        servers.firstOrNull { it.id == connectedId }?.let {
            repo.openLog(it.name, it.address, System.currentTimeMillis())
        }
        repo.resumeConnection = true
        refreshLogs()
        // Prefers the time the tunnel reports, so the shown duration matches the tunnel's own
        // start.
        connectedAt = tunnel.connectedAt ?: System.currentTimeMillis()
        Feedback.connect()
        startTicking()
        startStatsPolling()
        if (!wasRecovering) showMessage("VPN connected", MessageTone.SUCCESS)
        // The selection may have changed while connecting; follow it.
        val landed = connectingId
        val target = selectedServer
        if (intendedConnected && landed != null && landed != selectedId && target != null) {
            requestSwitch(target)
        }
    }

    private fun onDisconnected() {
        // Traffic is folded and saved, and the log closed, before currentSessionBytes is zeroed,
        // so the session's bytes are not lost.
        foldPendingBytes()
        repo.saveServers(servers)
        repo.updateOpenSessionBytes(currentSessionBytes)
        repo.closeLog(System.currentTimeMillis())
        currentSessionBytes = 0L
        refreshLogs()
        tickJob?.cancel()
        statsJob?.cancel()
        Feedback.disconnect()
        // During a switch nothing is shown. A deliberate stop shows "VPN disconnected", and a drop
        // with the intent still set starts recovery.
        if (pendingConnect == null) {
            if (!intendedConnected) {
                showMessage("VPN disconnected", MessageTone.ERROR)
            } else {
                onUnexpectedDisconnect()
            }
        }
    }

    fun restoreConnection() {
        // Runs only if the last run ended while connected and nothing is active now.
        if (!repo.resumeConnection || connectionState != ConnectionState.DISCONNECTED) return
        val server = selectedServer ?: return
        intendedConnected = true
        connectingId = server.id
        showMessage("Connecting…")
        connectJob?.cancel()
        // Generic tunnel failures are retried; any other error ends the attempt.
        connectJob = scope.launch {
            // Up to RESTORE_ATTEMPTS tries spaced RESTORE_RETRY_DELAY_MS apart: 24 × 5 s is about
            // two minutes of waiting, plus the time of each attempt.
            repeat(RESTORE_ATTEMPTS) {
                if (!intendedConnected || connectingId != server.id) return@launch
                applyConnectionState(ConnectionState.CONNECTING)
                try {
                    tunnel.start(server.config, dns)
                    if (intendedConnected && connectingId == server.id) applyConnectionState(ConnectionState.CONNECTED)
                    return@launch
                } catch (error: TunnelError) {
                    if (!intendedConnected || connectingId != server.id) return@launch
                    if (error !is TunnelError.Failed) {
                        intendedConnected = false
                        applyConnectionState(ConnectionState.DISCONNECTED)
                        showMessage(failureMessage(error), MessageTone.ERROR)
                        return@launch
                    }
                    // The watchdog from the failed attempt is cancelled so it cannot end the
                    // restore during the retry delay.
                    watchdogJob?.cancel()
                    delay(RESTORE_RETRY_DELAY_MS)
                }
            }
            // Reached only when every attempt failed with TunnelError.Failed.
            if (!intendedConnected) return@launch
            intendedConnected = false
            applyConnectionState(ConnectionState.DISCONNECTED)
            showMessage("Couldn't connect", MessageTone.ERROR)
        }
    }

    private fun requestSwitch(server: VpnServer) {
        // The target is queued before the state change. applyConnectionState then sees it, keeps
        // onDisconnected silent and calls startPendingSwitch.
        switchRestartJob?.cancel()
        pendingConnect = server
        connectJob?.cancel()
        tunnel.stop()
        applyConnectionState(ConnectionState.DISCONNECTED)
    }

    private fun startPendingSwitch() {
        val queued = pendingConnect ?: return
        pendingConnect = null
        switchRestartJob?.cancel()
        // A switch is queued but not started once the connection is no longer wanted.
        if (!intendedConnected) return
        // CONNECTING is set directly, so no watchdog runs during the short restart delay.
        connectionState = ConnectionState.CONNECTING
        switchRestartJob = scope.launch {
            delay(SWITCH_RESTART_DELAY_MS)
            // Connects only if the queued server is still selected when the delay ends.
            if (intendedConnected && selectedId == queued.id) connect(queued)
        }
    }

    private fun onUnexpectedDisconnect() {
        if (!intendedConnected) return
        if (!outageActive) {
            outageActive = true
            showMessage("Connection lost", MessageTone.ERROR)
        }
        // Each drop waits RECONNECT_DROP_DELAY_MS before the next attempt.
        scheduleReconnect(RECONNECT_DROP_DELAY_MS)
    }

    private fun endOutage() {
        if (outageActive) {
            outageActive = false
            reconnectAttempts = 0
            showMessage("Connection restored", MessageTone.SUCCESS)
        }
    }

    private fun scheduleReconnect(delayMs: Long) {
        // At most one reconnect is pending at a time, and none once the intent is gone.
        if (!intendedConnected || reconnectJob != null) return
        reconnectJob = scope.launch {
            delay(delayMs)
            reconnectJob = null
            if (!intendedConnected) return@launch
            // Example: attempts 1 to 5 each run reconnect. The sixth scheduled run sees 5 ≥
            // MAX_RECONNECT_ATTEMPTS and gives up with "Couldn't connect".
            if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                intendedConnected = false
                applyConnectionState(ConnectionState.DISCONNECTED)
                showMessage("Couldn't connect", MessageTone.ERROR)
                return@launch
            }
            reconnectAttempts++
            reconnect()
        }
    }

    internal fun reconnect() {
        val server = selectedServer ?: return
        connectingId = server.id
        applyConnectionState(ConnectionState.CONNECTING)
        connectJob?.cancel()
        connectJob = scope.launch {
            try {
                tunnel.start(server.config, dns)
                // Unlike connect, success is checked only against the intent, not against
                // connectingId.
                if (intendedConnected) applyConnectionState(ConnectionState.CONNECTED)
            } catch (error: TunnelError) {
                if (!intendedConnected) return@launch
                watchdogJob?.cancel()
                // The state is set directly, so onDisconnected does not repeat the log close or
                // messages. The next attempt is scheduled instead.
                connectionState = ConnectionState.DISCONNECTED
                live.reset()
                scheduleReconnect(RECONNECT_DROP_DELAY_MS)
            }
        }
    }

    private fun startStatsPolling() {
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                // Polls once a second. A null reading is skipped and leaves every counter
                // unchanged.
                tunnel.stats()?.let { (down, up) -> onStats(down, up) }
                delay(1000)
            }
        }
    }

    private fun startTicking() {
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // The loop ends as soon as connectedAt is cleared on disconnect.
                val since = connectedAt ?: break
                live.duration = formatDuration(System.currentTimeMillis() - since)
                delay(1000)
            }
        }
    }

    private fun onStats(downBytes: Long, upBytes: Long) {
        // Speed is the growth of the cumulative counters between one-second polls. Example: 5000
        // then 7000 bytes down shows 2000 bytes/s; a counter drop shows 0 instead of a negative
        // speed.
        val deltaDown = (downBytes - lastDown).coerceAtLeast(0)
        val deltaUp = (upBytes - lastUp).coerceAtLeast(0)
        lastDown = downBytes
        lastUp = upBytes
        val cumulative = downBytes + upBytes
        live.downSpeed = formatBytes(deltaDown) + "/s"
        live.upSpeed = formatBytes(deltaUp) + "/s"
        // A drop in the cumulative counter below the last reading (for example, counters
        // restarting with a new tunnel) counts the whole new value as fresh traffic. A reading of
        // 1200 after 5000 adds 1200, not -3800, to the session total too.
        val sessionDelta = if (cumulative >= lastSessionBytes) cumulative - lastSessionBytes else cumulative
        currentSessionBytes += sessionDelta
        lastSessionBytes = cumulative
        // Same drop rule as above, applied to each direction for the per-server down and up
        // totals.
        val sessionDeltaDown = if (downBytes >= lastSessionDown) downBytes - lastSessionDown else downBytes
        val sessionDeltaUp = if (upBytes >= lastSessionUp) upBytes - lastSessionUp else upBytes
        lastSessionDown = downBytes
        lastSessionUp = upBytes
        live.traffic = formatBytes(currentSessionBytes)
        live.downHistory = appendCapped(live.downHistory, deltaDown.toDouble())
        live.upHistory = appendCapped(live.upHistory, deltaUp.toDouble())
        live.trafficHistory = appendCapped(live.trafficHistory, currentSessionBytes.toDouble())

        // Display and charts update even without a connected server, but per-server totals accrue
        // only when one is known.
        if (connectedId == null) return
        if (sessionDelta > 0) pendingServerBytes += sessionDelta
        if (sessionDeltaDown > 0) pendingServerDown += sessionDeltaDown
        if (sessionDeltaUp > 0) pendingServerUp += sessionDeltaUp
        updateActiveLogTraffic()

        ticksSinceFold++
        if (ticksSinceFold >= FOLD_INTERVAL_TICKS) {
            ticksSinceFold = 0
            foldPendingBytes()
        }
        ticksSinceSave++
        if (ticksSinceSave >= SAVE_INTERVAL_TICKS) {
            ticksSinceSave = 0
            foldPendingBytes()
            repo.saveServers(servers)
            repo.updateOpenSessionBytes(currentSessionBytes)
        }
    }

    private fun foldPendingBytes() {
        if (pendingServerBytes == 0L && pendingServerDown == 0L && pendingServerUp == 0L) return
        val total = pendingServerBytes
        val down = pendingServerDown
        val up = pendingServerUp
        // Pending values are zeroed even when the connected server is gone, so traffic for a
        // deleted server is discarded rather than carried to another.
        pendingServerBytes = 0
        pendingServerDown = 0
        pendingServerUp = 0
        val id = connectedId ?: return
        val index = servers.indexOfFirst { it.id == id }
        if (index == -1) return
        servers[index] = servers[index].copy(
            totalBytes = servers[index].totalBytes + total,
            downBytes = servers[index].downBytes + down,
            upBytes = servers[index].upBytes + up,
        )
    }

    private fun updateActiveLogTraffic() {
        val log = logs.firstOrNull() ?: return
        // Only the open session, marked by disconnectedAt 0, is updated in place. Replacing the
        // list assigns a new state value so the UI refreshes.
        if (log.disconnectedAt != 0L) return
        logs = listOf(log.copy(bytes = currentSessionBytes)) + logs.drop(1)
    }

    fun shutdown() {
        foldPendingBytes()
        repo.saveServers(servers)
        // The session's bytes and log are closed only if a session is open.
        if (connectionState != ConnectionState.DISCONNECTED) {
            repo.updateOpenSessionBytes(currentSessionBytes)
            repo.closeLog(System.currentTimeMillis())
        }
        tunnel.stop()
    }

    fun addFromClipboard(text: String?) {
        val input = text?.trim().orEmpty()
        if (input.isEmpty()) return
        if (SubscriptionClient.isSubscriptionUrl(input)) {
            // A clipboard subscription is ignored while another add is running.
            if (addBusy) return
            newConfig = input
            newName = ""
            addSubscription(
                url = input,
                name = "",
                onDone = { showMessage("Subscription added", MessageTone.SUCCESS) },
                onFailure = { error ->
                    newConfig = ""
                    showMessage(errorText(error), MessageTone.ERROR)
                },
            )
            return
        }
        newConfig = input
        newName = ""
        if (addServer()) {
            showMessage("Server added", MessageTone.SUCCESS)
        } else {
            // Clears the rejected paste so it does not stay in the add field.
            newConfig = ""
            showMessage(INVALID_ENTRY, MessageTone.ERROR)
        }
    }

    private fun errorText(error: SubscriptionError): String = when (error) {
        SubscriptionError.NETWORK -> "Couldn't reach the subscription server. Check the link and your connection."
        SubscriptionError.HTTP -> "The subscription server refused the request. The link may be out of date."
        SubscriptionError.NO_SERVERS -> "This link has no supported servers (vless:// keys)."
    }

    private companion object {
        const val INVALID_ENTRY =
            "Not recognized. Use a full vless:// key or an https:// subscription link"
        /**
         * Ten minutes between refresh attempts of the same subscription.
         */
        const val REFRESH_RETRY_MS = 600_000L
        /**
         * Tick counts are onStats calls, which come about once per second.
         */
        const val SAVE_INTERVAL_TICKS = 30
        const val FOLD_INTERVAL_TICKS = 3
        const val MAX_RECONNECT_ATTEMPTS = 5
        const val RESTORE_ATTEMPTS = 24
        const val RESTORE_RETRY_DELAY_MS = 5_000L
        /**
         * Wait after a drop or failed reconnect before the next attempt.
         */
        const val RECONNECT_DROP_DELAY_MS = 2_000L
        const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * Pause between stopping the old tunnel and starting the switched one.
         */
        const val SWITCH_RESTART_DELAY_MS = 600L
    }
}
