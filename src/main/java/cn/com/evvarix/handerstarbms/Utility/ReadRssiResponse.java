package cn.com.evvarix.handerstarbms.Utility;

/**
 * Receiver of a connected device's signal strength, which BleService keeps while a read runs.
 */
public interface ReadRssiResponse {
}
