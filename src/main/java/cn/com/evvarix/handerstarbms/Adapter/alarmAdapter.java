/*
 * Shows a list of alarm items, each row pairing an item name with a status value and a green or
 * red icon. Names come in through addDevices, and values come through setColValue or clearData,
 * which share the 100-slot colValue array. The name count decides the layout: with fewer than 19
 * names, values are read from slot 22 onward; otherwise name i uses slot i, and brief mode shrinks
 * the list.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class alarmAdapter extends RecyclerView.Adapter {
    private List<String> deviceList;
    public int curPosition = -1;
    /**
     * Indexed by item number. Each slot a row reads must hold a string before that row is bound,
     * because the status check calls equals on it.
     */
    public String [] colValue = new String [100];
    private Context mContext = null;
    public Boolean isBriefMode = false;

    public alarmAdapter(List<String> deviceList, OnRecyclerItemClickListener listener, Context context) {
        mContext = context;
        this.deviceList = new ArrayList<>();
    }
    public void setColValue(int i, String s) {
        colValue[i] = s;
    }

    /**
     * Clears the held list and copies the given names into it, so later edits to the caller's list
     * do not reach the adapter; no change notification is sent here.
     */
    public void addDevices(List<String> deviceLis) {
        if (this.deviceList != null)
            this.deviceList.clear();
        for (String inf :
                deviceLis) {
            this.deviceList.add(inf);
        }
    }
    /**
     * Sets all 100 slots to "0", which binding treats as no alarm and draws green.
     */
    public void clearData () {
        for (int i = 0; i < 100; i++) {
            colValue[i] = "0";
        }
    }
    public void setBriefmode (Boolean b) {
        isBriefMode = b;
    }
    public void setOnItemClickListener(alarmAdapter.OnItemClickListener listener) {
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarmlayout, parent, false);
        return new Myholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Myholder myHolder = (Myholder) holder;

        String s;
        String value;
        int i = position;

        // Example: with 12 names, row 3 shows name 3 beside colValue[25].
        if (deviceList.size() < 19) {
            s = deviceList.get(i);
            value = colValue[i + 22];
        } else {
            // In brief mode, rows 0 to 5 map to items 0, 1, 3, 11, 12 and 21; rows 0 and 1 keep
            // their own index.
            if (isBriefMode) {
                // 精简模式下只显示部分项目
                if (i == 2) i = 3;
                else if (i == 3) i = 11;
                else if (i == 4) i = 12;
                else if (i == 5) i = 21;
            }

            s = deviceList.get(i);
            value = colValue[i];
        }

        // A value of "0" means no alarm and any other text turns the icon red; rows at position 35
        // or above are always green, whatever their value.
        if (position < 35) {
            if (value.equals("0")) {
                myHolder.iconLeft.setImageResource(R.drawable.green);
            } else {
                myHolder.iconLeft.setImageResource(R.drawable.red);
            }
        } else {
            myHolder.iconLeft.setImageResource(R.drawable.green);
        }
        myHolder.valueLeft.setText(s);
        myHolder.unitLeft.setText(value);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });

    }

    public interface OnItemClickListener{
        void onClick(int position);
    }
    private alarmAdapter.OnItemClickListener listener;

    @Override
    public int getItemCount() {
        // Brief mode gives a fixed count: 11 rows for a short name list and 6 for a long one,
        // matching the six items mapped in onBindViewHolder.
        if (deviceList.size() < 19) {
            if(isBriefMode == true)
                return 11;
            else
                return deviceList.size();
        }
        else {
            if(isBriefMode == true)
                return 6;
            else
                return deviceList.size();
        }
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft,unitLeft;
        ImageView iconLeft;
        TextView valueRight, unitRight;
        ImageView iconRight;

        public Myholder(@NonNull View itemView) {
            super(itemView);
            valueLeft = itemView.findViewById(R.id.valueLeft);
            unitLeft = itemView.findViewById(R.id.valueMiddle);
            iconLeft = itemView.findViewById(R.id.imageViewIconLeft);

        }
    }
}
