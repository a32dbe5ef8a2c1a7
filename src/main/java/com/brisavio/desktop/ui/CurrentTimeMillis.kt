/*
 * Exposes the system clock as a function value returning epoch milliseconds.
 */
package com.brisavio.desktop.ui

internal val currentTimeMillis: () -> Long = System::currentTimeMillis
