/*
 * Fills a RecyclerView with a fixed list of nine setting rows, choosing each row's label and
 * controls purely from its position in onBindViewHolder. Two rows carry switches whose state is
 * read from and written back to PrefUtils as the strings "YES" or "NO", under the keys "isLogOn"
 * and "isSoundOn". One row displays the "TimeInterval" value stored there. A tap on any row is
 * handed, as its position, to the listener given through setOnItemClickListener, so the screen
 * decides what each position opens.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class settingAdapter extends RecyclerView.Adapter {
    /**
     * Null until setOnItemClickListener is called; row taps are ignored while it stays null.
     */
    private settingAdapter.OnItemClickListener listener;
    private Context mContext;
    public int curPosition = -1;
    private List<String> deviceList;


    public interface OnItemClickListener{
        void onClick(int pos);
    }

    /**
     * Holds the views of one settinglayout row, looked up once per inflated row so that binding
     * does not search the view tree again.
     */
    class Myholder extends RecyclerView.ViewHolder{
        TextView subjectTitle;
        TextView valueLeft;
        Switch switchRiht;
        ImageView arrawImage;
        TextView detailTextview;

        public Myholder(View itemView) {
            super(itemView);
            valueLeft = (TextView)itemView.findViewById(R.id.textViewTitleLeft);
            switchRiht = (Switch)itemView.findViewById(R.id.switchRight);
            arrawImage = (ImageView)itemView.findViewById(R.id.imageViewArrow);
            detailTextview = (TextView)itemView.findViewById(R.id.textViewDetail);
        }
    }

    public settingAdapter(List<String> deviceList,OnRecyclerItemClickListener postions,Context context) {
        mContext = context;
        this.deviceList = new ArrayList<String>();
    }

    /**
     * Clears first and then copies the given strings in order; passing null makes the for-each
     * loop throw NullPointerException.
     */
    public void addDevices(List<String> sn){
        if(deviceList != null)deviceList.clear();

        for (String str : sn) {
            this.deviceList.add(str);
        }

    }

    public void setOnItemClickListener(settingAdapter.OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settinglayout, parent , false);

        return new Myholder(itemView);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only Myholder instances.
        Myholder myholder = (Myholder)holder;
        // A recycled holder may still show another row's detail.
        myholder.detailTextview.setText("");

        // Every row case sets the visibility of both the switch and the arrow itself, because a
        // holder recycled from another row keeps whatever that row left on it. Rows 0, 3 and 5
        // show an arrow, rows 1 and 4 a switch, and rows 2 and 6 to 8 neither.
        switch (position) {
            case 0:
                myholder.valueLeft.setText(mContext.getString(R.string.LanguageSetting));
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.detailTextview.setText("");
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                myholder.valueLeft.setText(mContext.getString(R.string.Logonoff));
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                myholder.switchRiht.setOnCheckedChangeListener(null);
                // Any stored value other than exactly "YES", including the "NO" default used when
                // the key is missing, shows the switch off.
                if(PrefUtils.getString("isLogOn", "NO", mContext).equals("YES")){
                    myholder.switchRiht.setChecked(true);
                }else{
                    myholder.switchRiht.setChecked(false);
                }

                // The listener is attached after setChecked, so restoring the stored state above
                // does not trigger this new listener; a recycled holder's old one is removed first.
                myholder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Each toggle writes the new state at once, so the stored value and the
                        // switch agree without any separate save step.
                        if (b){
                            PrefUtils.putString("isLogOn", "YES", mContext);
                        }else{
                            PrefUtils.putString("isLogOn", "NO", mContext);
                        }

                    }
                });
                myholder.detailTextview.setText("");
                myholder.switchRiht.setVisibility(View.VISIBLE);
                break;
            case 2:
                myholder.valueLeft.setText(mContext.getString(R.string.LogInterval));
                // When no interval has been stored the default of 5 is used, so the row reads "5
                // s".
                Integer timeInterval = PrefUtils.getInt("TimeInterval",5,mContext);
                myholder.detailTextview.setText(timeInterval + " s");
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                break;
            case 3:
                myholder.valueLeft.setText(mContext.getString(R.string.ViewLog));
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                myholder.valueLeft.setText(mContext.getString(R.string.Alarm_onoff));
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                // Same order as the logging row: the old listener is detached before the stored
                // "isSoundOn" state is restored.
                myholder.switchRiht.setOnCheckedChangeListener(null);
                if(PrefUtils.getString("isSoundOn", "NO", mContext).equals("YES")){
                    myholder.switchRiht.setChecked(true);
                }else{
                    myholder.switchRiht.setChecked(false);
                }

                myholder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b){
                            PrefUtils.putString("isSoundOn", "YES", mContext);
                        }else{
                            PrefUtils.putString("isSoundOn", "NO", mContext);
                        }

                    }
                });
                myholder.switchRiht.setVisibility(View.VISIBLE);
                break;
            case 5:
                myholder.valueLeft.setText(mContext.getString(R.string.resetDevice));
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            case 6:
                // The version number is fixed text appended to the localized label; it is not read
                // from the app package.
                myholder.valueLeft.setText(mContext.getString(R.string.version) + " 1.0.0");
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                break;
            case 7:
                // This setText overload takes the resource id and resolves the string itself, so
                // no getString call is needed here.
                myholder.valueLeft.setText(R.string.logging);
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                break;
            case 8:
                myholder.valueLeft.setText(R.string.updateFirmware);
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }

        // The handler captures the position at bind time; since the rows are fixed, a position
        // always names the same setting when the tap arrives later.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener!=null){
                    listener.onClick(position);
                }
            }
        });

    }

    // Fixed number of setting rows
    @Override
    public int getItemCount() {
        return 9;
    }

    public interface OnRecyclerItemClickListener{

        void onItemClick(View v, int position);
    }


}
