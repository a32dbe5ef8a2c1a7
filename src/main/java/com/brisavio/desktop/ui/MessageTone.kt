/*
 * Lists the tones a message can carry, such as ERROR here.
 */
package com.brisavio.desktop.ui

enum class MessageTone { NEUTRAL, SUCCESS, ERROR }
