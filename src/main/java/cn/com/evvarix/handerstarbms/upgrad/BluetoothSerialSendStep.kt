/*
 * Builds a SerialSendTask from the bytes and activity and invokes it.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 分包发送一帧升级数据
 */
suspend fun bluetoothSerialSendStep(sendData: ByteArray, activity: MainKotlinActivity) {
    SerialSendTask(sendData, activity).invoke()
}
