/*
 * Lists the connection phases that TunnelStateCollector compares against.
 */
package com.brisavio.desktop.ui

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
