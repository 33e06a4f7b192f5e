/*
 * Shows a grid of labelled values three per row, each with a title from the names list, a value
 * from colValue at the same index, and a fixed icon picked by row and column. Names come in
 * through addDevices and values through setColValue. Rows before deviceList.size()/3 are full; a
 * final partial row shows the left item and, only for a 17-name list, the middle one too. The icon
 * set depends on whether the list has 17 names or some other count, and a tap reports the row
 * position to the listener.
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

    public class myCollectionAdapter extends RecyclerView.Adapter {
        private List<String> deviceList;
        public int curPosition = -1;
        /**
         * Values by item index, parallel to deviceList; a 17-name list reads slots 0 to 16.
         */
        public String [] colValue = new String [19];

        public myCollectionAdapter(List<String> deviceList, OnRecyclerItemClickListener listener, Context context) {
            this.deviceList = new ArrayList<>();
        }
        /**
         * Clears the held list and copies the given names in, so the caller may reuse its own
         * list; the adapter is not notified of the change here.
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
         * Writes one value slot by item index without redrawing, so the new value appears the next
         * time its row is bound.
         */
        public void setColValue(int i, String s) {
            colValue[i] = s;
        }


        public void setOnItemClickListener(myCollectionAdapter.OnItemClickListener listener) {
            this.listener = listener;

        }



        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.collectionlistlayout, parent, false);
            return new myCollectionAdapter.Myholder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            myCollectionAdapter.Myholder mholder = (myCollectionAdapter.Myholder) holder;
            String leftTitlePrefix, middleTitlePrefix, rightTitlePrefix;
            String leftValue, middleValue, rightValue;

            // A row is full when all three of its items exist. Example: with 17 names, 17/3 = 5,
            // so rows 0 to 4 show items 0 to 14, and row 5 takes the else branch with items 15 and
            // 16.
            if (position < deviceList.size() / 3) {

                leftTitlePrefix = deviceList.get(position*3);
                middleTitlePrefix = deviceList.get(position*3+1);
                rightTitlePrefix = deviceList.get(position*3+2);

                leftValue = colValue[position*3];
                middleValue = colValue[position*3+1];
                rightValue = colValue[position*3+2];


                mholder.leftTitle.setText(leftTitlePrefix);
                mholder.leftValue.setText(leftValue);

                mholder.middleValue.setText(middleValue);
                mholder.rightValue.setText(rightValue);
                mholder.middleTitle.setText(middleTitlePrefix);
                mholder.rightTitle.setText(rightTitlePrefix);

                // Every view is made visible again because a recycled holder may come from a last
                // row that hid its middle and right columns.
                mholder.middleValue.setVisibility(View.VISIBLE);
                mholder.middleTitle.setVisibility(View.VISIBLE);
                mholder.middleImage.setVisibility(View.VISIBLE);
                mholder.rightValue.setVisibility(View.VISIBLE);
                mholder.rightTitle.setVisibility(View.VISIBLE);
                mholder.rightImage.setVisibility(View.VISIBLE);

            } else {
                // The last row always has its left item, since getItemCount adds that row only
                // when one or two items remain.
                leftTitlePrefix = deviceList.get(position*3);
                leftValue = colValue[position*3];
                mholder.leftTitle.setText(leftTitlePrefix);
                mholder.leftValue.setText(leftValue);

                // The middle and right columns are hidden first, and the middle is shown again
                // below only for a 17-name list; with 16 names the row shows item 15 alone.
                mholder.middleValue.setVisibility(View.INVISIBLE);
                mholder.middleTitle.setVisibility(View.INVISIBLE);
                mholder.middleImage.setVisibility(View.INVISIBLE);
                mholder.rightValue.setVisibility(View.INVISIBLE);
                mholder.rightTitle.setVisibility(View.INVISIBLE);
                mholder.rightImage.setVisibility(View.INVISIBLE);

                if(deviceList.size() == 17) {
                    // 最后一行还有中间一项
                    middleTitlePrefix = deviceList.get(position*3+1);
                    middleValue = colValue[position*3+1];
                    mholder.middleTitle.setText(middleTitlePrefix);
                    mholder.middleValue.setText(middleValue);
                    mholder.middleValue.setVisibility(View.VISIBLE);
                    mholder.middleTitle.setVisibility(View.VISIBLE);
                    mholder.middleImage.setVisibility(View.VISIBLE);
                }

            }

            // Icons are chosen by row and column, not by item. A hidden column's icon is left as
            // is, so it keeps whatever an earlier bind put there. Example: with 17 names the high
            // cell icon lands at row 3 left, which is item 9; for other counts it lands at row 2
            // right, which is item 8.
            if(deviceList.size() == 17) {
                switch (position) {
                    case 0:
                        mholder.leftImage.setImageResource(R.drawable.soc);
                        mholder.middleImage.setImageResource(R.drawable.voltage);
                        mholder.rightImage.setImageResource(R.drawable.current);
                        break;
                    case 1:
                        mholder.leftImage.setImageResource(R.drawable.startup);
                        mholder.middleImage.setImageResource(R.drawable.prechgrelay);
                        mholder.rightImage.setImageResource(R.drawable.mainrelay);
                        break;
                    case 2:
                        mholder.leftImage.setImageResource(R.drawable.chargerelay);
                        mholder.middleImage.setImageResource(R.drawable.dsgrelay);
                        mholder.rightImage.setImageResource(R.drawable.leveldifference);
                        break;
                    case 3:
                        mholder.leftImage.setImageResource(R.drawable.highcell);
                        mholder.middleImage.setImageResource(R.drawable.lowestvoltage);
                        mholder.rightImage.setImageResource(R.drawable.highcellnumber);
                        break;
                    case 4:
                        mholder.leftImage.setImageResource(R.drawable.lowcellnumber);
                        mholder.middleImage.setImageResource(R.drawable.highbatterytemp);
                        mholder.rightImage.setImageResource(R.drawable.lowbatterytemp);
                        break;
                    case 5:
                        mholder.leftImage.setImageResource(R.drawable.availblecapaity);
                        mholder.middleImage.setImageResource(R.drawable.fullcapicity);
                        break;
                }
            } else {
                // For other counts the mos drawables replace the relay ones after startup, the
                // sequence from the level difference icon onward sits one item earlier, and row 5
                // sets only its left icon.
                switch (position) {
                    case 0:
                        mholder.leftImage.setImageResource(R.drawable.soc);
                        mholder.middleImage.setImageResource(R.drawable.voltage);
                        mholder.rightImage.setImageResource(R.drawable.current);
                        break;
                    case 1:
                        mholder.leftImage.setImageResource(R.drawable.startup);
                        mholder.middleImage.setImageResource(R.drawable.prechsmos);
                        mholder.rightImage.setImageResource(R.drawable.chargemos);
                        break;
                    case 2:
                        mholder.leftImage.setImageResource(R.drawable.dsgmos);
                        mholder.middleImage.setImageResource(R.drawable.leveldifference);
                        mholder.rightImage.setImageResource(R.drawable.highcell);
                        break;
                    case 3:
                        mholder.leftImage.setImageResource(R.drawable.lowestvoltage);
                        mholder.middleImage.setImageResource(R.drawable.highcellnumber);
                        mholder.rightImage.setImageResource(R.drawable.lowcellnumber);
                        break;
                    case 4:
                        mholder.leftImage.setImageResource(R.drawable.highbatterytemp);
                        mholder.middleImage.setImageResource(R.drawable.lowbatterytemp);
                        mholder.rightImage.setImageResource(R.drawable.availblecapaity);
                        break;
                    case 5:
                        mholder.leftImage.setImageResource(R.drawable.fullcapicity);

                        break;
                }
            }

            // The listener gets the row index, not an item index; the items of row p are 3p, 3p+1
            // and 3p+2.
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

            // One row beyond the full ones holds the remainder, if any: 17 or 16 entries both give
            // 5 + 1 = 6 rows, 15 give 5 and none give 0.
            return (deviceList.size() + 2) / 3;
        }

        public interface OnRecyclerItemClickListener {
            void onItemClick(View view, int position);
        }
        public interface OnItemClickListener{
            void onClick(int position);
        }
        private myCollectionAdapter.OnItemClickListener listener;
        /**
         * Holds the title, icon and value views of the three columns, looked up once per inflated
         * row; the right value view is the one with the textviewStatus id.
         */
        class Myholder extends RecyclerView.ViewHolder {
            TextView leftTitle;
            TextView middleTitle;
            TextView rightTitle;

            ImageView leftImage;
            ImageView middleImage;
            ImageView rightImage;

            TextView leftValue;
            TextView middleValue;
            TextView rightValue;
            public Myholder(@NonNull View itemView) {
                super(itemView);
                leftTitle  = itemView.findViewById(R.id.textViewTitleLeft);
                middleTitle = itemView.findViewById(R.id.textViewTitleMiddle);
                rightTitle = itemView.findViewById(R.id.textViewTitleRight);

                leftImage = itemView.findViewById(R.id.imageViewIconLeft);
                middleImage = itemView.findViewById(R.id.imageViewIconMiddle);
                rightImage  = itemView.findViewById(R.id.imageViewRight);

                leftValue = itemView.findViewById(R.id.valueLeft);
                middleValue = itemView.findViewById(R.id.valueMiddle);
                rightValue  = itemView.findViewById(R.id.textviewStatus);
            }
        }
    }
