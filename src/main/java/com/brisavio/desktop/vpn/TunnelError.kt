package com.brisavio.desktop.vpn

/** Tunnel failures. */
sealed class TunnelError(message: String) : Exception(message) {
    /** The config could not be parsed. */
    class InvalidKey : TunnelError("invalid key")

    /** Administrator rights are needed. */
    class NeedsAdmin : TunnelError("needs administrator rights")

    /** The xray binary was not found. */
    class CoreMissing : TunnelError("xray not found")

    /** Generic failure carrying [detail] as its message. */
    class Failed(detail: String) : TunnelError(detail)
}
