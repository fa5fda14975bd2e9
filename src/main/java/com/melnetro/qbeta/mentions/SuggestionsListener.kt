/*
 * Mentions itself only ever passes false, hiding the list.
 */
package com.melnetro.qbeta.mentions

/**
 * Told when the list of users to mention should be shown or hidden.
 */
interface SuggestionsListener {
    fun displaySuggestions(display: Boolean)
}
