package com.brisavio.desktop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Inter — каждая weight-стадия явно ссылается на свой файл; Black использует ExtraBold-файл.
val Inter: FontFamily = FontFamily(
    Font("fonts/Inter-Regular.ttf",   weight = FontWeight.Normal),
    Font("fonts/Inter-Medium.ttf",    weight = FontWeight.Medium),
    Font("fonts/Inter-SemiBold.ttf",  weight = FontWeight.SemiBold),
    Font("fonts/Inter-Bold.ttf",      weight = FontWeight.Bold),
    Font("fonts/Inter-ExtraBold.ttf", weight = FontWeight.ExtraBold),
    Font("fonts/Inter-ExtraBold.ttf", weight = FontWeight.Black),
)

// Без явного tracking letter-spacing равен -0.01 * size.
fun font(
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: TextUnit = TextUnit.Unspecified,
) = TextStyle(
    fontFamily = Inter,
    fontWeight = weight,
    fontSize = size.sp,
    letterSpacing = if (tracking == TextUnit.Unspecified) (-0.01 * size).sp else tracking,
)
