/*
 * Draws a green outline around the barcode it holds; updateItem swaps in the newest detection, and
 * draw reads whichever barcode is current at that moment.
 */
package com.melnetro.qbeta.scanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.android.gms.vision.barcode.Barcode

/**
 * Outlines one tracked barcode on the overlay. The barcode is replaced on each update, so the box
 * follows it across frames.
 */
class BarcodeGraphic(overlay: GraphicOverlay<*>, @Volatile var barcode: Barcode) : GraphicOverlay.Graphic(overlay) {
    /**
     * Made once and reused by every draw.
     */
    private val rectPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4.0f
    }

    fun updateItem(barcode: Barcode) {
        this.barcode = barcode
        postInvalidate()
    }

    /**
     * The box's corners go through translateX and translateY, from the overlay's Graphic base
     * class, before the rectangle is built.
     */
    override fun draw(canvas: Canvas) {
        val box = barcode.boundingBox
        val rect = RectF(translateX(box.left.toFloat()), translateY(box.top.toFloat()),
            translateX(box.right.toFloat()), translateY(box.bottom.toFloat()))
        // Mirrored x can put left after right; sort() keeps the rectangle well formed.
        rect.sort()
        canvas.drawRect(rect, rectPaint)
    }
}
