package com.brisavio.desktop

import java.awt.EventQueue
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

import kotlin.concurrent.thread

/**
 * Keeps the app single-instance by binding a fixed loopback TCP port.
 *
 *   * If the port can be bound, this is the first instance; it keeps the socket open and
 *     listens on it so a later launch can ask it to show its window.
 *   * If the port is already held, another instance is running; a later launch connects
 *     to it to ask it to show its window, and [acquire] returns null.
 *
 * The socket is bound to the loopback address only, so it never leaves the machine.
 */
class SingleInstance private constructor(private val server: ServerSocket) {

    /** Invoked on the AWT event thread when a later launch asks to show the window. */
    @Volatile var onShowRequest: (() -> Unit)? = null

    fun release(): Result<Unit> = runCatching { server.close() }

    companion object {
        private const val PORT = 47816
        private const val SHOW = "pump-vpn:show"

        /**
         * Returns a [SingleInstance] if this is the first (primary) instance, else null —
         * and, when another instance holds the port and [showExisting] is true, asks it to
         * raise its window before returning null.
         *
         * Pass [showExisting] = false to only detect a running instance without raising
         * its window.
         */
        fun acquire(showExisting: Boolean = true): SingleInstance? {
            val loopback = InetAddress.getLoopbackAddress()
            // Any bind failure, even one caused by an unrelated program on the port, is treated as
            // another instance running.
            val server = runCatching { ServerSocket(PORT, 4, loopback) }.getOrNull()
            if (server != null) return SingleInstance(server)

            // Another instance holds the port. Ask it to surface the window, then bail.
            if (showExisting) runCatching {
                // Newline-terminated because the listener reads one line; connection errors are
                // swallowed and null is still returned.
                Socket(loopback, PORT).use { s -> s.getOutputStream().write("$SHOW\n".toByteArray()) }
            }
            return null
        }
    }

    init {
        // Listen for "show" pokes from later launches (primary instance only).
        thread(name = "single-instance", isDaemon = true) {
            // release() closes the socket, so the blocked accept throws and the loop ends on the
            // next check.
            while (!server.isClosed) {
                // A failed accept, or a connection closed before sending a line, yields null and
                // is skipped.
                val line = runCatching {
                    server.accept().use { socket ->
                        socket.getInputStream().bufferedReader().readLine()
                    }
                }.getOrNull() ?: continue
                // Read when the poke arrives, so the handler can be set after acquire; while it is
                // null, pokes are dropped.
                if (line == SHOW) EventQueue.invokeLater { onShowRequest?.invoke() }
            }
        }
    }
}
