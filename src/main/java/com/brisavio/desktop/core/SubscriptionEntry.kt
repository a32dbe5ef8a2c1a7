package com.brisavio.desktop.core

/** One server config with its display name. */
data class SubscriptionEntry(val config: String, val name: String)
