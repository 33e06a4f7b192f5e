package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device configuration: one group a function or protection, each child row an item with the
 * registers behind it. Value rows show the values read, editable, with a write button; the on/off
 * items are switches over bits of the mode register.
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
    private static final int MODE_REGISTER = 0xD117;
    /** Mode register bits of the switch rows: basic item 0 (MOS or relay), then groups 1 to 4. */
    private static final int[] MODE_BITS = {0x0004, 0x0200, 0x0020, 0x0040, 0x8000};
    /** The registers of basic settings' items 2 to 7, in the order of the activity's items. */
    private static final int[] BASIC_REGISTERS = {0x231C, 0x2318, 0x2319, 0x231F, 0x231D, 0x231E};

    private final Context mContext;
    private final List<String> mGroups;
    private final List<List<String>> mItems;
    /** The values as the activity computed them, by register. */
    private final Map<Integer, Number> values = new HashMap<>();
    private final boolean[] modeOn = new boolean[MODE_BITS.length];
    /** The raw D115 answer, whose bytes 7 and 8 hold the mode register. */
    private String modeData;

    public MyExpandableListViewAdapter(Context context, List<String> groups, List<List<String>> items) {
        mContext = context;
        mGroups = groups;
        mItems = items;
    }

    public void clearData() {
        values.clear();
        for (int i = 0; i < modeOn.length; i++) {
            modeOn[i] = false;
        }
        modeData = null;
        notifyDataSetChanged();
    }

    public void set46(int serialCount, int resistanceValue, int resistanceCount, int preChargeDischargeTime) {
        values.put(0x231C, serialCount);
        values.put(0x231D, resistanceValue);
        values.put(0x231E, resistanceCount);
        values.put(0x231F, preChargeDischargeTime);
    }

    public void set45(int batteryCapacity, int loopCount) {
        values.put(0x2318, batteryCapacity);
        values.put(0x2319, loopCount);
    }

    public void setMode(int sleep, int balance, int cool, int heat, int mosRelay) {
        int[] modes = {mosRelay, sleep, heat, cool, balance};
        for (int i = 0; i < modes.length; i++) {
            modeOn[i] = modes[i] != 0;
        }
    }

    /** group 0 to 12: the protections from 0x2100, five registers each. */
    public void setSafteValue(int group, int index, int value) {
        values.put(0x2100 + group * 5 + index, value);
    }

    public void setShort(float chargeRefrenceCurrent, float dischargeRefenceCurrent, float chargeShortCurrent, float dischargeShortCurrent,
                         int onetimePassword, int permanentPassword, int shortReserve, int shortReserve2) {
        Number[] shorts = {chargeRefrenceCurrent, dischargeRefenceCurrent, chargeShortCurrent, dischargeShortCurrent,
                onetimePassword, permanentPassword, shortReserve, shortReserve2};
        for (int i = 0; i < shorts.length; i++) {
            values.put(0x2308 + i, shorts[i]);
        }
    }

    public void setStringdata(String d46, String d34, String d45, String d41, String d47, String d44, String d42) {
        modeData = d34;
    }

    /** The registers that a row shows; none for the switches and for "battery settings". */
    private int[] registersOf(int group, int child) {
        if (group == 0) {
            return child < 2 ? new int[0] : new int[]{BASIC_REGISTERS[child - 2]};
        }
        int count = group == 18 ? 8 : group >= 5 ? 5 : 0;
        int first = group == 18 ? 0x2308 : 0x2100 + (group - 5) * 5;
        int[] registers = new int[count];
        for (int i = 0; i < count; i++) {
            registers[i] = first + i;
        }
        return registers;
    }

    /** The activity shows the capacity and the four short-circuit currents in tenths of the register. */
    private static int scaleOf(int register) {
        return register == 0x2318 || (register >= 0x2308 && register <= 0x230B) ? 10 : 1;
    }

    /** The switch of a row, as an index into MODE_BITS, or -1 for a row without one. */
    private static int switchOf(int group, int child) {
        if (group == 0) {
            return child == 0 ? 0 : -1;
        }
        return group <= 4 ? group : -1;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_config_group, parent, false));
        view.setText(mGroups.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_config_child, parent, false);
        ((TextView) view.findViewById(R.id.textViewTitleLeft)).setText(mItems.get(groupPosition).get(childPosition));

        final int[] registers = registersOf(groupPosition, childPosition);
        final LinearLayout fields = view.findViewById(R.id.layoutValues);
        fields.removeAllViews();
        for (int register : registers) {
            EditText field = new EditText(mContext);
            Number value = values.get(register);
            field.setText(value == null ? "" : String.valueOf(value));
            fields.addView(field);
        }

        final int mode = switchOf(groupPosition, childPosition);
        Switch modeSwitch = view.findViewById(R.id.switchRight);
        modeSwitch.setOnCheckedChangeListener(null);
        modeSwitch.setVisibility(mode < 0 ? View.GONE : View.VISIBLE);
        if (mode >= 0) {
            modeSwitch.setChecked(modeOn[mode]);
            modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    writeMode(mode, isChecked);
                }
            });
        }

        Button writeButton = view.findViewById(R.id.buttonWrite);
        writeButton.setVisibility(registers.length == 0 ? View.GONE : View.VISIBLE);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeValues(registers, fields);
            }
        });
        return view;
    }

    /**
     * Writes each register of the row whose field changed, scaled back as it was read. A field
     * that is not a number writes nothing and reports ERRORFORMAT.
     */
    private void writeValues(int[] registers, LinearLayout fields) {
        int[] raw = new int[registers.length];
        for (int i = 0; i < registers.length; i++) {
            try {
                raw[i] = Math.round(Float.parseFloat(((EditText) fields.getChildAt(i)).getText().toString()) * scaleOf(registers[i]));
            } catch (NumberFormatException e) {
                sendData("ERRORFORMAT");
                return;
            }
        }
        for (int i = 0; i < registers.length; i++) {
            Number old = values.get(registers[i]);
            if (old == null || Math.round(old.floatValue() * scaleOf(registers[i])) != raw[i]) {
                writeRegister(registers[i], raw[i]);
            }
        }
        sendData("REFRESHWRITECONFIG");
    }

    /** Writes the mode register with only this switch's bit changed, the others as the device gave them. */
    private void writeMode(int mode, boolean on) {
        if (modeData == null) {
            return;
        }
        byte[] answer = Utils.hexToBytes(modeData);
        int modeRegister = (answer[7] & 0xFF) * 256 + (answer[8] & 0xFF);
        writeRegister(MODE_REGISTER, on ? modeRegister | MODE_BITS[mode] : modeRegister & ~MODE_BITS[mode]);
        sendData("REFRESHWRITECONFIG");
    }

    /** Function 06 to address 1; BleService puts the CRC in the two placeholder bytes. */
    private void writeRegister(int register, int value) {
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("TYPE", "WRITECRC");
        intent.putExtra("DATA", String.format("0106%04x%04x0000", register, value & 0xFFFF));
        mContext.sendBroadcast(intent);
    }

    private void sendData(String type) {
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("TYPE", type);
        mContext.sendBroadcast(intent);
    }
}
