package com.brisavio.desktop.core

/** Why a remote subscription refresh failed. */
enum class SubscriptionError { NETWORK, HTTP, NO_SERVERS }
