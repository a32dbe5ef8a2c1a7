/*
 * Pairs a country code with its country name for a server location.
 */
package com.brisavio.desktop.core

data class ServerLocation(val countryCode: String, val country: String)
