package com.brisavio.desktop.core

/** Subscription failure carrying its [SubscriptionError]. */
class SubscriptionException(val error: SubscriptionError) : Exception(error.name)
