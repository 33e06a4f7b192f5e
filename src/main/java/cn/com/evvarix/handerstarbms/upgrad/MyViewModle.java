/*
 * Holds LiveData fields for a send and receive screen, with their defaults set in the constructor,
 * plus two fields that are created only on the first call to their getters. Views can observe
 * these values and write new ones to them.
 */
package cn.com.evvarix.handerstarbms.upgrad;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyViewModle extends ViewModel {
    private final String TAG = "appdev.MyViewModle";
    public MutableLiveData<Integer> testdata;
    // 升级界面 发送框的数据
    public boolean stateForReceiveEnable = true;
    public MutableLiveData<String> editTextSerialSend = new MutableLiveData<>();
    public MutableLiveData<Boolean> checkBoxSendhex = new MutableLiveData<>();
    public MutableLiveData<Boolean> checkBoxSendNewline = new MutableLiveData<>();
    public MutableLiveData<Boolean> checkBoxTimedSend = new MutableLiveData<>();
    public MutableLiveData<String> editTextTimedsendPeriod = new MutableLiveData<>();
    public MutableLiveData<String> textViewSerialReceive = new MutableLiveData<>();
    // 接收框的数据
    public MutableLiveData<Boolean> checkBoxAddtime = new MutableLiveData<>();
    public MutableLiveData<Boolean> checkBoxReceiveAddnewline = new MutableLiveData<>();
    public MutableLiveData<Boolean> checkboxReceiveHex= new MutableLiveData<>();
    public MutableLiveData<String> upgradeStatusPrompt = new MutableLiveData<>();

    public MutableLiveData<List<HashMap>> btConnetListData;

    /**
     * Uses setValue, which LiveData allows only on the main thread, so the model must be created
     * there; the booleans start false, the texts start empty, and the period starts as the string
     * "500", not a number.
     */
    public MyViewModle(){
        editTextSerialSend.setValue(new String());
        checkBoxSendhex.setValue(false);
        checkBoxSendNewline.setValue(false);
        checkBoxTimedSend.setValue(false);
        editTextTimedsendPeriod.setValue("500");

        textViewSerialReceive.setValue(new String());
        checkBoxAddtime.setValue(false);
        checkBoxReceiveAddnewline.setValue(false);
        checkboxReceiveHex.setValue(false);

        upgradeStatusPrompt.setValue("升级状态：未开始!");
    }
    /**
     * Creates the LiveData holding 0 on the first call; the public field stays null until then, so
     * reading it directly before this getter runs returns null.
     */
    public MutableLiveData<Integer> getTestdata()
    {
        if (testdata == null)
        {
            testdata = new MutableLiveData<>();
            testdata.setValue(0);
        }
        return testdata;
    }

    public MutableLiveData<List<HashMap>> getbtConnetListData(){
        if (btConnetListData == null)
        {
            Log.d(TAG, "MyViewModle: ");
            btConnetListData =  new  MutableLiveData<>();
            // The anonymous ArrayList subclass has an empty initializer block, so the first value
            // is an empty list.
            btConnetListData.setValue(new ArrayList<HashMap>(){
                {

                }
            });
        }
        return btConnetListData;
    }
}
