package com.melnetro.qbeta

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.models.Audits

class TodaysAuditsFragment : Fragment() {

    private val audits = Audits()
    private val data: ArrayList<Audits> = ArrayList()

    inner class TodayAudits() : RecyclerView.Adapter<TodayAudits.ViewHolder>(){
        lateinit var data: ArrayList<Audits>
       lateinit var context: Context

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,
            View.OnLongClickListener {
            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {}

            override fun onLongClick(view: View?): Boolean {
                val position = adapterPosition

                // Completed audits get no popup menu
                if(Common.isAuditFileExist(context,data[position].auditCode.toString(),"completed.txt")){
                    return true
                }

                // Wraps the activity in R.style.popup so the menu takes that style.
                val wrapper: Context = ContextThemeWrapper(
                    requireActivity(),
                    R.style.popup
                )
                val popup = PopupMenu(wrapper, view!!) //instantiating popup menu
                popup.menuInflater.inflate(R.menu.data_menu, popup.menu) //inflating menu from xml resource

                // Before an audit starts, Export, Reset and Support Email are hidden and Delete
                // keeps its visibility from the inflated menu. Once started, Delete is hidden and
                // the other three are shown.
                if(!Common.isAuditFileExist(context,data[position].auditCode.toString(),"audit-started.txt")){
                    val pop = popup.menu
                    pop.findItem(R.id.export).isVisible = false
                    pop.findItem(R.id.reset).isVisible = false
                    pop.findItem(R.id.supportEmail).isVisible = false
                }else{
                    val pop = popup.menu
                    pop.findItem(R.id.export).isVisible = true
                    pop.findItem(R.id.delete).isVisible = false
                    pop.findItem(R.id.reset).isVisible = true
                    pop.findItem(R.id.supportEmail).isVisible = true

                }

                // A started audit, or a user whose schedule delete permission is "N", never sees
                // Delete, even when the audit-started branch left it visible. This also stores
                // "<auditCode>Started" = "Y" in USER_INFO on every such long press, including the
                // permission-only case.
                if(data[position].started.equals("Y",ignoreCase = true) || Common.getLoginData(context).data?.loginData?.user?.permissions?.schedules?.delete.equals("N",ignoreCase = true)){

                    val pop = popup.menu
                    pop.findItem(R.id.delete).isVisible = false

                    requireActivity().getSharedPreferences(Common.USER_INFO,Context.MODE_PRIVATE).edit().apply(){
                        putString(data[position].auditCode.toString()+"Started","Y")
                        apply() }
                }

                // The handlers read data[position] using the position captured when the press
                // began.
                popup.setOnMenuItemClickListener { item: MenuItem ->    //implementing setOnMenuItemClickListener

                    when(item.itemId){
                        R.id.delete    -> {
                            dialog(data[position].auditCode.toString(),false)
                        }

                        // The same dialog serves Delete (false) and Export (true).
                        R.id.export   -> {
                            dialog(data[position].auditCode.toString(),true)
                        }

                        R.id.reset   -> {
                            dialogRemoveData(data[position].auditCode.toString(),true)
                        }

                        R.id.supportEmail -> {
                            supportEmail(data[position].auditCode.toString())
                        }

                    }

                    true
                }

                popup.show()
                // Returning true consumes the long press, so no normal click follows it.
                return true
            }
        }




    }

}
