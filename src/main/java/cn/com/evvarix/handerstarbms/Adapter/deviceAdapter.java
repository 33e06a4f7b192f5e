/*
 * Lists Bluetooth devices of the app's own BleDevice type by device name, one per row, and passes
 * a tapped row's position to a registered listener. The adapter keeps its own list: the
 * constructor starts it empty, and addDevices replaces its contents with a copy of the given
 * devices.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Bluetooth.BleDevice;
import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class deviceAdapter extends RecyclerView.Adapter {
    private ArrayList<BleDevice> deviceList;
    public int curPosition = -1;
    public interface OnItemClickListener{
        void onClick(int position);
    }
    private deviceAdapter.OnItemClickListener listener;

    public deviceAdapter(List<BleDevice> deviceList, OnRecyclerItemClickListener listener, Context context) {
        this.deviceList = new ArrayList<>();
    }
    /**
     * Clears the list, then copies the devices in one by one, so later edits to the caller's list
     * do not reach the adapter; it sends no change notification.
     */
    public void addDevices(List<BleDevice> deviceLis) {
        if (this.deviceList != null)
            this.deviceList.clear();
        for (BleDevice inf :
        deviceLis) {
            this.deviceList.add(inf);
        }
    }

    public void setOnItemClickListener(deviceAdapter.OnItemClickListener listener) {
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devicelistlayout, parent, false);
        return new deviceAdapter.Myholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        deviceAdapter.Myholder mholder = (deviceAdapter.Myholder) holder;
        String dvName;
        dvName = deviceList.get(position).getDeviceName();

        mholder.subjectTitle.setText(dvName);
        // The position is captured when the row is bound and the listener is read when the row is
        // tapped, so the reported position is the row's index at bind time.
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
        return deviceList.size();
    }



    /**
     * Keeps the title view of the inflated row, so binding only has to set its text.
     */
    class Myholder extends RecyclerView.ViewHolder {

        TextView subjectTitle;

        public Myholder(@NonNull View itemView) {
            super(itemView);
            subjectTitle = itemView.findViewById(R.id.textViewTitleLeft);
        }
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }
}
