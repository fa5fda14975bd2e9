/*
 * Ties one tracked barcode's life cycle to the overlay and a listener. When the overlay is null,
 * nothing is drawn, but the listener is still told of new barcodes.
 */
package com.melnetro.qbeta.scanner

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * Follows one barcode across frames: shows its graphic while it is seen and removes it when it is
 * lost. The listener hears of the barcode once, when it is first detected.
 */
class BarcodeGraphicTracker(
    private val overlay: GraphicOverlay<BarcodeGraphic>?,
    private val graphic: BarcodeGraphic,
    private val listener: BarcodeUpdateListener
) : Tracker<Barcode>() {

    interface BarcodeUpdateListener {
        fun onBarcodeDetected(barcode: Barcode)
    }

    /**
     * The graphic gets the barcode before it is added, so its first draw shows the current box.
     */
    override fun onNewItem(id: Int, item: Barcode) {
        graphic.updateItem(item)
        overlay?.add(graphic)
        listener.onBarcodeDetected(item)
    }

    /**
     * Added again because onMissing may have taken the graphic off the overlay.
     */
    override fun onUpdate(detections: Detector.Detections<Barcode>, item: Barcode) {
        overlay?.add(graphic)
        graphic.updateItem(item)
    }

    /**
     * The barcode may come back, and then onUpdate shows it again.
     */
    override fun onMissing(detections: Detector.Detections<Barcode>) {
        overlay?.remove(graphic)
    }

    override fun onDone() {
        overlay?.remove(graphic)
    }
}
