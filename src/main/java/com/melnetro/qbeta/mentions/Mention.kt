/*
 * Plain holder; both fields start as empty strings until set.
 */
package com.melnetro.qbeta.mentions

/**
 * One @-mention in a comment: the mentioned user's id and the name written in the text.
 */
class Mention {
    var mentionId: String = ""
    var mentionName: String = ""
}
