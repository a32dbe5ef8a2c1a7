package com.brisavio.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale

/**
 * Runtime localization from the bundled String Catalog plus the extra keys in
 * Desktop.strings.json. tr() looks up a key for the effective language and
 * falls back to the key itself.
 * Placeholders use Foundation's %@ — rewritten to %s for String.format.
 */
object Strings {
    val supportedLanguages = listOf("en", "ru", "de", "fr", "es", "it", "pl")

    /** "" = follow the system locale. */
    var language by mutableStateOf("")

    val effectiveLanguage: String
        get() {
            val candidate = language.ifEmpty { Locale.getDefault().language }
            // Any language outside supportedLanguages, whether chosen or from the system locale,
            // falls back to "en".
            return if (candidate in supportedLanguages) candidate else "en"
        }

    /**
     * Both resources are parsed once, on the first tr() call.
     */
    private val table: Map<String, Map<String, String>> by lazy { load() }

    fun tr(key: String, vararg args: Any?): String {
        val lang = effectiveLanguage
        // A missing key or a missing language both return the key itself, with no fallback to
        // English.
        val raw = table[key]?.get(lang) ?: key
        if (args.isEmpty()) return raw
        // String Catalog entries may use C integer conversions (%lld/%ld).
        val pattern = raw
            .replace("%lld", "%d")
            .replace("%ld", "%d")
            .replace("%@", "%s")
        return try {
            String.format(Locale.ROOT, pattern, *args)
        } catch (_: Throwable) {
            // A pattern that does not match the arguments yields the unformatted text instead of
            // throwing.
            raw
        }
    }

    private fun load(): Map<String, Map<String, String>> {
        val out = HashMap<String, MutableMap<String, String>>()

        fun put(key: String, lang: String, value: String) {
            out.getOrPut(key) { HashMap() }[lang] = value
        }

        resource("/strings/Localizable.xcstrings")?.let { text ->
            val strings = JSONObject(text).optJSONObject("strings") ?: return@let
            for (key in strings.keys()) {
                val localizations = strings.optJSONObject(key)?.optJSONObject("localizations") ?: continue
                for (lang in localizations.keys()) {
                    val value = localizations.optJSONObject(lang)
                        ?.optJSONObject("stringUnit")?.optString("value")
                    // Empty catalog values are skipped, so tr() returns the key itself rather than
                    // an empty string.
                    if (!value.isNullOrEmpty()) put(key, lang, value)
                }
            }
        }
        // This file is read after the catalog, so its value replaces any catalog entry with the
        // same key and language.
        resource("/strings/Desktop.strings.json")?.let { text ->
            val root = JSONObject(text)
            for (key in root.keys()) {
                val obj = root.optJSONObject(key) ?: continue
                for (lang in obj.keys()) put(key, lang, obj.getString(lang))
            }
        }
        return out
    }

    private fun resource(path: String): String? =
        Strings::class.java.getResourceAsStream(path)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        }
}

/** Shorthand for [Strings.tr], the form the UI calls. */
fun tr(key: String, vararg args: Any?): String = Strings.tr(key, *args)
