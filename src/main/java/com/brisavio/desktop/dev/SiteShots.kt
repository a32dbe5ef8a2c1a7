/*
 * Renders real app screens into PNG files with no window. Each shot builds a fresh MainViewModel
 * over a SimulatedTunnel, gives its servers countries in rotation, and draws RootView into an
 * offscreen scene. It then optionally connects and pumps frames for a set time, applies setup,
 * pumps another 800 ms so animations finish, and encodes the last frame.
 */
package com.brisavio.desktop.dev

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.theme.AppTheme
import com.brisavio.desktop.ui.window.RootView
import com.brisavio.desktop.ui.window.WindowUi
import com.brisavio.desktop.vpn.SimulatedTunnel
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat

/**
 * Делает скриншоты настоящих экранов приложения — без окна, без
 * дисплея. Те же композаблы, что в приложении: сцена 947x660 в масштабе 2.
 *
 * По умолчанию пишет в build/site-shots/.
 */
fun main(args: Array<String>) {
    // The first argument, if given, overrides the output folder.
    val out = File(args.firstOrNull() ?: "build/site-shots")
    out.mkdirs()

    // These are logical sizes; at scale 2 the image is 1894 by 1320 pixels.
    val w = 947
    val h = 660
    val scale = 2f

    fun shot(name: String, theme: AppTheme, connectSeconds: Int, setup: (MainViewModel, WindowUi) -> Unit = { _, _ -> }) {
        val viewModel = MainViewModel(SimulatedTunnel())
        viewModel.setTheme(theme)
        viewModel.setLanguage("en")
        // серверам по кругу назначаются страны
        viewModel.servers.forEachIndexed { i, s ->
            viewModel.locations[s.id] = listOf(
                ServerLocation("NL", "The Netherlands"),
                ServerLocation("DE", "Germany"),
                ServerLocation("FI", "Finland"),
            )[i % 3]
        }
        val ui = WindowUi()
        val scene = ImageComposeScene(
            width = (w * scale).toInt(),
            height = (h * scale).toInt(),
            density = Density(scale),
            content = { RootView(viewModel, ui) },
        )
        scene.let {
            val start = System.nanoTime()
            // Passing the elapsed nanoseconds to render moves the scene clock with real time, so
            // animations advance frame by frame.
            var t = 0L
            fun pump(ms: Long) {
                val end = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < end) {
                    t = System.nanoTime() - start
                    scene.render(t).close() // frees the frame's native pixels now, not at some later GC
                    Thread.sleep(16)
                }
            }

            // With zero seconds the screen stays disconnected, as in the add and settings shots.
            if (connectSeconds > 0) {
                viewModel.toggle()
                pump(connectSeconds * 1000L)
            }
            // Setup runs after the connect pump, so sheets open over a settled screen.
            setup(viewModel, ui)
            // дать доиграть анимациям после setup
            pump(800)

            // The final frame continues the clock from the last pumped frame.
            val image = it.render(System.nanoTime() - start)
            File(out, "$name.png").writeBytes(
                image.encodeToData(EncodedImageFormat.PNG)!!.bytes,
            )
        }
        // Closing frees the scene's native resources before the next shot.
        scene.close()
        println("wrote $name")
    }

    shot("win-connect", AppTheme.Green, 24)
    shot("win-add", AppTheme.Green, 0) { _, ui -> ui.open(Sheet.AddServer) }
    shot("win-settings", AppTheme.Green, 0) { _, ui -> ui.open(Sheet.Settings) }
    shot("win-logs", AppTheme.Green, 4) { _, ui -> ui.open(Sheet.Logs) }
    shot("win-compact", AppTheme.Green, 14) { vm, _ -> vm.setSidebarVisible(false) }

    exitProcess(0)
}
