/*
 * Backs the mention suggestion list with its own list of the users passed to addAll. Rows are
 * plain TextViews built in code, and each bind bolds the first case-insensitive match of
 * currentQuery in the name. Set currentQuery before clear and addAll, since only those calls
 * rebind rows.
 */
package com.melnetro.qbeta.mentions

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.models.User

/**
 * List of users offered for a mention: one row per user name, with the part matching
 * currentQuery in bold.
 */
class UsersAdapter(private val context: Context) : RecyclerView.Adapter<UsersAdapter.ViewHolder>() {

    private val users = ArrayList<User>()

    var currentQuery: String = ""

    class ViewHolder(val tvName: TextView) : RecyclerView.ViewHolder(tvName)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val tvName = TextView(context)
        tvName.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        /**
         * 12 scaled by screen density, e.g. 24 pixels at density 2.0.
         */
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        tvName.setPadding(padding, padding, padding, padding)
        return ViewHolder(tvName)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name = users[position].name
        val text = SpannableString(name)
        // An empty query would match at 0, hence the isNotEmpty check. Example: name "Anna Lee"
        // and query "lee" give start 5, so characters 5 to 8 are bold.
        val start = name.indexOf(currentQuery, ignoreCase = true)
        if (currentQuery.isNotEmpty() && start >= 0) {
            text.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                start + currentQuery.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        holder.tvName.text = text
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * The user at position, or null when there is none there.
     */
    fun getItem(position: Int): User? {
        return users.getOrNull(position)
    }

    fun clear() {
        users.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: List<User>) {
        // Appends without clearing; call clear first to replace the list.
        users.addAll(list)
        notifyDataSetChanged()
    }
}
