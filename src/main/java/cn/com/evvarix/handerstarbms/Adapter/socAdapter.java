/*
 * Shows one row per name passed to addDevices, pairing the name at each position with the value at
 * the same index of colValue. Values are set slot by slot through setColValue, or reset together
 * by clearData, independently of the name list. The caller must therefore keep names and values
 * lined up by index.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class socAdapter extends RecyclerView.Adapter {

	private socAdapter.OnItemClickListener listener;

	private Context mContext=null;
	public int curPosition = -1;
	/**
	 * Indexed by row position, so only the first 100 rows can have a value; setColValue, and
	 * binding a row past 99, throw ArrayIndexOutOfBoundsException.
	 */
	public String[] colValue = new String[100];


	private List<String> deviceList = new ArrayList<>();


	public interface OnItemClickListener{
		void onClick(int pos);
	}

	class Myholder extends RecyclerView.ViewHolder{
		TextView valueLeft;
		TextView unitLeft;
		ImageView iconLeft;

		TextView valueRight;
		TextView unitRight;
		ImageView iconRight;

		public Myholder(View itemView) {
			super(itemView);
			valueLeft = itemView.findViewById(R.id.valueLeft);
			unitLeft = itemView.findViewById(R.id.valueMiddle);
			iconLeft = itemView.findViewById(R.id.imageViewIconLeft);
		}
	}

	public socAdapter(List<String> deviceList, socAdapter.OnRecyclerItemClickListener postions, Context context) {
		mContext = context;
	}

	public void setColValue(int index, String value){
		this.colValue[index] = value;
	}

	/**
	 * Replaces the names in order; nothing here notifies the RecyclerView, so the caller must
	 * refresh it for the new rows to appear.
	 */
	public void addDevices(List<String> sn){
		if(deviceList != null)deviceList.clear();
		for (String str : sn) {
			this.deviceList.add(str);
		}
	}

	/**
	 * Resets each of the 100 slots to "0", so rows whose values have not been set yet show 0.
	 */
	public void clearData(){
		for(int i=0; i<100; i++){
			colValue[i] = "0";
		}
	}

	public void setOnItemClickListener(socAdapter.OnItemClickListener listener){
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.soclayout,parent , false);
		return new Myholder(itemView);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		socAdapter.Myholder myholder = (socAdapter.Myholder)holder;
		// Example: after addDevices(["A", "B"]) and setColValue(1, "3.2"), row 1 shows "B" beside
		// "3.2".
		String name = deviceList.get(position);
		String value = colValue[position];
		myholder.iconLeft.setVisibility(View.INVISIBLE);
		myholder.valueLeft.setText(name);
		myholder.unitLeft.setText(value);

	}

	@Override
	public int getItemCount() {
		return deviceList.size();
	}

	public interface OnRecyclerItemClickListener{

		void onItemClick(View v, int position);
	}

}
