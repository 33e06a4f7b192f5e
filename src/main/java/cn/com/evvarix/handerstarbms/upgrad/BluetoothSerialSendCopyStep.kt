/*
 * Passes the bytes straight to the activity's bluetoothSerialSendCopy, adding nothing.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 校验失败后重发保存的数据帧
 */
suspend fun bluetoothSerialSendCopyStep(sendData: ByteArray, activity: MainKotlinActivity) {
    activity.bluetoothSerialSendCopy(sendData)
}
