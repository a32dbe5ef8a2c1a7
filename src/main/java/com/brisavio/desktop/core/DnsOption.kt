package com.brisavio.desktop.core

/** A named DNS server choice. */
data class DnsOption(val label: String, val value: String)
