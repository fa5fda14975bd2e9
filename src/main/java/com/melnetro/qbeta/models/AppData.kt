package com.melnetro.qbeta.models

/**
 * Gson holder of the appData section of the login answer; no field of it is read.
 */
class AppData
