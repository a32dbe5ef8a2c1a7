/*
 * Checks the translation catalog against the source tree and checks how tr resolves strings.
 * keys() collects, with regular expressions, every string literal that the main sources pass to tr
 * or showMessage, that three named files map to with "->", and that INVALID_ENTRY is set to. The
 * first test then requires every language after the first in Strings.supportedLanguages to have a
 * non-empty entry for each key. The second test switches Strings.language and checks lookup,
 * placeholder formatting and fallback to the key.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.Strings
import com.brisavio.desktop.core.tr
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.jupiter.api.Test

class StringsTest {
    /**
     * The paths are relative, so the test must run from the project root.
     */
    private val sources = File("src/main/java").walk().filter { it.extension == "kt" }.associateWith { it.readText() }

    /** Every literal the code hands to tr(), shows as a message, or maps a state or error to. */
    private fun keys(): Set<String> {
        // Matches one double-quoted Kotlin literal, allowing backslash escapes, and captures the
        // text between the quotes.
        val literal = "\"((?:[^\"\\\\]|\\\\.)+)\""
        val keys = HashSet<String>()
        for ((file, text) in sources) {
            // Also matches the form tr(if (...) "a" else "b"). Both branches are captured, and the
            // empty group of a missing else is dropped.
            Regex("""\btr\(\s*(?:if \([^)]*\) )?$literal(?: else $literal)?""").findAll(text)
                .forEach { m -> keys += m.groupValues.drop(1).filter { it.isNotEmpty() } }
            Regex("""showMessage\($literal""").findAll(text).forEach { keys += it.groupValues[1] }
            if (file.name in setOf("MainViewModel.kt", "Main.kt", "ConnectButton.kt")) {
                Regex("""-> $literal""").findAll(text).forEach { keys += it.groupValues[1] }
                Regex("""INVALID_ENTRY =\s*$literal""").findAll(text).forEach { keys += it.groupValues[1] }
            }
        }
        keys += listOf("Green", "Pink", "Blue") // tr(theme.name)
        // Turns escaped quotes back into plain quotes so that the keys match the catalog entries.
        return keys.map { it.replace("\\\"", "\"") }.toSet()
    }

    @Test
    fun `every key the app translates has all six languages`() {
        val catalog = JSONObject(File("src/main/resources/strings/Desktop.strings.json").readText())
        val found = keys()
        // A low count means the patterns have stopped matching the sources, which would let the
        // test pass without checking anything.
        assertTrue(found.size > 80, "found only ${found.size} keys")
        val missing = found.flatMap { key ->
            Strings.supportedLanguages.drop(1).filter { catalog.optJSONObject(key)?.optString(it).isNullOrEmpty() }.map { "$key [$it]" }
        }
        assertEquals(emptyList(), missing)
    }

    @Test
    fun `tr picks the chosen language, formats placeholders and falls back to the key`() {
        Strings.language = "de"
        // %lld takes a number and %@ takes a string. Here the German text for the plural form is
        // "Server".
        assertEquals("Server: 3", tr("Servers: %lld", 3))
        assertEquals("Abonnement Work löschen?", tr("Delete subscription %@?", "Work"))
        assertEquals("No such key", tr("No such key"))
        // An unknown language code falls back to the key itself.
        Strings.language = "xx"
        assertEquals("Servers", tr("Servers"))
        Strings.language = "ru"
        assertEquals("Серверы", tr("Servers"))
    }
}
