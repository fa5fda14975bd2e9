/*
 * Shows a list of EventModelVSN rows in a RecyclerView. Each row carries brand totals (on time,
 * delayed, pending), a logo and a nested list of vendor rows built from JSON text.
 * onBindViewHolder hands each row to EventViewHolder.bind, which parses the row's vendor JSON into
 * Information objects and gives them to a fresh EventDetailListAdapter. It also fills the text
 * views and loads the logo through Glide. At most one row is expanded at a time: the adapter-wide
 * selectedItem holds its position, bind reads it to set each row's expanded state, and onClick
 * updates it. The RecyclerView passed to the constructor must be the one showing this adapter,
 * because onClick looks up the previously expanded row in it.
 */
package com.melnetro.qbeta.calendar;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melnetro.qbeta.Common;
import com.melnetro.qbeta.R;
import com.melnetro.qbeta.RoundedCornersTransformation;
import com.melnetro.qbeta.app.ExpandableLayout;
import com.melnetro.qbeta.app.Information;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class EventListAdapterVSN extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Value of selectedItem while no row is expanded.
     */
    private static final int UNSELECTED = -1;

    private Context context;
    private String strViewFlag = "";
    private ArrayList<EventModelVSN> eventModelList;
    /**
     * Shared by all rows and replaced on every bind, so it refers to the nested adapter of
     * whichever row was bound last.
     */
    EventDetailListAdapter eventDetailListAdapter;
    /**
     * Adapter position of the one expanded row, or UNSELECTED; bind reads it and only onClick
     * changes it.
     */
    private int selectedItem = UNSELECTED;

    /**
     * Used by onClick to reach the holder of the previously expanded row, which may be a different
     * holder from the one tapped.
     */
    private RecyclerView recyclerView;



    public EventListAdapterVSN(Context context,
                               ArrayList<EventModelVSN> eventModelList,
                               String strViewFlag,
                               RecyclerView recyclerView)
    {
        this.context = context;
        this.strViewFlag = strViewFlag;
        this.eventModelList = eventModelList;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.vsn_dashboard_item, parent, false);
        return new EventListAdapterVSN.EventViewHolder(view);
    }

    /**
     * setEvent runs before bind, but bind reads its row through getAdapterPosition rather than
     * through the position argument or the model passed here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventModelVSN eventModel = eventModelList.get(position);
        EventViewHolder eventViewHolder = (EventViewHolder) holder;
        eventViewHolder.setEvent(eventModel);
        eventViewHolder.bind();
    }

    @Override
    public int getItemCount() {
        return eventModelList.size();
    }

    /**
     * Row holder that acts as its own click, long-click and expansion listener; all three are
     * registered in the constructor on the views it finds there.
     */
    class EventViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,View.OnLongClickListener {


        private RelativeLayout rlRoot;
        private ExpandableLayout expandableLayout;
        RecyclerView rvVendors;
        ImageView ivBrand;
        TextView tvOnTime,tvDelayed,tvPending,tvBrand;

        public EventViewHolder(View itemView) {

            super(itemView);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            // The overshoot interpolator makes the expand and collapse animation run slightly past
            // its end and then settle back.
            expandableLayout.setInterpolator(new OvershootInterpolator());
            expandableLayout.setOnExpansionUpdateListener(this);
            rvVendors = itemView.findViewById(R.id.rvVendors);
            ivBrand = itemView.findViewById(R.id.ivBrand);
            tvOnTime = itemView.findViewById(R.id.tvOnTime);
            tvDelayed = itemView.findViewById(R.id.tvDelayed);
            tvPending = itemView.findViewById(R.id.tvPending);
            tvBrand = itemView.findViewById(R.id.tvBrand);
            rlRoot = itemView.findViewById(R.id.rlRoot);
            // Both listeners sit on rlRoot, so only touches on that view reach onClick and
            // onLongClick.
            rlRoot.setOnClickListener(this);
            rlRoot.setOnLongClickListener(this);
        }



        void bind() {


            // Read once and reused for every model lookup below, so the list must still hold this
            // position when bind runs.
            final int adapterPos = getAdapterPosition();


            String Vendors = eventModelList.get(adapterPos).getVendors();
            ArrayList<Information> brandList = new ArrayList<>();
            try {
                // Vendors must be JSON array text whose objects each have all eight keys read
                // below; getString throws when a key is missing. If that happens part way through,
                // the catch keeps the rows already added, so the nested list shows only the
                // vendors before the bad entry. Text that isn't a JSON array leaves the list
                // empty.
                JSONArray resArray = new JSONArray(Vendors);
                if (resArray.length() > 0) {
                    for (int a = 0; a < resArray.length(); a++) {

                        String index = resArray.getJSONObject(a).getString("index");
                        String otp = resArray.getJSONObject(a).getString("otp");
                        String pos = resArray.getJSONObject(a).getString("pos");
                        String onTime = resArray.getJSONObject(a).getString("onTime");
                        String delayed = resArray.getJSONObject(a).getString("delayed");
                        String pending = resArray.getJSONObject(a).getString("pending");
                        String vendor = resArray.getJSONObject(a).getString("vendor");
                        String id = resArray.getJSONObject(a).getString("id");

                        Information information = new Information();

                        information.setIndex(index);
                        information.setOtp(otp);
                        information.setPos(pos);
                        // id is the only value converted, through Common.Companion.getInt; the
                        // other seven are stored as strings.
                        information.setId(Common.Companion.getInt(id));
                        information.setOnTime(onTime);
                        information.setDelayed(delayed);
                        information.setPending(pending);
                        information.setVendor(vendor);
                        brandList.add(information);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            rvVendors.setLayoutManager(new LinearLayoutManager(context));
            rvVendors.setNestedScrollingEnabled(false);
            // A new nested adapter is built on every bind, so a recycled row never keeps the
            // previous row's vendors. It also receives this row's brand id, year and date.
            eventDetailListAdapter = new EventDetailListAdapter(context, brandList, eventModelList.get(adapterPos).getBrandId(), eventModelList.get(adapterPos).getYear(), eventModelList.get(adapterPos).getDate());
            rvVendors.setAdapter(eventDetailListAdapter);
            // The expanded state comes only from selectedItem. A recycled holder that was expanded
            // for another row is therefore collapsed here unless its new position is the selected
            // one.
            boolean isSelected = getAdapterPosition() == selectedItem;
            rlRoot.setSelected(isSelected);
            expandableLayout.setExpanded(isSelected, false);


            tvOnTime.setText(eventModelList.get(adapterPos).getOnTime());
            tvDelayed.setText(eventModelList.get(adapterPos).getDelayed());
            tvPending.setText(eventModelList.get(adapterPos).getPending());
            tvBrand.setText("Brand: "+eventModelList.get(adapterPos).getBrandName());




            // eventDetailListAdapter was just built from brandList. It is refreshed only when
            // there are vendor rows.
            if(brandList.size() > 0){
                eventDetailListAdapter.notifyDataSetChanged();
            }


            // Converts dp to pixels for the screen's density, and the int cast truncates the
            // result. At density 2.0, 70 dp gives 140 px, 3 dp gives 6 px and 1 dp gives 2 px.
            int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
            int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

            // The logo loads asynchronously into ivBrand, with the rounded-corners transform given
            // the pixel sizes computed above as radius, margin and border.
            Glide.with(context).load(eventModelList.get(adapterPos).getLogo_jpg())
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(context, radius, margin, "#20232e", border)))
                    .into(ivBrand);



        }

        @Override
        public void onClick(View v) {

            // Looked up before selectedItem changes, so this is the holder of the row expanded
            // before the tap, which may be this same row. It is null when no attached holder has
            // that position.
            EventViewHolder holder =
                    (EventViewHolder)
                            recyclerView.findViewHolderForAdapterPosition(selectedItem);
            switch (v.getId()) {
                case R.id.rlRoot: {
                    int adapterPos = getAdapterPosition();
                    // Example: row 2 is expanded and row 5 is tapped. holder is row 2's, row 5
                    // expands, selectedItem becomes 5, and the block below collapses row 2. If row
                    // 5 is tapped again, holder is row 5's own holder, selectedItem becomes
                    // UNSELECTED, and the block below collapses row 5.
                    if (adapterPos == selectedItem) {
                        selectedItem = UNSELECTED;
                    } else {
                        rlRoot.setSelected(true);
                        expandableLayout.expand();
                        selectedItem = adapterPos;
                    }
                    // Runs in both branches; when the tapped row was already selected, this
                    // collapses the tapped row itself. A previous row that is off screen isn't
                    // touched here, but its next bind collapses it because its position no longer
                    // equals selectedItem.
                    if (holder != null) {
                        holder.rlRoot.setSelected(false);
                        holder.expandableLayout.collapse();
                    }
                    break;
                }

            }
        }



        public void setEvent(EventModelVSN eventModel) {

            if (strViewFlag.equals("month")) {

            }

        }



        @Override
        public void onExpansionUpdate(float expansionFraction, int state) {

        }

        /**
         * Returning false leaves the long press unconsumed, so Android also performs the click
         * when the finger lifts, and a long press toggles the row just as a tap does.
         */
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

}
