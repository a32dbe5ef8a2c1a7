/*
 * Renders the app's windows headlessly to PNG files: a few default states, then subscription
 * scenarios in several languages. Each shot builds a new MainViewModel and WindowUi and sets them
 * up by opening sheets, seeding a temporary ServerStore, or running view model actions on the AWT
 * event thread. It then hands both to render, which advances an ImageComposeScene through a number
 * of frames and encodes the last one. The subscription shots share demoServer, demoLink and
 * demoLocation, so their addresses, traffic figures and country are fixed.
 */
package com.brisavio.desktop.dev

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.core.ServerStore
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.SubscriptionError
import com.brisavio.desktop.core.SubscriptionException
import com.brisavio.desktop.core.SubscriptionPayload
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.window.RootView
import com.brisavio.desktop.ui.window.WindowUi
import com.brisavio.desktop.vpn.SimulatedTunnel
import java.awt.EventQueue
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import org.jetbrains.skia.EncodedImageFormat

/**
 * Logical window size. The scene is W and H times SCALE in pixels, so 1894 by 1320 at density 2.
 */
private const val W = 947
private const val H = 660
private const val SCALE = 2f

// Fixed, offline country resolution for every deterministic demo snapshot.
private val demoLocation: suspend (String) -> ServerLocation = { ServerLocation("NL", "The Netherlands") }

/* Renders screens of the app to PNG files without a display, so the Compose UI can be
 * reviewed visually. The output directory is the first argument (defaults to build/snapshots). */
fun main(args: Array<String>) {
    // mkdirs also creates missing parents. Its result is ignored, so an unusable path only fails
    // when the first PNG is written.
    val out = File(args.firstOrNull() ?: "build/snapshots").apply { mkdirs() }

    // setup runs before render builds the scene, so its changes are already in place for the first
    // frame.
    fun shot(name: String, frames: Int = 40, setup: (MainViewModel, WindowUi) -> Unit = { _, _ -> }) {
        val vm = MainViewModel(SimulatedTunnel())
        val ui = WindowUi()
        setup(vm, ui)
        render(out, name, frames, vm, ui)
    }

    shot("main")
    shot("settings", frames = 80) { _, ui -> ui.open(Sheet.Settings) }
    shot("add", frames = 80) { _, ui -> ui.open(Sheet.AddServer) }
    shot("logs", frames = 80) { _, ui -> ui.open(Sheet.Logs) }
    // Uses more frames than the sheet shots. With the 5 ms sleep per frame, this gives at least
    // one second of real time and 3.2 s of scene time for the state after toggle to advance.
    shot("connected", frames = 200) { vm, _ ->
        vm.toggle()
    }

    subscriptionShots(out, "en")
    subscriptionShots(out, "ru")

    // Empty add sheet in the remaining languages.
    listOf("de", "fr", "es", "it", "pl").forEach { language ->
        val dir = Files.createTempDirectory("pump-snapshot").toFile().also { it.deleteOnExit() }
        // Each language gets its own empty temp directory, so no prefs carry over between
        // languages.
        val store = ServerStore(File(dir, "prefs.json")).apply { this.language = language }
        // Any download here fails at once via error. This shot only opens the add sheet, so no
        // download is expected.
        val vm = MainViewModel(
            tunnel = SimulatedTunnel(),
            repo = store,
            uiContext = Dispatchers.Swing,
            downloadSubscription = { _, _ -> error("no network") },
            locate = demoLocation,
        )
        val ui = WindowUi().also { it.open(Sheet.AddServer) }
        render(out, "sub-$language-add-empty", frames = 80, vm = vm, ui = ui)
    }

    // Ends the JVM directly instead of waiting for other threads, such as the AWT event thread
    // started by onUi, to finish.
    System.exit(0)
}

private fun render(out: File, name: String, frames: Int, vm: MainViewModel, ui: WindowUi) {
    ImageComposeScene(
        width = (W * SCALE).toInt(),
        height = (H * SCALE).toInt(),
        density = Density(SCALE),
        content = { RootView(vm, ui) },
    ).let { scene ->
        // Render several frames so effects and animations settle.
        var t = 0L
        // The scene clock is in nanoseconds and steps 16 ms per frame, so 80 frames cover 1.28 s
        // of animation time.
        repeat(frames) {
            scene.render(t).close() // frees the frame's native pixels now, not at some later GC
            t += 16_000_000L
            // Gives real time to coroutines running on other threads, such as the Swing
            // dispatcher, between frames.
            Thread.sleep(5)
        }
        // The captured frame is at t = frames × 16 ms, for example 1_280_000_000 ns for 80 frames.
        val image = scene.render(t)
        // The !! throws if PNG encoding returns null, which stops the whole run.
        File(out, "$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }
    println("wrote $name")
}

private fun demoLink(ordinal: Int) =
    "vless://00000000-0000-0000-0000-00000000000$ordinal@192.0.2.$ordinal:443" +
        "?type=tcp&security=reality&fp=firefox&flow=xtls-rprx-vision&pbk=demo&sid=1#Demo%20$ordinal"

/**
 * The three Long values grow linearly with ordinal. Ordinal 2 gives 3_800_000_000, 3_200_000_000
 * and 600_000_000.
 */
private fun demoServer(id: String, ordinal: Int, subscriptionId: String?, name: String = "Demo $ordinal") = VpnServer(
    id,
    name,
    demoLink(ordinal),
    1_900_000_000L * ordinal,
    1_600_000_000L * ordinal,
    300_000_000L * ordinal,
    subscriptionId,
)

private fun subscriptionShots(out: File, language: String) {
    // now is in epoch seconds and is used for expireAt, while updatedAt is given in milliseconds.
    val now = System.currentTimeMillis() / 1000
    // Expires 90 × 86_400 = 7_776_000 seconds from now.
    val active = Subscription(
        "active", "https://sub.example.test/token-a", "Example Space",
        downloadBytes = 13_251_902L, expireAt = now + 90 * 86_400,
        updatedAt = System.currentTimeMillis(),
    )
    // Has a 100 GiB cap (107_374_182_400 bytes), of which 42_000_000_000 bytes are used.
    val metered = Subscription(
        "metered", "https://sub.example.test/token-b", customName = "Work",
        uploadBytes = 2_000_000_000L, downloadBytes = 40_000_000_000L,
        totalBytes = 100L * 1_073_741_824L, updatedAt = System.currentTimeMillis(),
    )
    // Same traffic as metered, but expireAt is one day in the past.
    val expired = metered.copy(id = "expired", customName = "Old plan", expireAt = now - 86_400)

    subscriptionShot(out, language, "collapsed", subscriptionVm(language, "collapsed", listOf(active, metered)))
    // active-4 is one of the servers imported from active (active-3 to active-6), so the selection
    // falls inside that subscription.
    subscriptionShot(out, language, "expanded", subscriptionVm(language, "expanded", listOf(active, metered), selectedId = "active-4"))
    subscriptionShot(out, language, "expired", subscriptionVm(language, "expired", listOf(expired)))

    val error = subscriptionVm(language, "error", listOf(active))
    onUi { error.refreshSubscription("active") } // the default download fails with a network error
    subscriptionShot(out, language, "update-error", error)

    // This deferred is never completed, so the refresh stays in progress for the whole render.
    val refreshing = subscriptionVm(language, "refreshing", listOf(active), download = { _, _ ->
        CompletableDeferred<SubscriptionPayload>().await()
    })
    onUi { refreshing.refreshSubscription("active") }
    subscriptionShot(out, language, "refreshing", refreshing)

    // The same pending download keeps submitAdd busy while frames are rendered.
    val adding = subscriptionVm(language, "add-busy", listOf(active), download = { _, _ ->
        CompletableDeferred<SubscriptionPayload>().await()
    })
    val addingUi = WindowUi().apply { open(Sheet.AddServer) }
    // onUi runs these changes on the event thread, the same thread as the Swing uiContext the view
    // model is given.
    onUi {
        adding.newConfig = "https://sub.example.test/token-new"
        adding.newName = "Family"
        adding.submitAdd { }
    }
    subscriptionShot(out, language, "add-busy", adding, addingUi)

    // The download fails at once with an HTTP error, so the add attempt ends in failure.
    val addFailed = subscriptionVm(language, "add-error", listOf(active), download = { _, _ ->
        throw SubscriptionException(SubscriptionError.HTTP)
    })
    val addFailedUi = WindowUi().apply { open(Sheet.AddServer) }
    onUi {
        addFailed.newConfig = "https://sub.example.test/token-gone"
        addFailed.submitAdd { }
    }
    subscriptionShot(out, language, "add-error", addFailed, addFailedUi)

    val addInvalid = subscriptionVm(language, "add-invalid", listOf(active))
    val addInvalidUi = WindowUi().apply { open(Sheet.AddServer) }
    onUi {
        // Uses an http URL with the default failing download. The shot captures how submitAdd
        // responds to this input.
        addInvalid.newConfig = "http://sub.example.test/plain"
        addInvalid.submitAdd { }
    }
    subscriptionShot(out, language, "add-invalid", addInvalid, addInvalidUi)

    // Add sheet with no subscriptions.
    subscriptionShot(out, language, "add-empty", subscriptionVm(language, "add-empty", emptyList()),
        WindowUi().apply { open(Sheet.AddServer) })

    // Row menu opened on the metered subscription.
    subscriptionShot(out, language, "menu", subscriptionVm(language, "menu", listOf(active, metered)),
        WindowUi().apply { subscriptionMenu = "metered" })

    // Delete confirmation, idle and while connected to one of the subscription's servers.
    subscriptionShot(out, language, "delete", subscriptionVm(language, "delete", listOf(active)),
        WindowUi().apply { deletingSubscription = active })
    // active-3 belongs to active, so toggle connects to a server of the subscription being
    // deleted. The 200 frames give that state time to show.
    val connectedDelete = subscriptionVm(language, "delete-connected", listOf(active), selectedId = "active-3")
    onUi { connectedDelete.toggle() }
    subscriptionShot(out, language, "delete-connected", connectedDelete,
        WindowUi().apply { deletingSubscription = active }, frames = 200)

    subscriptionShot(out, language, "rename", subscriptionVm(language, "rename", listOf(active)),
        WindowUi().apply { renamingSubscription = active })
}

private fun subscriptionVm(
    language: String,
    tag: String,
    subscriptions: List<Subscription>,
    selectedId: String = "hand1",
    download: suspend (String, Int?) -> SubscriptionPayload = { _, _ ->
        throw SubscriptionException(SubscriptionError.NETWORK)
    },
): MainViewModel {
    // The tag only makes the temp directory name easier to tell apart. Each call still gets a new,
    // empty directory.
    val dir = Files.createTempDirectory("pump-snapshot-$tag").toFile().also { it.deleteOnExit() }
    val store = ServerStore(File(dir, "prefs.json"))
    // Manual servers use ordinals 1 and 2, and imported ones use 3 to 6. Two subscriptions
    // therefore give 2 + 8 = 10 servers, and the imported addresses repeat across subscriptions.
    val manual = listOf(demoServer("hand1", 1, null, "Home"), demoServer("hand2", 2, null, "Office"))
    val imported = subscriptions.flatMap { subscription ->
        (3..6).map { id -> demoServer("${subscription.id}-$id", id, subscription.id) }
    }
    // The store is fully seeded before the view model is created from it.
    store.saveServersAndSubscriptions(manual + imported, subscriptions)
    // The default hand1 selects the manual Home server.
    store.selectedId = selectedId
    store.language = language
    return MainViewModel(
        tunnel = SimulatedTunnel(),
        repo = store,
        uiContext = Dispatchers.Swing,
        downloadSubscription = download,
        locate = demoLocation,
    )
}

/**
 * File names get the sub-<language>- prefix. The default of 80 frames matches the sheet shots in
 * main.
 */
private fun subscriptionShot(out: File, language: String, name: String, vm: MainViewModel, ui: WindowUi = WindowUi(), frames: Int = 80) {
    render(out, "sub-$language-$name", frames, vm, ui)
}

/**
 * invokeAndWait blocks until block finishes on the event thread and wraps any exception in
 * InvocationTargetException. It must not be called from the event thread itself.
 */
private fun onUi(block: () -> Unit) = EventQueue.invokeAndWait(block)
