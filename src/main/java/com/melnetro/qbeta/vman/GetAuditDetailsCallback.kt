package com.melnetro.qbeta.vman

// No-op callback run when getAuditDetails finishes.
internal val getAuditDetailsCallback: () -> Unit = {}
