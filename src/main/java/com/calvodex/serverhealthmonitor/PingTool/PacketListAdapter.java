/*
 * Shows ping results in a RecyclerView, one row per PingResultPacket in the order added.
 * getItemViewType picks the success layout when a packet has no error message and the error layout
 * otherwise. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills its text
 * and stripes the background by position. add appends and announces one inserted item, while
 * clearPacketList empties the list and refreshes everything.
 */
package com.calvodex.serverhealthmonitor.PingTool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.serverhealthmonitor.R;

import java.util.ArrayList;
import java.util.List;

public class PacketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    private static final int TYPE_SUCCESSFUL_PING = 1;
    private static final int TYPE_PING_ERROR_MESSAGE = 2;
    private Context mContext;
    private List<PingResultPacket> packetList = new ArrayList<>();

    public PacketListAdapter(Context context) {
        mContext = context;
        notifyDataSetChanged();
    }

    public void clearPacketList() {
        this.packetList.clear();
        notifyDataSetChanged();
    }

    public void add(PingResultPacket packet) {
        packetList.add(packet);
        // The new item is the last index, and announcing only that insert lets RecyclerView add
        // one row without rebinding the rest.
        notifyItemInserted(packetList.size() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes only from getItemViewType, so it is one of the two constants.
        switch (viewType) {
            case TYPE_SUCCESSFUL_PING:
                View v1 = inflater.inflate(R.layout.listitem_ping_result_success, parent, false);
                viewHolder = new PingSuccessViewHolder(v1);
                break;
            case TYPE_PING_ERROR_MESSAGE:
                View v2 = inflater.inflate(R.layout.listitem_ping_result_error, parent, false);
                viewHolder = new PingErrorViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PingResultPacket packet = packetList.get(position);
        // The holder's type was chosen from this same packet, so each cast below matches the
        // holder's class.
        switch (holder.getItemViewType()) {
            case TYPE_SUCCESSFUL_PING:
                PingSuccessViewHolder vh1 = (PingSuccessViewHolder) holder;
                vh1.tvPacketNumber.setText(packet.getPacketNumber());
                vh1.tvTime.setText(packet.getTime());
                // Even positions get alt1 and odd ones alt2, so packets at 0, 1 and 2 show alt1,
                // alt2, alt1. The colour is set on every bind because recycled holders move
                // between positions.
                if (position % 2 == 0) {
                    vh1.layoutPingSuccess.setBackgroundColor(mContext.getResources().getColor(R.color.color_listview_alt1));
                } else {
                    vh1.layoutPingSuccess.setBackgroundColor(mContext.getResources().getColor(R.color.color_listview_alt2));
                }
                break;
            case TYPE_PING_ERROR_MESSAGE:
                PingErrorViewHolder vh2 = (PingErrorViewHolder) holder;
                vh2.tvErrorMessage.setText(packet.getErrorMessage());
                if (position % 2 == 0) {
                    vh2.layoutPingError.setBackgroundColor(mContext.getResources().getColor(R.color.color_listview_alt1));
                } else {
                    vh2.layoutPingError.setBackgroundColor(mContext.getResources().getColor(R.color.color_listview_alt2));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return packetList.size();
    }

    @Override
    public int getItemViewType(int position) {
        PingResultPacket packet = packetList.get(position);
        int viewType;
        // A null error message is the only test, so a packet carrying both a time and an error is
        // shown as an error.
        if (packet.getErrorMessage() == null) {
            // Successful ping
            viewType = TYPE_SUCCESSFUL_PING;
        } else {
            viewType = TYPE_PING_ERROR_MESSAGE;
        }
        return viewType;
    }

    /**
     * Caches the error row's message text and background layout so binding skips repeated view
     * lookups.
     */
    public class PingErrorViewHolder extends RecyclerView.ViewHolder {
        private TextView tvErrorMessage;
        private LinearLayout layoutPingError;

        public PingErrorViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.tvErrorMessage = itemLayoutView.findViewById(R.id.tv_ping_error_message);
            this.layoutPingError = itemLayoutView.findViewById(R.id.layout_ping_result_error);
        }
    }

    /**
     * Caches the success row's packet number, time and background layout for binding.
     */
    public class PingSuccessViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPacketNumber, tvTime;
        private LinearLayout layoutPingSuccess;

        public PingSuccessViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.tvPacketNumber = itemLayoutView.findViewById(R.id.tv_packet_number);
            this.tvTime = itemLayoutView.findViewById(R.id.tv_packet_time);
            this.layoutPingSuccess = itemLayoutView.findViewById(R.id.layout_ping_result);
        }
    }
}
