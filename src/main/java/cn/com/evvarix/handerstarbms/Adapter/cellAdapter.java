/*
 * Lays out the voltages of up to 32 battery cells two per row, showing each cell's number, its
 * voltage in mV and a balancing or not-balancing label. Callers fill the raw arrays by cell index
 * through setSerialVoltage and setBalance. getItemCount then packs the cells to be shown into the
 * final arrays, and onBindViewHolder reads only those packed arrays. The packing is redone on
 * every getItemCount call, so the rows reflect the raw values as of the most recent count.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class cellAdapter extends RecyclerView.Adapter {
    private List<String> deviceList;
    /**
     * Holds each cell's voltage as text. All 32 slots must hold integer strings before
     * getItemCount runs, since each one is parsed with Integer.valueOf.
     */
    private String[] serialVoltage = new String[32];    // 读的数值
    private int[] serialBalance = new int[32];    // 均衡
    private float[] serialTemperature = new float[32];
    private int maxVoltage, minVoltage, diff;
    /**
     * Packed arrays: entry k is the k-th shown cell, so their indexes stop matching cell numbers
     * once any cell is skipped.
     */
    private String[] finalserialVoltageValue = new String[32];    // 最终显示的数据
    private String[] finalserialVoltageCount = new String[32];    // 最终显示的序号
    private int[] finalserialBalance = new int[32];
    /**
     * Number of packed entries from the latest getItemCount; binding uses it to tell a real
     * right-hand entry from a leftover one.
     */
    private int serialCount;
    private Context mContext = null;
    public cellAdapter(List<String> deviceList, OnRecyclerItemClickListener listener, Context context) {
        mContext = context;
        this.deviceList = new ArrayList<>();
    }
    public void  setBalance(int i, int n)
    {
        serialBalance[i] = n;
    }
    public void setSerialVoltage(int i, String dat)
    {
        serialVoltage[i] = dat;
    }
    public void setSerialTemperature(int i, float dat)
    {
        serialTemperature[i] = dat;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
    private deviceAdapter.OnItemClickListener listener;

    public void setOnItemClickListener(deviceAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.strandlayout, parent, false);
        return new cellAdapter.Myholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Myholder myHolder = (Myholder) holder;

        String mvNumr = "", mvValuer = "";
        String mvNuml = "", mvValuel = "";

        // Row n shows packed entry 2n+1 on the right and 2n on the left. An odd count leaves the
        // last row's right half empty.
        mvNumr = finalserialVoltageCount[position*2+1];
        mvValuer = finalserialVoltageValue[position*2+1];
        String balanceMsg ;
        // A balance flag of 0 shows the Unbalance string; any other value shows Balancing.
        if ( finalserialBalance[position*2+1] == 0)
            balanceMsg = mContext.getString(R.string.Unbalance);
        else
            balanceMsg = mContext.getString(R.string.Balancing);
        myHolder.voltageRight.setText(balanceMsg);
        myHolder.textviewStatusRight.setText(mvValuer);
        myHolder.valueRight.setText(mvNumr);
        // The right entry is filled first and then blanked if it lies past serialCount, since the
        // packed arrays may still hold data from an earlier, longer packing.
        if (position * 2 + 1 >= serialCount) {
            myHolder.voltageRight.setText("");
            myHolder.textviewStatusRight.setText("");
            myHolder.valueRight.setText("");
        }

        mvNuml = finalserialVoltageCount[position*2];
        mvValuel = finalserialVoltageValue[position*2];

        if ( finalserialBalance[position*2] == 0)
            balanceMsg = mContext.getString(R.string.Unbalance);
        else
            balanceMsg = mContext.getString(R.string.Balancing);
        myHolder.voltageLeft.setText(balanceMsg);
        myHolder.textviewStatusLeft.setText(mvValuel);
        myHolder.valueLeft.setText(mvNuml);

    }

    @Override
    public int getItemCount() {
        // The count and the extremes restart on each call; minVoltage starts at 9999 and
        // maxVoltage at 0, and diff is the gap between them among the shown cells.
        this.serialCount = 0;
        minVoltage = 9999;
        maxVoltage = 0;
        for (int i =0; i < 32; i++) {
            // 电压值不小于61000的电芯不显示
            if (Integer.valueOf(serialVoltage[i]) < 61000) {
                // Example: if only cell 3 reads 61000 or more, packed entry 2 gets the label " 4"
                // and cell 4's voltage, and serialCount ends at 31, giving 16 rows, the last with
                // only its left half.
                finalserialVoltageCount[serialCount] = " " + String.valueOf(i+1);
                finalserialVoltageValue[serialCount] = serialVoltage[i] + "mV  ";
                finalserialBalance[serialCount] = serialBalance[i];    // 均衡
                int n = Integer.valueOf(serialVoltage[i]);
                if (n > maxVoltage)
                    maxVoltage = n;
                if (n < minVoltage)
                    minVoltage = n;
                serialCount++;
            }
        }
        diff = maxVoltage - minVoltage;
        // 每行显示两节电芯，奇数时最后一行只有一节
        if (serialCount % 2 == 0)
            return serialCount / 2;
        else
            return serialCount / 2 + 1;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft;
        TextView voltageLeft;
        TextView textviewStatusLeft;

        TextView valueRight;
        TextView voltageRight;
        TextView textviewStatusRight;

        public Myholder(@NonNull View itemView) {
            super(itemView);

            voltageLeft = itemView.findViewById(R.id.voltageLeft);
            textviewStatusLeft = itemView.findViewById(R.id.textviewStatusLeft);
            valueLeft = itemView.findViewById(R.id.valueLeft);

            voltageRight = itemView.findViewById(R.id.voltageRight);
            textviewStatusRight  = itemView.findViewById(R.id.textviewStatusRight);
            valueRight = itemView.findViewById(R.id.valueRight);
        }
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }
}
