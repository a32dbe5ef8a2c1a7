/*
 * Fetches a subscription on the IO dispatcher, so the suspending caller is not blocked by the
 * network call.
 */
package com.brisavio.desktop.ui

import com.brisavio.desktop.core.SubscriptionClient
import com.brisavio.desktop.core.SubscriptionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSubscription(url: String, proxyPort: Int?): SubscriptionPayload =
    withContext(Dispatchers.IO) {
        // A null proxyPort is handed to fetch unchanged.
        SubscriptionClient.fetch(url, SubscriptionClient.userAgent, proxyPort)
    }
