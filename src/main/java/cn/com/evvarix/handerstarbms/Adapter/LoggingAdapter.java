/*
 * Lists log entries, filling three text fields of each row with an entry's name, content and
 * serial number. The list given to the constructor or to setDataList is held by reference, and
 * setDataList redraws all rows.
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

import java.util.List;

public class LoggingAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<Logging> dataList;


    public LoggingAdapter(List<Logging> dataList, Context context) {
        this.mContext = context;
        this.dataList = dataList;
    }

    /**
     * Swaps in a new list by reference and rebinds every row.
     */
    public void setDataList(List<Logging> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_logging, parent, false);
        return new Myholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
       // Marks the holder as not recyclable, so RecyclerView will not reuse it for other positions
       // and rows get freshly inflated holders instead.
       holder.setIsRecyclable(false);
       Myholder mholder = (Myholder) holder;

        mholder.tv_event_name.setText(dataList.get(position).getName());
        mholder.tv_content.setText(dataList.get(position).getContent());
        mholder.tv_serial_number.setText(dataList.get(position).getSerialNumber());
}

    @Override
    public int getItemCount() {
        return dataList.size();

    }

    /**
     * Holds the three text views of one row, looked up once when the row is inflated so that
     * binding does not search the layout again.
     */
    class Myholder extends RecyclerView.ViewHolder {
        TextView tv_serial_number;
        TextView tv_event_name;
        TextView tv_content;

        public Myholder(@NonNull View itemView) {
            super(itemView);
            tv_serial_number = itemView.findViewById(R.id.tv_serial_number);
            tv_event_name = itemView.findViewById(R.id.tv_event_name);
            tv_content = itemView.findViewById(R.id.tv_content);
        }
    }
}
