/*
 * Holds one Bluetooth device entry as a serializable bean: address, name, a bind flag and a code,
 * each read and written through plain getters and setters, with toString printing all four fields.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import java.io.Serializable;

/**
 * Serializable lets an instance travel as one object in Intent extras or Bundles; the default
 * constructor leaves every field null or false until the setters run.
 */
public class BleDevice implements Serializable{

    private String deviceAddress;
    private String deviceName;
    private boolean isBind;
    private String code;
    public BleDevice() {
    }


    public boolean isBind() {
        return isBind;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isBind=" + isBind +
                ", code='" + code + '\'' +
                '}';
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
