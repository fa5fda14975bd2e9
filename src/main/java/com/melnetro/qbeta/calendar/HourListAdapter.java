/*
 * Shows each string in hourList as one row_hour row, with the string as the text of tv_hour. The
 * adapter keeps the list it is given rather than a copy, so getItemCount always reports that
 * list's current size.
 */
package com.melnetro.qbeta.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnetro.qbeta.R;

import java.util.ArrayList;

public class HourListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> hourList;

    public HourListAdapter(Context context,  ArrayList<String> hourList){
        this.context = context;
        this.hourList = hourList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_hour, parent, false);
        return new HourListAdapter.DateViewHolder(view);
    }

    /**
     * Binding depends only on the position's string, and the holder keeps no other state, so a
     * recycled row needs no reset.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HourListAdapter.DateViewHolder dateViewHolder = (HourListAdapter.DateViewHolder) holder;
        dateViewHolder.setHours(hourList.get(position));
    }

    @Override
    public int getItemCount() {
        return hourList.size();
    }

    /**
     * Finds tv_hour once when the row is created, so each bind only sets text.
     */
    public class DateViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_hour;

        public DateViewHolder(View itemView) {
            super(itemView);
            tv_hour = itemView.findViewById(R.id.tv_hour);
        }

        public void setHours(String item) {
            tv_hour.setText(item);
        }
    }
}
