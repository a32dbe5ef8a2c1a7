package com.brisavio.desktop.core

/**
 * Серверы без подписки идут первыми, за ними — подписочные, группами в порядке списка подписок.
 * Серверы, чьей подписки нет в списке, отбрасываются.
 */
fun orderServers(servers: List<VpnServer>, subscriptions: List<Subscription>): List<VpnServer> {
    val byOwner = servers.groupBy { it.subscriptionId }
    // Within each group, servers keep their input order.
    return (byOwner[null] ?: emptyList()) + subscriptions.flatMap { byOwner[it.id].orEmpty() }
}
