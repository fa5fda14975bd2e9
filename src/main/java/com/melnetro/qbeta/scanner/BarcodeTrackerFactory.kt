/*
 * Serves as the factory a MultiProcessor calls for each newly tracked barcode. It pairs a
 * BarcodeGraphic on the shared overlay with a tracker that reports to the listener.
 */
package com.melnetro.qbeta.scanner

import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/** Gives every newly seen barcode its own tracker and graphic on the overlay. */
class BarcodeTrackerFactory(
    private val graphicOverlay: GraphicOverlay<BarcodeGraphic>?,
    private val listener: BarcodeGraphicTracker.BarcodeUpdateListener
) : MultiProcessor.Factory<Barcode> {

    override fun create(barcode: Barcode): Tracker<Barcode> {
        // A null overlay throws here, so the factory needs one whenever barcodes are detected.
        val graphic = BarcodeGraphic(graphicOverlay!!, barcode)
        return BarcodeGraphicTracker(graphicOverlay, graphic, listener)
    }
}
