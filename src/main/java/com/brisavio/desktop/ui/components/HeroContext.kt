package com.brisavio.desktop.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

import com.brisavio.desktop.ui.theme.AppTheme

/**
 * Bối cảnh dùng để vẽ phần hero.
 */
class HeroContext(
  val theme: AppTheme,

  /** Mức "đang kết nối", dạng [State] thay vì một con số. */
  val connected: State<Float>,

  /** Hình chữ nhật của vùng vẽ, dạng [State]. */
  val canvas: State<Rect>,

  /** Có dùng nền mờ hay không. */
  val blurEnabled: Boolean,
)
