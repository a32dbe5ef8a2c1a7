package com.brisavio.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Nguồn ảnh minh hoạ: đọc file JPG trong resource `/images/`, decode bằng Skiko
 * (`Image.makeFromEncoded`) và làm mờ một bản. Cả hai đều được cache theo tên.
 */
internal object HeroArt {

  private val sharpCache = HashMap<String, ImageBitmap>()
  private val blurredCache = HashMap<String, ImageBitmap>()

  fun sharp(name: String): ImageBitmap = sharpCache.getOrPut(name) {
    // Throws if the resource is missing. Nothing is cached then, so the next call tries again.
    val bytes = HeroArt::class.java.getResourceAsStream("/images/$name.jpg")!!
      .use { it.readBytes() }
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
  }

  /**
   * Bản làm mờ của ảnh. Tính lần đầu, lần sau lấy từ cache.
   */
  fun blurred(name: String): ImageBitmap =
    blurredCache.getOrPut(name) { blur(sharp(name)) }

  /**
   * Vẽ xuống nửa độ phân giải kèm bộ lọc làm mờ.
   */
  private fun blur(src: ImageBitmap): ImageBitmap {
    val image = Image.makeFromBitmap(src.asSkiaBitmap())
    // Draw at half size, for example 1920×1080 becomes 960×540. The blur sigma applies at that
    // size, so it looks about twice as strong at full size.
    val w = src.width / 2
    val h = src.height / 2
    val surface = Surface.makeRasterN32Premul(w, h)
    val paint = Paint().apply {
      imageFilter = ImageFilter.makeBlur(
        sigmaX = BLUR_SIGMA_HALF_RES,
        sigmaY = BLUR_SIGMA_HALF_RES,
        mode = FilterTileMode.CLAMP,
      )
    }
    // Scale the whole source into the smaller surface.
    surface.canvas.drawImageRect(
      image,
      Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
      Rect.makeWH(w.toFloat(), h.toFloat()),
      SamplingMode.LINEAR,
      paint,
      strict = true,
    )
    return surface.makeImageSnapshot().toComposeImageBitmap()
  }

  private const val BLUR_SIGMA_HALF_RES = 9f
}
