/*
 * Covers how servers are added, pasted, renamed, selected and deleted through the view model, and
 * how a vless key is parsed. Each action goes through the view model, which writes to the store. A
 * second view model over the same folder then shows what survived. The parsing test calls
 * VlessKey.parse, VpnServer.address and deriveName directly.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.VlessKey
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.deriveName
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServersTest : VirtualTime() {
    @TempDir lateinit var dir: File

    @Test
    fun `adding, pasting, renaming and deleting servers survive a restart`() {
        val vm = viewModel(store(dir))
        var closed = false
        vm.newConfig = "not a key"
        // An unrecognised entry sets addError and never runs the close callback, so the add sheet
        // stays open.
        vm.submitAdd { closed = true }
        assertEquals("Not recognized. Use a full vless:// key or an https:// subscription link", vm.addError)
        assertFalse(closed)

        vm.newConfig = key(1)
        // A name typed by the user takes the place of the "Srv1" remark in the key. The first
        // server added becomes the selected one.
        vm.newName = "Home"
        vm.submitAdd { closed = true }
        assertTrue(closed)
        vm.addFromClipboard(key(2))
        assertEquals("Server added", vm.message?.text)
        assertEquals(listOf("Home", "Srv2"), vm.servers.map { it.name })
        val (home, second) = vm.servers.map { it.id }
        assertEquals(home, vm.selectedId)

        vm.selectServer(second)
        // The new name is stored trimmed. The rename to blanks that follows is ignored, so
        // "Cottage" stays.
        vm.renameServer(home, "  Cottage ")
        vm.renameServer(home, "   ")
        // Deleting the selected server moves the selection back to the one that is left, and the
        // reloaded view model shows this.
        vm.deleteServer(second)

        val again = viewModel(store(dir))
        assertEquals(listOf("Cottage"), again.servers.map { it.name })
        assertEquals(home, again.selectedId)
    }

    @Test
    fun `a pasted entry that is no key shows the error and adds nothing`() {
        val vm = viewModel(store(dir))
        vm.addFromClipboard("vless://uuid-without-host")
        assertEquals("Not recognized. Use a full vless:// key or an https:// subscription link", vm.message?.text)
        // The clipboard path reports the error as a message and leaves the add field empty rather
        // than copying the bad text into it.
        assertEquals("", vm.newConfig)
        assertTrue(vm.servers.isEmpty())
    }

    @Test
    fun `key parsing takes the host, port and remark apart`() {
        // The scheme is matched without regard to case, and the brackets around the IPv6 host are
        // removed. The remark is everything after the first '#', even when it contains '@' or '?'.
        val v6 = VlessKey.parse("VLESS://id@[2001:db8::1]:8443/?type=ws#a@b?c")!!
        assertEquals("2001:db8::1" to 8443, v6.host to v6.port)
        assertEquals("a@b?c", v6.remark)
        // A key is refused if it has no port, a negative port, an empty id before '@', or a scheme
        // other than vless.
        assertNull(VlessKey.parse("vless://id@host"))
        assertNull(VlessKey.parse("vless://id@host:-1"))
        assertNull(VlessKey.parse("vless://@host:443"))
        assertNull(VlessKey.parse("vmess://id@host:443"))
        // The address is host:port, with no query and no fragment.
        assertEquals("198.51.100.7:443", VpnServer(name = "x", config = "vless://id@198.51.100.7:443?x=1#n").address)
        // A remark that decodes to blank falls back to "Server". The next line shows that a
        // percent-encoded remark is decoded as UTF-8.
        assertEquals("Server", deriveName("vless://id@h:1#%20"))
        assertEquals("Дом", deriveName("vless://id@h:1#%D0%94%D0%BE%D0%BC"))
    }
}
