/*
 * Single-method callback; Mentions calls it only with a non-empty word.
 */
package com.melnetro.qbeta.mentions

/**
 * Receives the word typed after "@" while a mention is being written.
 */
interface QueryListener {
    fun onQueryReceived(query: String)
}
