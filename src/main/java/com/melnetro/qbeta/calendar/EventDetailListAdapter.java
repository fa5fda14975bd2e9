/*
 * Shows one row per vendor from a list of Information records, with the vendor name and three
 * counts for on time, delayed and pending. Tapping a count opens VSNPosListActivity for that
 * status. The brand, year and month given to the adapter go along as extras, together with the
 * row's vendor id and name. A count of zero shows a toast instead of opening the screen.
 */
package com.melnetro.qbeta.calendar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnetro.qbeta.R;
import com.melnetro.qbeta.app.Information;
import com.melnetro.qbeta.vsn.VSNPosListActivity;

import java.util.ArrayList;

public class EventDetailListAdapter extends RecyclerView.Adapter<EventDetailListAdapter.ViewHolder> {

    /**
     * Backing list. Each holder keeps the same reference, so a click reads the record at the
     * holder's current adapter position.
     */
    ArrayList<Information> data;
    private LayoutInflater mInflater;
    Context context;
    /**
     * These three filter values are passed unchanged as the Brand, Year and Month extras by every
     * count click.
     */
    String brandId = "";
    String sYear = "";
    String month = "";

    public EventDetailListAdapter(Context ctx, ArrayList<Information> data, String brandId, String sYear, String month) {
        this.mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.data = data;
        this.brandId = brandId;
        this.month = month;
        this.sYear = sYear;
    }

    @NonNull
    @Override
    public EventDetailListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder looks up tvVendor, tvGreen, tvRed and tvYellow by id, so rv_vendors_list must
        // contain those TextViews.
        View view = mInflater.inflate(R.layout.rv_vendors_list, parent, false);
        EventDetailListAdapter.ViewHolder viewHolder = new EventDetailListAdapter.ViewHolder(view, context, data);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull EventDetailListAdapter.ViewHolder holder,  int position) {
        // Counts are shown as strings straight from the record. The click handlers later parse
        // these same strings, so each must hold an integer.
        holder.tvVendor.setText(data.get(position).getVendor());
        holder.tvGreen.setText(data.get(position).getOnTime());
        holder.tvRed.setText(data.get(position).getDelayed());
        holder.tvYellow.setText(data.get(position).getPending());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * This is an inner (non-static) class so its click lambdas can read the adapter's brandId,
     * sYear and month fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ArrayList<Information> data;
        public TextView tvVendor, tvGreen, tvRed, tvYellow;
        Context context;

        public ViewHolder(@NonNull View view, Context ctx, ArrayList<Information> data) {
            super(view);

            context = ctx;
            tvVendor = (TextView) view.findViewById(R.id.tvVendor);
            tvGreen = (TextView) view.findViewById(R.id.tvGreen);
            tvRed = (TextView) view.findViewById(R.id.tvRed);
            tvYellow = (TextView) view.findViewById(R.id.tvYellow);
            this.data = data;
            view.setOnClickListener(this);

            tvGreen.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because a
                // recycled holder shows different rows over its life.
                int pos = getAdapterPosition();

                // For example, getOnTime() of "0" parses to 0, so the toast shows and nothing
                // opens, while "3" opens the on-time list. Integer.valueOf throws
                // NumberFormatException on a non-numeric string.
                if (Integer.valueOf(data.get(pos).getOnTime()) == 0) {
                    Toast.makeText(context, context.getString(R.string.noPoDetailsExist), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(ctx, VSNPosListActivity.class);
                i.putExtra("Status", "OnTime");
                i.putExtra("Brand", brandId);
                i.putExtra("Month", month);
                i.putExtra("Year", sYear);
                // The vendor id is sent as a string via toString, and the display name travels
                // with it.
                i.putExtra("Vendor", data.get(pos).getId().toString());
                i.putExtra("VendorName", data.get(pos).getVendor());
                ctx.startActivity(i);
            });

            // This follows the same flow as the on-time handler, using the delayed count and the
            // "Delayed" status.
            tvRed.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (Integer.valueOf(data.get(pos).getDelayed()) == 0) {
                    Toast.makeText(context, context.getString(R.string.noPoDetailsExist), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(ctx, VSNPosListActivity.class);
                i.putExtra("Status", "Delayed");
                i.putExtra("Brand", brandId);
                i.putExtra("Month", month);
                i.putExtra("Year", sYear);
                i.putExtra("Vendor", data.get(pos).getId().toString());
                i.putExtra("VendorName", data.get(pos).getVendor());
                ctx.startActivity(i);
            });

            // This follows the same flow again, using the pending count and the "Pending" status.
            tvYellow.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (Integer.valueOf(data.get(pos).getPending()) == 0) {
                    Toast.makeText(context, context.getString(R.string.noPoDetailsExist), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(ctx, VSNPosListActivity.class);
                i.putExtra("Status", "Pending");
                i.putExtra("Brand", brandId);
                i.putExtra("Month", month);
                i.putExtra("Year", sYear);
                i.putExtra("Vendor", data.get(pos).getId().toString());
                i.putExtra("VendorName", data.get(pos).getVendor());
                ctx.startActivity(i);
            });
        }

        @Override
        public void onClick(View view) {

        }
    }

}
