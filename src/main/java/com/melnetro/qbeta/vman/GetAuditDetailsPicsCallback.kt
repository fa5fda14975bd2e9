package com.melnetro.qbeta.vman

// No-op callback run when getAuditDetailsPics finishes.
internal val getAuditDetailsPicsCallback: () -> Unit = {}
