package com.melnetro.qbeta.ppm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue

class SchedulePPMActivity : BaseActivity(){

    var tvSizes: TextView? = null
    var tvColors: TextView? = null
    var tvStyles: TextView? = null

    var customCheckBoxSizes: CustomCheckBox? = null
    var customCheckBoxStyles: CustomCheckBox? = null
    var customCheckBoxColors: CustomCheckBox? = null
    var isSelectedAllSizes = false
    var isSelectedAllStyles = false
    var isSelectedAllColors = false

    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private val checkedDataSizes: ArrayList<String> = ArrayList<String>()
    private val checkedDataColors: ArrayList<String> = ArrayList<String>()
    private val checkedDataStyles: ArrayList<String> = ArrayList<String>()
    private val LOCK_NAME: String = "LOCK_NAME"

    /**
     * The notification id is always 2, so each new notification replaces the last one shown.
     */
    fun sendNotification(sMessage: String?, sAuditCode: String, scheduled: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, "Quonda")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setTicker(sAuditCode + scheduled)
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory("msg")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon_qbeta_1))
            .setContentTitle(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setSubText(sMessage)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))


        // Pending intent to open the main activity on clicking the notification
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        // This assignment replaces the flags set on the line above, so only
        // FLAG_ACTIVITY_CLEAR_TOP takes effect; combine them with "or" to keep both.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is acquired with a 15000 ms timeout and is never released here, so it
        // stays held until that timeout runs out.
        val wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME)
        wakelock.acquire(15000)
        // From Android O on, a notification is only shown if its channel exists; the channel id
        // must match the "Quonda" id given to the builder, and creating a channel that already
        // exists does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("Quonda", "Quonda", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notification: Notification = builder.build()
        notificationManager.notify(2, notification)
    }

    /**
     * The check string, "Sizes", "Styles" or "Colors" matched ignoring case, picks which shared
     * checked list and select-all flag this adapter reads and writes; any other value leaves every
     * box unchecked and clicks change nothing.
     */
    inner class RVCheckBoxes(
        ctx: Context, private val aData: ArrayList<KeyValue>,
        var check: String, private val keyValue: KeyValue
    ) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {
        private val context: Context

        init {
            context = ctx
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check, keyValue)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            // The listener is cleared before isChecked is set, so that rebinding a recycled holder
            // does not fire a click for the restored state; it is attached again at the end.
            holder.cbCheck.setOnClickListener(null)
            if (check.equals("Sizes", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllSizes

                // The row shows checked when "select all" is on or its key is in the checked list;
                // the checked list can only turn a row on, never off.
                for (j in checkedDataSizes.indices) {
                    // key must be non-null for every item; a null key throws here.
                    if (aData[position].key!! == checkedDataSizes[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }

            } else if (check.equals("Styles", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllStyles

                for (j in checkedDataStyles.indices) {
                    if (aData[position].key!! == checkedDataStyles[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }

            } else if (check.equals("Colors", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllColors

                for (j in checkedDataColors.indices) {
                    if (aData[position].key!! == checkedDataColors[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            view: View, var context: Context, var aData: ArrayList<KeyValue>,
            var check: String, var keyValue: KeyValue
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var cbCheck: CustomCheckBox
            private val checkData = booleanArrayOf(false)

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                view.setOnClickListener(this)

                // Start checked when there is a single option or all options of this kind are selected
                if (aData.size == 1 || (isSelectedAllStyles && check.equals("Styles", ignoreCase = true)) ||
                    (isSelectedAllColors && check.equals("Colors", ignoreCase = true)) ||
                    (isSelectedAllSizes && check.equals("Sizes", ignoreCase = true))
                )
                    // checkData[0] is one flag per holder, not per row; it starts true if any key
                    // in the whole list is already checked, so the first tap on an unchecked row
                    // can take the uncheck path.
                    checkData[0] = true


                if (check.equals("Styles", ignoreCase = true)) {
                    for (keyValues in aData) {

                        for (k in checkedDataStyles.indices) {
                            if (keyValues.key!! == checkedDataStyles[k]) {
                                checkData[0] = true
                                break
                            }
                        }

                    }
                } else if (check.equals("Colors", ignoreCase = true)) {
                    for (keyValues in aData) {

                        for (k in checkedDataColors.indices) {
                            if (keyValues.key!! == checkedDataColors[k]) {
                                checkData[0] = true
                                break
                            }
                        }

                    }
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    for (keyValues in aData) {
                        for (k in checkedDataSizes.indices) {
                            if (keyValues.key!! == checkedDataSizes[k]) {
                                checkData[0] = true
                                break
                            }
                        }
                    }
                }
            }
            override fun onClick(v: View?) {

                val sbIDs = StringBuilder()
                val sbData = StringBuilder()
                var aDataChecked = ArrayList<String>()
                var aTempData = ArrayList<KeyValue>()

                if (check.equals("Styles", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        // The contains check keeps each key once in the checked list, so repeated
                        // taps never add duplicates that a single remove would leave behind.
                        if(!checkedDataStyles.contains(aData[adapterPosition].key))
                            checkedDataStyles.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {
                        // Unchecking any single row clears "select all" and unticks the header box
                        // without firing its listener, since the selection is no longer complete.
                        isSelectedAllStyles=false
                        checkCCStyles[0] = false
                        customCheckBoxStyles!!.setChecked(false, false)
                        checkedDataStyles.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }

                    // A change of styles reloads the colors for keyValue, and a change of colors
                    // reloads the sizes; sizes trigger no further reload.
                    setColorsData(keyValue)
                    // These point at the shared lists rather than copies, so the loop below reads
                    // the live selection.
                    aDataChecked = checkedDataStyles
                    aTempData = alStyles
                } else if (check.equals("Colors", ignoreCase = true)) {
                    if (!checkData[0]) {

                        checkData[0] = true
                        if(!checkedDataColors.contains(aData[adapterPosition].key))
                            checkedDataColors.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {

                        isSelectedAllColors=false
                        checkCCColors[0] = false
                        customCheckBoxColors!!.setChecked(false, false)

                        checkedDataColors.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    setSizesData(keyValue)
                    aDataChecked = checkedDataColors
                    aTempData = alColors
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if(!checkedDataSizes.contains(aData[adapterPosition].key))
                            checkedDataSizes.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {

                        isSelectedAllSizes=false
                        checkCCSizes[0] = false
                        customCheckBoxSizes!!.setChecked(false, false)

                        checkedDataSizes.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)

                    }

                    aDataChecked = checkedDataSizes
                    aTempData = alSizes
                }

                // The label keeps the order in which keys were checked, not list order; keys are
                // matched ignoring case, and a checked key missing from aTempData is skipped.
                for (i in aDataChecked.indices) {

                    for (k in aTempData.indices) {
                        if (aDataChecked[i].equals(aTempData[k].key, ignoreCase = true)) {
                            sbData.append(
                                aTempData[k].value
                            )
                                .append(", ")

                            sbIDs.append(aTempData[k].key)
                                .append(",")

                            break
                        }
                    }

                }
                // Drop the trailing separators; fails when nothing is selected
                var sData = ""
                var sName = ""
                try {
                    sData = sbIDs.toString()
                    sData = sData.substring(0, sData.length - 1)
                    sName = sbData.toString()
                    sName = sName.substring(0, sName.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (check.equals("Styles", ignoreCase = true)) {
                    tvStyles!!.text = sName
                    // The joined ids are kept in contentDescription, which carries the selection
                    // alongside the visible names.
                    tvStyles!!.contentDescription = sData
                    // An empty name means nothing is selected, so the prompt text is shown in its
                    // place.
                    if (sName == "")
                        tvStyles!!.setText(getString(R.string.selectStyles))
                } else if (check.equals("Colors", ignoreCase = true)) {
                    tvColors!!.text = sName
                    tvColors!!.contentDescription = sData
                    if (sName == "")
                        tvColors!!.setText(getString(R.string.selectColors))
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    tvSizes!!.text = sName
                    tvSizes!!.contentDescription = sData
                    if (sName == "")
                        tvSizes!!.setText(getString(R.string.selectSizes))
                }
            }
        }
    }
}
