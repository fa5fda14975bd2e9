package com.melnetro.qbeta.vman

// No-op callback run when saveAuditDetailsPics finishes.
internal val saveAuditDetailsPicsCallback: () -> Unit = {}
