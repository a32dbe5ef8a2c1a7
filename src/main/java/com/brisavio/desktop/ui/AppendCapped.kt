/*
 * Returns a new list with value appended, keeping only the newest max entries.
 */
package com.brisavio.desktop.ui

internal fun appendCapped(history: List<Double>, value: Double, max: Int = 40): List<Double> =
    (history + value).takeLast(max)
