package com.melnetro.qbeta.vman

// No-op callback run when saveAuditDetails finishes.
internal val saveAuditDetailsCallback: () -> Unit = {}
