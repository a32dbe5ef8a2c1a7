/*
 * Exposes GeoLookup.location as a suspending function that may return no location.
 */
package com.brisavio.desktop.ui

import com.brisavio.desktop.core.GeoLookup
import com.brisavio.desktop.core.ServerLocation

internal val locationLookup: suspend (String) -> ServerLocation? = GeoLookup::location
