/*
 * Shows the names of scanned BLE devices from the FastBle library as a list, one row per device,
 * and reports a tap on a row to a registered listener as that row's position. The adapter holds a
 * reference to the caller's list, not its own copy, and addDevices swaps that reference and
 * redraws every row.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter {
    private List<BleDevice> BleDevicesList;
    public int curPosition = -1;
    public interface OnItemClickListener{
        void onClick(int position);
    }
    private OnItemClickListener listener;

    /**
     * Stores the given list as is; getItemCount calls size() on it, so it must not be null.
     */
    public DevicesAdapter(List<BleDevice> bleDevicesList) {
        BleDevicesList = bleDevicesList;
    }
    /**
     * Replaces the whole list rather than appending to it, then asks RecyclerView to rebind all
     * rows.
     */
    public void addDevices(List<BleDevice> bleDevicesList) {
        this.BleDevicesList = bleDevicesList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devicelistlayout_connect, parent, false);
        return new Myholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        Myholder mholder = (Myholder) holder;
        mholder.subjectTitle.setText(BleDevicesList.get(position).getName());

        // The listener is read at click time, so a listener set after binding still receives taps;
        // the position passed is the one captured when the row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    if (listener != null) {
                        listener.onClick(position);
                    }
                }

        });
    }

    @Override

    public int getItemCount() {
            return BleDevicesList.size();
    }

    class Myholder extends RecyclerView.ViewHolder {

        TextView tv_battery;
        TextView subjectTitle;

        public Myholder(@NonNull View itemView) {
            super(itemView);
            subjectTitle = itemView.findViewById(R.id.textViewTitleLeft);
        }
    }
}
