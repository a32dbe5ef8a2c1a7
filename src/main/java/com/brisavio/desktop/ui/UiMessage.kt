/*
 * Message text with a tone; the nanoTime nonce keeps repeated texts unequal.
 */
package com.brisavio.desktop.ui

data class UiMessage(
    val text: String,
    val tone: MessageTone = MessageTone.NEUTRAL,
    val nonce: Long = System.nanoTime(),
)
