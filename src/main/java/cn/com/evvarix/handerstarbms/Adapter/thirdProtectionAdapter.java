/*
 * Lays out protection codes three to a row. The caller passes the codes as decimal strings through
 * addDevices, and each row turns three consecutive codes into localized texts. Codes index a table
 * of forty protectInfo strings, so every entry must parse as an integer from 0 to 39.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class thirdProtectionAdapter extends RecyclerView.Adapter {

	private thirdProtectionAdapter.OnItemClickListener listener;

	private Context mContext=null;
	public int curPosition = -1;
	/**
	 * Holds 100 slots addressed by setColValue; any index outside 0 to 99 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] colValue = new String[100];

	private List<String> deviceList = new ArrayList<>();


	public interface OnItemClickListener{
		void onClick(int pos);
	}

	class Myholder extends RecyclerView.ViewHolder{
		TextView valueLeft;
		TextView valueMiddle;
		TextView valueRight;

		public Myholder(View itemView) {
			super(itemView);
			valueLeft = itemView.findViewById(R.id.valueLeft);
			valueMiddle = itemView.findViewById(R.id.valueMiddle);
			valueRight = itemView.findViewById(R.id.valueRight);
		}
	}

	public thirdProtectionAdapter(List<String> deviceList, thirdProtectionAdapter.OnRecyclerItemClickListener postions, Context context) {
		mContext = context;
	}

	public void setColValue(int index, String value){
		this.colValue[index] = value;
	}

	/**
	 * Clears before copying, so repeated calls replace the code list rather than append to it;
	 * getItemCount follows the new length.
	 */
	public void addDevices(List<String> sn){
		if(deviceList != null)deviceList.clear();
		for (String str : sn) {
			this.deviceList.add(str);
		}
	}

	/**
	 * Writes "0" into all 100 slots of colValue and leaves the code list in deviceList as it is.
	 */
	public void clearData(){
		for(int i=0; i<100; i++){
			colValue[i] = "0";
		}
	}

	public void setOnItemClickListener(thirdProtectionAdapter.OnItemClickListener listener){
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thirdprotectionlayout,parent , false);
		return new Myholder(itemView);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		// The table is rebuilt from resources on every bind, so it follows the current locale.
		// Entry i of the array is the text for code i, which makes 0 to 39 the valid codes.
		final String[] protectInfoList = {
				mContext.getString(R.string.protectInfo_0),
				mContext.getString(R.string.protectInfo_1),
				mContext.getString(R.string.protectInfo_2),
				mContext.getString(R.string.protectInfo_3),
				mContext.getString(R.string.protectInfo_4),
				mContext.getString(R.string.protectInfo_5),
				mContext.getString(R.string.protectInfo_6),
				mContext.getString(R.string.protectInfo_7),
				mContext.getString(R.string.protectInfo_8),
				mContext.getString(R.string.protectInfo_9),
				mContext.getString(R.string.protectInfo_10),
				mContext.getString(R.string.protectInfo_11),
				mContext.getString(R.string.protectInfo_12),
				mContext.getString(R.string.protectInfo_13),
				mContext.getString(R.string.protectInfo_14),
				mContext.getString(R.string.protectInfo_15),
				mContext.getString(R.string.protectInfo_16),
				mContext.getString(R.string.protectInfo_17),
				mContext.getString(R.string.protectInfo_18),
				mContext.getString(R.string.protectInfo_19),
				mContext.getString(R.string.protectInfo_20),
				mContext.getString(R.string.protectInfo_21),
				mContext.getString(R.string.protectInfo_22),
				mContext.getString(R.string.protectInfo_23),
				mContext.getString(R.string.protectInfo_24),
				mContext.getString(R.string.protectInfo_25),
				mContext.getString(R.string.protectInfo_26),
				mContext.getString(R.string.protectInfo_27),
				mContext.getString(R.string.protectInfo_28),
				mContext.getString(R.string.protectInfo_29),
				mContext.getString(R.string.protectInfo_30),
				mContext.getString(R.string.protectInfo_31),
				mContext.getString(R.string.protectInfo_32),
				mContext.getString(R.string.protectInfo_33),
				mContext.getString(R.string.protectInfo_34),
				mContext.getString(R.string.protectInfo_35),
				mContext.getString(R.string.protectInfo_36),
				mContext.getString(R.string.protectInfo_37),
				mContext.getString(R.string.protectInfo_38),
				mContext.getString(R.string.protectInfo_39)
		};

		// Example: with deviceList ["3", "0", "12", "7", "1", "2"], row 1 reads entries 3, 4 and 5
		// and shows protectInfo_7, protectInfo_1 and protectInfo_2. A code that is not a decimal
		// integer makes Integer.valueOf throw NumberFormatException, and one outside 0 to 39
		// throws ArrayIndexOutOfBoundsException.
		thirdProtectionAdapter.Myholder myholder = (thirdProtectionAdapter.Myholder)holder;

		// Each row shows three protection codes, stored consecutively in deviceList
		String leftString = protectInfoList[Integer.valueOf(deviceList.get(position*3)).intValue()];
		String middleString = protectInfoList[Integer.valueOf(deviceList.get(position*3+1)).intValue()];
		String rightString = protectInfoList[Integer.valueOf(deviceList.get(position*3+2)).intValue()];

		myholder.valueLeft.setText(leftString);
		myholder.valueMiddle.setText(middleString);
		myholder.valueRight.setText(rightString);
	}

	@Override
	public int getItemCount() {
		// Integer division drops a trailing partial group, which keeps position*3+2 inside the
		// list. For example, seven codes give two rows, and the seventh code is not shown.
		return deviceList.size()/3;
	}

	public interface OnRecyclerItemClickListener{

		void onItemClick(View v, int position);
	}

}
