package com.brisavio.desktop.core

import java.util.Base64
import java.util.UUID

/**
 * Ответ подписки: список VLESS-ключей плюс служебные поля из заголовков ответа.
 */
data class SubscriptionPayload(
    val entries: List<SubscriptionEntry>,
    val title: String = "",
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val totalBytes: Long = 0,
    val expireAt: Long = 0,
    val updateIntervalHours: Int = DEFAULT_INTERVAL_HOURS,
) {
    companion object {
        const val DEFAULT_INTERVAL_HOURS = 24

        /**
         * [body] — ответ как он пришёл (base64 или готовый текст), [header] — чтение заголовка
         * ответа по имени.
         */
        fun parse(body: String, header: (String) -> String?): SubscriptionPayload {
            val info = parseUserInfo(header("subscription-userinfo").orEmpty())
            // A missing or non-numeric interval falls back to 24 hours; any other value is clamped
            // to 1..168.
            return SubscriptionPayload(
                entries = parseEntries(body),
                title = decodeHeaderText(header("profile-title")),
                uploadBytes = info["upload"] ?: 0,
                downloadBytes = info["download"] ?: 0,
                totalBytes = info["total"] ?: 0,
                expireAt = info["expire"] ?: 0,
                updateIntervalHours = header("profile-update-interval")
                    ?.trim()?.toIntOrNull()?.coerceIn(1, 168) ?: DEFAULT_INTERVAL_HOURS,
            )
        }

        /** Тело подписки — список `vless://`-ссылок; в base64 (обычном или URL-safe) или уже готовым текстом. */
        fun parseEntries(body: String): List<SubscriptionEntry> {
            val trimmed = body.trim()
            // Готовый текст узнаём по разделителю схемы `://`, иначе тело считается base64.
            val text = if (trimmed.contains("://")) trimmed else decodeBase64(trimmed).orEmpty()
            // Lines are trimmed before distinct, so duplicates that differ only by surrounding
            // spaces collapse. Lines that VlessKey.parse rejects are dropped, and the order is
            // kept.
            return text.lineSequence()
                .map { it.trim() }
                .distinct()
                .mapNotNull { line -> VlessKey.parse(line)?.let { SubscriptionEntry(line, entryName(it, line)) } }
                .toList()
        }

        /** `upload=..; download=..; total=..; expire=..`. Пары с пустым ключом или нечисловым значением пропускаются. */
        fun parseUserInfo(value: String): Map<String, Long> = value.split(';').mapNotNull { part ->
            val key = part.substringBefore('=', "").trim().lowercase()
            // Without '=' the default "" is not a number, so the pair is dropped. A repeated key
            // keeps its last value.
            val number = part.substringAfter('=', "").trim().toLongOrNull()
            if (key.isEmpty() || number == null) null else key to number
        }.toMap()

        /** Заголовки вроде `profile-title` бывают в открытом виде либо как `base64:<...>`. */
        fun decodeHeaderText(value: String?): String {
            val raw = value?.trim().orEmpty()
            return if (raw.startsWith("base64:")) decodeBase64(raw.removePrefix("base64:")).orEmpty().trim() else raw
        }

        private fun decodeBase64(value: String): String? = runCatching {
            // URL-safe '-' and '_' become '+' and '/', and the padding is stripped and then
            // restored to a multiple of 4. For example, 6 chars get "==" and 8 get none. Any
            // decode failure yields null.
            val compact = value.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
            Base64.getDecoder().decode(compact + "=".repeat((4 - compact.length % 4) % 4)).decodeToString()
        }.getOrNull()

        /** Имя тут же, при разборе: ремарка ссылки либо, если её нет, часть ссылки между `@` и `?`. */
        private fun entryName(key: VlessKey, link: String) =
            key.remark.ifBlank { link.substringAfter('@').substringBefore('?') }.take(40)

        /**
         * Сопоставляет записи подписки с текущими серверами.
         *
         * Сначала каждая запись ищет сервер с тем же конфигом, затем оставшиеся без пары — сервер,
         * чьё имя по умолчанию совпадает с именем записи. Каждый сервер достаётся не более чем одной записи.
         *
         * Сервер, переименованный пользователем, сохраняет своё имя; остальные берут имя из записи.
         * Записи без пары становятся новыми серверами, а несопоставленные серверы отбрасываются,
         * кроме сервера с id [keepId].
         */
        fun merge(
            current: List<VpnServer>, entries: List<SubscriptionEntry>,
            subscriptionId: String, keepId: String? = null,
            newId: () -> String = { UUID.randomUUID().toString() },
        ): List<VpnServer> {
            val pool = current.toMutableList()
            val matched = arrayOfNulls<VpnServer>(entries.size)
            fun claim(index: Int, of: (VpnServer) -> Boolean) {
                val hit = pool.firstOrNull(of) ?: return
                matched[index] = hit
                pool.remove(hit)
            }
            // Exact config matches are claimed before name matches, so a name match cannot take a
            // server that another entry's config would match.
            entries.forEachIndexed { i, e -> claim(i) { it.config == e.config } }
            entries.forEachIndexed { i, e -> if (matched[i] == null) claim(i) { defaultName(it.config) == e.name } }

            val updated = entries.mapIndexed { i, e ->
                val kept = matched[i]
                if (kept == null) {
                    VpnServer(
                        id = newId(),
                        name = e.name, config = e.config, subscriptionId = subscriptionId,
                    )
                } else {
                    // A server counts as renamed only if its name differs from the default name of
                    // its old config. Its id and subscriptionId stay.
                    kept.copy(
                        name = if (kept.name != defaultName(kept.config)) kept.name else e.name,
                        config = e.config,
                    )
                }
            }
            // Из несопоставленных серверов остаётся только сервер с id [keepId].
            return updated + pool.filter { it.id == keepId }
        }

        /**
         * This is null for a config that VlessKey.parse rejects, so such a server never matches by
         * name.
         */
        private fun defaultName(config: String) = VlessKey.parse(config)?.let { entryName(it, config) }
    }
}
