/*
 * Keeps the @-mentions inside one EditText as Mention objects, each with the offset where its name
 * starts. The TextWatcher added at construction sees every edit. onTextChanged shifts or drops
 * recorded mentions, and afterTextChanged then looks for a word after an "@" before the cursor.
 * insertMention edits the same text and sets inserting, so its own edit is not read as typing.
 */
package com.melnetro.qbeta.mentions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Watches an EditText for @-mentions. While the text before the cursor ends with "@" and a word
 * (the "@" at the start or after a space), the word goes to the QueryListener; otherwise the
 * SuggestionsListener is told to hide the suggestions. Inserted mentions move with the text as it
 * is edited, and a mention whose text is changed or deleted is dropped.
 */
class Mentions private constructor(
    private val editText: EditText,
    private val queryListener: QueryListener?,
    private val suggestionsListener: SuggestionsListener?
) {

    /**
     * offset is where the name's first character sits; the space written after the name is not
     * part of the mention.
     */
    private class Placed(val mention: Mention, var offset: Int)

    /**
     * Kept in insertion order; insertedMentions sorts by offset.
     */
    private val placed = ArrayList<Placed>()

    /**
     * True while insertMention edits the text, so that edit does not start a new query.
     */
    private var inserting = false

    /**
     * The mentions still in the text, in text order.
     */
    val insertedMentions: List<Mention>
        get() = placed.sortedBy { it.offset }.map { it.mention }

    init {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs before afterTextChanged, so offsets already match the new text when
                // listeners are called.
                moveMentions(start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                if (inserting) return
                val query = currentQuery()
                // A lone "@" gives an empty word, which hides the suggestions instead of sending
                // an empty query.
                if (query != null && query.second.isNotEmpty()) {
                    queryListener?.onQueryReceived(query.second)
                } else {
                    suggestionsListener?.displaySuggestions(false)
                }
            }
        })
    }

    /**
     * Text from start to start + before was replaced by count characters: mentions after it move,
     * mentions overlapping it are dropped.
     */
    private fun moveMentions(start: Int, before: Int, count: Int) {
        // Example: a mention "Ann" at offset 4 covers 4 to 7. Typing two characters at 0 (start 0,
        // before 0, count 2) moves it to 6. Deleting the character at 5 (start 5, before 1)
        // overlaps it and drops it. Typing at 7, right after the name, leaves it as it is because
        // its end is not past start.
        val end = start + before
        val iterator = placed.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            val pEnd = p.offset + p.mention.mentionName.length
            if (pEnd <= start) continue
            if (p.offset >= end) {
                p.offset += count - before
            } else {
                iterator.remove()
            }
        }
    }

    /**
     * Position of the "@" and the word between it and the cursor, or null when the cursor is not
     * in such a word.
     */
    private fun currentQuery(): Pair<Int, String>? {
        val text = editText.text ?: return null
        val cursor = editText.selectionStart
        if (cursor < 0 || cursor > text.length) return null
        // Walks back from the character before the cursor and stops at the first whitespace or
        // "@". Example: "hi @an" with the cursor at 6 finds "@" at 3 after a space and returns (3,
        // "an"). In "mail@x" the "@" follows a letter, so the result is null.
        var i = cursor - 1
        while (i >= 0) {
            val c = text[i]
            if (c == '@') {
                return if (i == 0 || Character.isWhitespace(text[i - 1])) {
                    Pair(i, text.substring(i + 1, cursor))
                } else null
            }
            if (Character.isWhitespace(c)) return null
            i--
        }
        return null
    }

    /**
     * Writes the mention's name followed by a space in place of the "@name" or "@query" before the
     * cursor (or at the cursor when there is neither), records the mention there and hides the
     * suggestions.
     */
    fun insertMention(mention: Mention) {
        val name = mention.mentionName
        if (name.isEmpty()) return
        val text = editText.text ?: return
        val cursor = editText.selectionStart.coerceIn(0, text.length)
        // Catches a fully typed "@name" even when the name holds a space, where currentQuery would
        // stop. cursor > name.length keeps the substring start at 0 or more. Example: name "Ann",
        // text "hi @an", cursor 6: " @an" is not "@Ann", so start comes from currentQuery as 3,
        // and the text becomes "hi Ann " with the cursor at 7.
        val start = if (cursor > name.length && text.substring(cursor - name.length - 1, cursor) == "@$name") {
            cursor - name.length - 1
        } else {
            currentQuery()?.first ?: cursor
        }
        inserting = true
        try {
            text.replace(start, cursor, "$name ")
            // Added after replace because the replace already ran moveMentions, so the new mention
            // is not shifted by its own insertion.
            placed.add(Placed(mention, start))
            editText.setSelection(start + name.length + 1)
        } finally {
            inserting = false
        }
        suggestionsListener?.displaySuggestions(false)
    }

    /**
     * Either listener may stay unset; Mentions then skips that call.
     */
    class Builder(context: Context, private val editText: EditText) {
        private var queryListener: QueryListener? = null
        private var suggestionsListener: SuggestionsListener? = null

        fun suggestionsListener(listener: SuggestionsListener): Builder {
            suggestionsListener = listener
            return this
        }

        fun queryListener(listener: QueryListener): Builder {
            queryListener = listener
            return this
        }

        fun build(): Mentions {
            return Mentions(editText, queryListener, suggestionsListener)
        }
    }
}
