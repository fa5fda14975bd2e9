package com.melnetro.qbeta

import android.os.Bundle

/**
 * Shows the packing and labeling caption layout and adds no behavior of its own.
 */
class PackingLabelingCaptionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_packing_labeling_caption)
    }
}
