/*
 * Glide bitmap transformation that centre-crops to the target size and then paints the crop
 * through a shader into a rounded rectangle on a cleared pooled bitmap. An optional border is
 * drawn as a stroke inset by half its width. equals, hashCode and the disk cache key are all built
 * from the same four settings, so Glide treats two instances with equal settings as the same
 * transformation when it caches.
 */
package com.melnetro.qbeta

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Draws the picture centre-cropped into a rounded rectangle inset by [margin] pixels, with corner
 * [radius] pixels, and strokes a [border]-pixel frame in [color] ("#rrggbb" or "#aarrggbb") along
 * its edge. A radius of half the size or more gives a circle.
 */
class RoundedCornersTransformation(
    context: Context,
    private val radius: Int,
    private val margin: Int,
    private val color: String,
    private val border: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // centerCrop may return toTransform itself when it is already the right size, which is why
        // the put below checks for that.
        val source = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        // A pooled bitmap may hold old pixels, so it is cleared before drawing.
        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val canvas = Canvas(result)
        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR)

        // For example a 100 by 100 output with margin 4 gives a rectangle from 4 to 96 on both
        // axes.
        val rect = RectF(margin.toFloat(), margin.toFloat(), (outWidth - margin).toFloat(), (outHeight - margin).toFloat())
        val picturePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // With CLAMP the shader lines the crop up with the canvas origin, so each point inside the
        // rectangle shows the crop's pixel at the same position.
        picturePaint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), picturePaint)

        if (border > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = border.toFloat()
            // Color.parseColor throws IllegalArgumentException on text it cannot read.
            borderPaint.color = Color.parseColor(color)
            // The stroke is centred on its path, so the path is inset by half the width to keep
            // the whole frame inside the rounded area.
            val half = border / 2f
            val borderRect = RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half)
            val borderRadius = (radius - half).coerceAtLeast(0f)
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint)
        }
        // Detaches the canvas from the result before the bitmap is handed back to Glide.
        canvas.setBitmap(null)
        // Only the intermediate crop goes back to the pool; the caller still owns the input
        // bitmap.
        if (source != toTransform) pool.put(source)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The settings are part of the key, so each distinct transformation is cached on its own.
        messageDigest.update("$ID($radius,$margin,$color,$border)".toByteArray(CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedCornersTransformation && other.radius == radius && other.margin == margin &&
                other.color == color && other.border == border
    }

    /**
     * Uses the same string as the cache key, so equal instances always have equal hash codes.
     */
    override fun hashCode(): Int = "$ID($radius,$margin,$color,$border)".hashCode()

    private companion object {
        const val ID = "com.melnetro.qbeta.RoundedCornersTransformation"
    }
}
