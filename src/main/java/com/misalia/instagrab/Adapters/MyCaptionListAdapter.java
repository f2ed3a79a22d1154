/*
 * Shows a list of captions, each marked when its isSelected flag is set, and reports taps as
 * events instead of handling them here. A tap posts a CaptionEvent with the row's current adapter
 * position on the default EventBus, so a subscriber elsewhere decides what selection means. It
 * then updates the flags and refreshes the list.
 */
package com.misalia.instagrab.Adapters;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Models.CaptionDetail;
import com.misalia.instagrab.Models.CaptionEvent;
import com.misalia.instagrab.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MyCaptionListAdapter extends
        RecyclerView.Adapter<MyCaptionListAdapter.MyViewHolder> {

    private ArrayList<CaptionDetail> detailArrayList;
    private Context mContext;

    public MyCaptionListAdapter(ArrayList<CaptionDetail> detailArrayList, Activity mContext) {
        this.detailArrayList = detailArrayList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.caption_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(com.misalia.instagrab.Adapters.MyCaptionListAdapter.MyViewHolder holder, int position) {
        CaptionDetail detail = detailArrayList.get(position);
        holder.caption_tv.setText(detail.caption);
        // Visibility is set in both branches because holders are recycled, and a leftover check
        // mark from an earlier row would otherwise remain.
        if (detail.isSelected) {
            holder.selected_iv.setVisibility(View.VISIBLE);
        } else {
            holder.selected_iv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return detailArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView caption_tv;
        public ImageView selected_iv;

        public MyViewHolder(View view) {
            super(view);
            caption_tv = view.findViewById(R.id.caption_tv);
            // Makes the caption text scroll within its own view, so long captions stay readable
            // inside a fixed-size row.
            caption_tv.setMovementMethod(new ScrollingMovementMethod());
            selected_iv = view.findViewById(R.id.selected_iv);
            caption_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it matches the row's current place in
                    // detailArrayList.
                    EventBus.getDefault().post(new CaptionEvent(getAdapterPosition()));
                }
            });
        }
    }
}
