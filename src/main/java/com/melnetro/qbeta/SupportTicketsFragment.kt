/*
 * Shows a list of support tickets taken from a JSON response, picking either open or closed
 * tickets by a string flag. newInstance packs the values into the arguments bundle, onCreate reads
 * them back, and onCreateView inflates the layout before calling setupList. setupList parses the
 * JSON with Gson, turns each entry into a Ticket, sorts the tickets by id and either shows a
 * message or binds TicketsAdapter. Each adapter row is coloured by priority, pulses its arrow for
 * waiting tickets and opens SupportTicketActivity with the ticket id when the arrow is tapped.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson

import java.util.Vector

class SupportTicketsFragment : Fragment() {
    private var iTab = 0
    private var sTickets = ""
    private var response = ""
    private var vRoot: View? = null
    private var vTickets: Vector<Ticket>? = null
    /**
     * onCreate calls requireArguments, which throws if no arguments were set, so the fragment has
     * to be created through this method.
     */
    fun newInstance(iTab: Int, sTickets: String?, response: String): SupportTicketsFragment {
        val args = Bundle()
        args.putInt("Tab", iTab)
        args.putString("Tickets", sTickets)
        args.putString("Response", response)
        val fragment = SupportTicketsFragment()
        fragment.arguments = args
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Both strings are asserted non-null, so if the "Tickets" or "Response" key is missing,
        // creation throws here.
        iTab = requireArguments().getInt("Tab")
        sTickets = requireArguments().getString("Tickets")!!
        response = requireArguments().getString("Response")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // vRoot must be assigned before setupList runs, because setupList finds the list and the
        // message view through it.
        vRoot = inflater.inflate(R.layout.support_tickets, container, false)
        setupList()
        return vRoot
    }

    /**
     * This only changes which list is shown and parses the response saved at creation again. It
     * must run after onCreateView, since setupList dereferences vRoot.
     */
    fun refreshList(_sTickets: String) {
        sTickets = _sTickets
        setupList()
    }

    /**
     * Builds a fresh Vector on each call, so refreshing replaces the earlier tickets instead of
     * adding to them.
     */
    fun setupList() {
        vTickets = Vector<Ticket>()
        val lvTickets = vRoot!!.findViewById<View>(R.id.lvTickets) as ListView
        // A null anywhere in the data.supportData chain, or in any ticket field, throws on the
        // asserted reads that follow.
        val result = Gson().fromJson(response, SupportActivity.SupportModel::class.java)
        var tickets = result.data!!.supportData!!.openTickets!!
        // Any flag other than "Close", ignoring case, keeps the open tickets; for example "Open"
        // and "" both show them.
        if (sTickets.equals("Close", ignoreCase = true)) tickets = result.data!!.supportData!!.closedTickets!!
        for (ticket in tickets) {
            val ticketObj = Ticket(ticket.department!!, ticket.subject!!, ticket.message!!, ticket.priority!!, ticket.created!!, ticket.replied!!, ticket.waiting!!, ticket.id!!)
            vTickets!!.add(ticketObj)
        }
        // The sort uses Ticket.compareTo, so tickets with ids 3, 12 and 7 come out as 12, 7, 3.
        vTickets!!.sort()
        // When the list is empty, the ListView is hidden and any adapter set earlier stays
        // attached but out of sight.
        if (vTickets!!.size == 0) {
            lvTickets.visibility = View.GONE
            vRoot!!.findViewById<View>(R.id.tvMessage).visibility = View.VISIBLE
            return
        }
        lvTickets.visibility = View.VISIBLE
        vRoot!!.findViewById<View>(R.id.tvMessage).visibility = View.GONE
        lvTickets.adapter = TicketsAdapter(requireActivity(), R.layout.support_ticket_item, R.id.tvTicketId, vTickets!!)
    }

    /**
     * toString returns the subject, which ArrayAdapter would show by default, but getView fills
     * every field itself.
     */
    class Ticket(
            var sDepartment: String,
            var sSubject: String, var sMessage: String,
            var sPriority: String, var sCreated: String,
            var sReplied: String, var sWaiting: String,
            var sId: String) : Comparable<Any> {
        /**
         * The id is parsed when the ticket is built, so a non-numeric id throws
         * NumberFormatException inside setupList.
         */
        var iId = sId.toInt()
        override fun toString(): String {
            return sSubject
        }

        // Orders tickets by id, highest first
        override operator fun compareTo(other: Any): Int {
            // Comparing with anything that is not a Ticket throws ClassCastException.
            val ticket = other as Ticket
            if (iId > ticket.iId) return -1
            return if (iId == ticket.iId) 0 else 1
        }

    }

    inner class TicketsAdapter : ArrayAdapter<Ticket> {
        constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<Ticket>) : super(context, resource, textViewResourceId, objects) {}

        /**
         * Each getter looks up its view on first use and returns the cached reference after that.
         */
        private inner class ViewHolder(private val vTicket: View) {
            private var llPriority: LinearLayout? = null
            private var tvTicketId: TextView? = null
            private var tvDepartment: TextView? = null
            private var tvSubject: TextView? = null
            private var tvCreated: TextView? = null
            private var ivArrow: ImageView? = null

            val priority: LinearLayout?
                get() {
                    if (llPriority == null) llPriority = vTicket.findViewById<View>(R.id.llPriority) as LinearLayout?
                    return llPriority
                }

            val ticket: TextView?
                get() {
                    if (tvTicketId == null) tvTicketId = vTicket.findViewById<View>(R.id.tvTicketId) as TextView?
                    return tvTicketId
                }

            val department: TextView?
                get() {
                    if (tvDepartment == null) tvDepartment = vTicket.findViewById<View>(R.id.tvDepartment) as TextView?
                    return tvDepartment
                }

            val subject: TextView?
                get() {
                    if (tvSubject == null) tvSubject = vTicket.findViewById<View>(R.id.tvSubject) as TextView?
                    return tvSubject
                }

            val created: TextView?
                get() {
                    if (tvCreated == null) tvCreated = vTicket.findViewById<View>(R.id.tvCreated) as TextView?
                    return tvCreated
                }

            val arrow: ImageView?
                get() {
                    if (ivArrow == null) ivArrow = vTicket.findViewById<View>(R.id.ivArrow) as ImageView?
                    return ivArrow
                }

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val item = getItem(position)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var holder: ViewHolder? = null
            // A new row is inflated and gets its holder as its tag. A recycled row brings back the
            // holder stored on it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.support_ticket_item, null)
                holder = ViewHolder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            // Colours alternate by row position: row 0 uses the even drawable and row 1 uses the
            // odd one.
            if (position % 2 == 0) convertView!!.setBackgroundResource(R.drawable.list_even_row) else convertView!!.setBackgroundResource(R.drawable.list_odd_row)
            val ll = holder.priority
            // Any priority other than "low" or "high", such as "medium", gets the third colour.
            if (item?.sPriority.equals("low", ignoreCase = true)) ll!!.setBackgroundColor(Color.parseColor("#ECAB41"))
            else if (item?.sPriority.equals("high", ignoreCase = true)) ll!!.setBackgroundColor(Color.parseColor("#BE3F2F"))
            else ll!!.setBackgroundColor(Color.parseColor("#E15C4C"))
            holder.ticket!!.text = item?.sId
            holder.department!!.text = item?.sDepartment
            holder.subject!!.text = item?.sSubject
            holder.created!!.text = item?.sCreated
            val ivArrow = holder.arrow
            // The id is stored on the arrow so the listener can read it back from the view. The
            // listener is set again on every bind, so a recycled row opens the ticket it currently
            // shows.
            ivArrow!!.contentDescription = if (item != null) item.sId else null
            ivArrow.setOnClickListener { v ->
                val ticket = (v as ImageView).contentDescription.toString()
                val intentTickets = Intent(activity, SupportTicketActivity::class.java)
                intentTickets.putExtra("Ticket", ticket)
                startActivity(intentTickets)
            }
            // The animation fades from opaque to transparent in 600 ms and then reverses, forever,
            // which makes the arrow pulse.
            val anim: Animation = AlphaAnimation(1.0f, 0.0f)
            anim.duration = 600
            anim.interpolator = LinearInterpolator()
            anim.repeatMode = Animation.REVERSE
            anim.repeatCount = Animation.INFINITE
            // Rows that are not waiting clear their animation, so a recycled row does not keep
            // pulsing from the ticket it showed before.
            if (item!!.sWaiting.equals("Y", ignoreCase = true)) ivArrow.startAnimation(anim) else ivArrow.clearAnimation()
            return convertView
        }

    }
}
