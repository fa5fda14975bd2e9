package com.melnetro.qbeta

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.gson.annotations.SerializedName
import java.io.File

class DefectSubmitionActivity : BaseActivity() {

    var llDelete: LinearLayout? = null
    var ivDefect: ImageView? = null
    private var imagePosition: Int = 0
    var defectId = ""
    var alImages: kotlin.collections.ArrayList<String> = ArrayList()
    private var lotNo: String? = null
    private var sampleNo: String? = null
    private var sampleSize: String? = null


    /**
     * Inner so clicks can reach the activity's ivDefect, imagePosition and views directly.
     */
    inner class viewHolder(view: View, var alImages: ArrayList<String>?, var context: Context) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view),
        View.OnClickListener {
        var ivImage: ImageView =
            view.findViewById(R.id.ivImage)
        val fAuditDir = File(sAuditDir)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Entries are file names resolved inside sAuditDir, not absolute paths.
            val file: File = File(fAuditDir, alImages!![adapterPosition])

            // The selected name is recorded before the existence check, so it is set even when the
            // file is missing.
            setSPicture(alImages!![adapterPosition])

            if (alImages!![adapterPosition] != null && !alImages!![adapterPosition].equals("", true) && file.exists()) {

                // Shows the tapped image in the large preview in place of the "add defect" prompt.
                ivDefect?.visibility = View.VISIBLE
                findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                ivDefect?.setImageBitmap(bitmap)
                ivDefect?.contentDescription = file.name
            }
            // Remembers which list entry is previewed, so later actions such as delete or rotate
            // know their target.
            imagePosition = adapterPosition
        }



    }

    inner class rvImagesAdapter(var context: Context, var alImages: kotlin.collections.ArrayList<String>?) :
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private val TYPE_ITEM = 2
        private val TYPE_FOOTER = 1

        private val fAuditDir = File(sAuditDir)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            var viewholder: androidx.recyclerview.widget.RecyclerView.ViewHolder? = null
            // Only these two types come from getItemViewType, so viewholder is always set when it
            // reaches the !! below.
            when (viewType) {
                TYPE_ITEM -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.rv_images_item, parent, false)
                    viewholder = viewHolder(view, alImages, context)
                }
                TYPE_FOOTER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.rv_footer_item, parent, false)
                    viewholder = RecyclerViewFooter_Holder(view)
                }
            }
            return viewholder!!
        }


        override fun onBindViewHolder(
            holder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
            position: Int
        ) {

            if (holder is DefectSubmitionActivity.RecyclerViewFooter_Holder) {
                holder.ivFooter.setColorFilter(getColor(R.color.tabColor))
            } else {

                // The size check keeps the footer position, which equals alImages.size, from being
                // read as an image index.
                if (alImages!!.size > 0 && position < alImages!!.size) {
                    val file: File = File(fAuditDir, alImages!!.get(position))

                    // Blank names and files missing from sAuditDir are skipped, so the row's
                    // bitmap is left unchanged.
                    if (alImages!!.get(position) != null && !alImages!!.get(position)
                            .equals("", true) && file.exists()
                    ) {
                        (holder as viewHolder).itemView.visibility = View.VISIBLE

                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        holder.ivImage.setImageBitmap(bitmap)
                        // Delete and rotate controls appear once any stored image is bound.
                        // Nothing in this adapter hides them again.
                        llDelete?.let { it.visibility = View.VISIBLE }

                        findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
                    }
                }
            }

        }

        // One extra row for the footer that adds a new image
        override fun getItemCount(): Int {
            // Counts one footer row after the images; with an empty list this is 1, showing only
            // the footer.
            return if (alImages != null)
                return alImages!!.size + 1
            else alImages!!.size
        }

        override fun getItemViewType(position: Int): Int {
            // Positions at or past the end of alImages are the footer, so the footer is always the
            // last row and every earlier row is an image.
            return if (position >= alImages!!.size) {
                TYPE_FOOTER
            } else
                TYPE_ITEM
        }
    }

    inner class RecyclerViewFooter_Holder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var ivFooter: ImageView = itemView.findViewById(R.id.ivFooter)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // "Y" is compared ignoring case. With the gallery allowed, a chooser dialog opens.
            // Otherwise the camera path runs, but only after the permission is granted.
            if (sGalleryOption.equals("Y", true))
                dialog()
            else {
                if (checkPermission()) {
                    // iDefectNature is passed unchanged to tag the new workmanship defect.
                    addWorkmanshipDefect(iDefectNature)
                } else {
                    requestPermission()
                }

            }
        }

    }


    class DefectAuditInfo {
        @SerializedName("AuditCode")
        public var auditCode: String? = null

        @SerializedName("ReportId")
        public var reportId: String? = null

        @SerializedName("Index")
        public var index: String? = null

        @SerializedName("User")
        public var user: String? = null

        /**
         * Pictures for the audit, each linked to a defect through its defectId.
         */
        @SerializedName("Pics")
        public var pics: MutableList<Pictures>? = null

        @SerializedName("Defects")
        public var defects: MutableList<Defects>? = null

    }

    /**
     * One stored picture of a lot and sample. Every value, flags included, is kept as a string.
     */
    class Pictures {
        @SerializedName("LotNo")
        public var lotNo: String? = null

        @SerializedName("SampleNo")
        public var sampleNo: String? = null

        @SerializedName("LotIndex")
        public var lotIndex: String? = null

        @SerializedName("defectId")
        public var defectId: String? = null

        @SerializedName("Picture")
        public var picture: String? = null

        @SerializedName("SyncStatus")
        public var syncStatus: String? = null

        @SerializedName("Deleted")
        public var deleted: String? = null

    }

    /**
     * One recorded defect with its codes, location and product details. All values are strings,
     * and absent keys stay null.
     */
    class Defects {
        @SerializedName("DefectIndex")
        public var defectIndex: String? = null

        @SerializedName("LotNo")
        public var lotNo: String? = null

        @SerializedName("SampleNo")
        public var sampleNo: String? = null

        @SerializedName("SampleSize")
        public var sampleSize: String? = null

        @SerializedName("DefectCode")
        public var defectCode: String? = null

        @SerializedName("DefectId")
        public var defectId: String? = null

        @SerializedName("DefectType")
        public var defectType: String? = null

        @SerializedName("DefectArea")
        public var defectArea: String? = null

        @SerializedName("DefectNature")
        public var defectNature: String? = null

        @SerializedName("Remarks")
        public var remarks: String? = null

        @SerializedName("FileName")
        public var fileName: String? = null

        @SerializedName("Code")
        public var code: String? = null

        @SerializedName("Type")
        public var type: String? = null

        @SerializedName("Area")
        public var area: String? = null

        @SerializedName("Style")
        public var style: String? = null

        @SerializedName("Color")
        public var color: String? = null

        @SerializedName("SizeName")
        public var sizeName: String? = null

        @SerializedName("Size")
        public var size: String? = null

        @SerializedName("Nature")
        public var nature: String? = null

        @SerializedName("Position")
        public var position: String? = null

        @SerializedName("Repairability")
        public var repairability: String? = null

        @SerializedName("DateTime")
        public var dateTime: String? = null

        @SerializedName("Deleted")
        public var deleted: String? = null

        @SerializedName("SyncStatus")
        public var syncStatus: String? = null

        @SerializedName("Updated")
        public var updated: String? = null

        @SerializedName("ColorCode")
        public var colorCode: String? = null

        /**
         * Pictures nested under this defect, separate from the audit-level Pics list.
         */
        @SerializedName("Pics")
        public var pics: MutableList<Pictures>? = null

    }
}
