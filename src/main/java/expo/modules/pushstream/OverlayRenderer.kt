/*
 * Draws an overlay description onto a new output-sized ARGB_8888 bitmap and returns it. render
 * scales the canvas so spec coordinates become output pixels, then visits elements in list order,
 * so later elements paint over earlier ones. Each type has its own draw helper, and all helpers
 * read geometry through box and values through num and parseColor, which fall back to defaults.
 * Image elements go through loadImage, which fills the LruCache held by this singleton, so decoded
 * bitmaps outlive a single render call.
 */
package expo.modules.pushstream

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.util.Base64
import android.util.LruCache

/**
 * Renders an overlay spec into a Bitmap.
 *
 * Pure Canvas, no compose dependency. Supports the element set:
 * text / rect / image. Images are loaded on demand and cached by uri. Failures on any
 * single element are swallowed so a bad element never breaks the whole overlay.
 *
 * The spec resolution maps onto the output size via a scale.
 */
object OverlayRenderer {
    // Keyed by uri, so a change of image content at the same URI would serve the
    // stale bitmap.
    private val imageCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Counting byteCount makes the limit a byte budget. For example, one 1920x1080 ARGB bitmap
        // takes 8,294,400 of the 8,388,608 bytes, so it pushes out nearly everything else.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun render(context: Context, spec: Map<String, Any?>?, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        // A null spec returns the new bitmap with nothing drawn on it.
        if (spec == null) return bitmap
        val canvas = Canvas(bitmap)
        val specW = num(spec["width"], outWidth.toFloat())
        val specH = num(spec["height"], outHeight.toFloat())
        // For example, a 1280x720 spec rendered at 1920x1080 scales by 1.5 on both axes, so x=100
        // lands at 150 px. A missing width or height defaults to the output size, which gives a
        // scale of 1.
        canvas.scale(outWidth / specW, outHeight / specH)

        @Suppress("UNCHECKED_CAST")
        val elements = spec["elements"] as? List<Map<String, Any?>> ?: return bitmap

        for (el in elements) {
            // Only a Boolean false hides an element; a missing key or any other value still draws
            // it.
            if (el["visible"] == false) continue
            try {
                // An unrecognised type matches no branch and draws nothing.
                when (el["type"]) {
                    "rect" -> drawRect(canvas, el)
                    "text" -> drawText(canvas, el)
                    "image" -> drawImage(context, canvas, el)
                }
            } catch (e: Exception) {
                // skip this element
            }
        }
        return bitmap
    }

    private fun box(el: Map<String, Any?>): RectF {
        val x = num(el["x"], 0f)
        val y = num(el["y"], 0f)
        // A missing w or h gives a zero-sized box. Text then skips shrinking or aligns to the top,
        // and an image scales to zero.
        return RectF(x, y, x + num(el["w"], 0f), y + num(el["h"], 0f))
    }

    private fun drawRect(canvas: Canvas, el: Map<String, Any?>) {
        val rect = box(el)
        val radius = num(el["radius"], 0f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parseColor(el["color"], Color.BLACK) }
        canvas.drawRoundRect(rect, radius, radius, fill)
        // The stroke is drawn after the fill and centred on the rectangle edge, so half of
        // borderWidth falls outside the box.
        val bw = num(el["borderWidth"], 0f)
        if (bw > 0) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = bw
                color = parseColor(el["borderColor"], Color.WHITE)
            }
            canvas.drawRoundRect(rect, radius, radius, stroke)
        }
    }

    private fun drawText(canvas: Canvas, el: Map<String, Any?>) {
        val text = el["text"]?.toString() ?: return
        if (text.isEmpty()) return
        val rect = box(el)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parseColor(el["color"], Color.WHITE)
            textSize = num(el["size"], 32f)
            typeface = Typeface.create(
                Typeface.SANS_SERIF,
                if (el["bold"] == true) Typeface.BOLD else Typeface.NORMAL
            )
            // Single line: shrink the text size so it fits the box width.
            if (rect.width() > 0 && measureText(text) > rect.width()) {
                // Width grows roughly in proportion to size, so one step fits. For example, 300 px
                // of text at size 32 in a 200 px box becomes size 32*200/300, about 21.3.
                textSize *= rect.width() / measureText(text)
            }
        }
        val align = (el["align"] as? String) ?: "left"
        val x: Float
        when (align) {
            "center" -> { paint.textAlign = Paint.Align.CENTER; x = rect.centerX() }
            "right" -> { paint.textAlign = Paint.Align.RIGHT; x = rect.right }
            else -> { paint.textAlign = Paint.Align.LEFT; x = rect.left }
        }
        // Ascent is negative and descent positive. For example, with ascent -30, descent 8 and box
        // centre 100, the baseline is 100-(-22)/2 = 111. The top fallback puts the ascent line on
        // the box top.
        val metrics = paint.fontMetrics
        // vertically center within the box; fall back to top when no height given.
        val y = if (rect.height() > 0) rect.centerY() - (metrics.ascent + metrics.descent) / 2f
                else rect.top - metrics.ascent
        canvas.drawText(text, x, y, paint)
    }

    private fun drawImage(context: Context, canvas: Canvas, el: Map<String, Any?>) {
        val uri = el["uri"] as? String ?: return
        val bitmap = loadImage(context, uri) ?: return
        val rect = box(el)
        // contain-fit inside the box, centered
        val scale = minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        val dest = RectF(
            rect.centerX() - w / 2, rect.centerY() - h / 2,
            rect.centerX() + w / 2, rect.centerY() + h / 2
        )
        // A null source rect draws the whole bitmap, and FILTER_BITMAP smooths the scaling.
        canvas.drawBitmap(bitmap, null, dest, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    private fun loadImage(context: Context, uri: String): Bitmap? {
        imageCache.get(uri)?.let { return it }
        val bmp: Bitmap? = if (uri.startsWith("data:")) {
            // Everything after the first comma is Base64-decoded, and the media type before it is
            // ignored.
            val bytes = Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }
        // Failed decodes are not cached, so a bad uri is tried again on every render.
        if (bmp != null) imageCache.put(uri, bmp)
        return bmp
    }

    /**
     * Only Number instances count; a numeric string falls back to the default.
     */
    private fun num(v: Any?, def: Float): Float = (v as? Number)?.toFloat() ?: def

    private fun parseColor(v: Any?, def: Int): Int {
        val s = v as? String ?: return def
        val hex = s.removePrefix("#")
        return try {
            // #RGB doubles each digit, so #f80 becomes ff8800. #RRGGBBAA reads alpha from the last
            // two digits, so 80 gives alpha 128. Any other length returns the default.
            when (hex.length) {
                3 -> Color.rgb(
                    hex.substring(0, 1).repeat(2).toInt(16),
                    hex.substring(1, 2).repeat(2).toInt(16),
                    hex.substring(2, 3).repeat(2).toInt(16)
                )
                6 -> Color.rgb(
                    hex.substring(0, 2).toInt(16),
                    hex.substring(2, 4).toInt(16),
                    hex.substring(4, 6).toInt(16)
                )
                8 -> Color.argb(
                    hex.substring(6, 8).toInt(16),
                    hex.substring(0, 2).toInt(16),
                    hex.substring(2, 4).toInt(16),
                    hex.substring(4, 6).toInt(16)
                )
                else -> def
            }
        } catch (e: NumberFormatException) {
            def
        }
    }
}
