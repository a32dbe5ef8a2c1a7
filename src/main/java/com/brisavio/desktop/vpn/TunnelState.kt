/*
 * Three lifecycle states a tunnel reports, from DISCONNECTED through CONNECTING to CONNECTED.
 */
package com.brisavio.desktop.vpn

enum class TunnelState { DISCONNECTED, CONNECTING, CONNECTED }
