/*
 * Wraps a CmdSerialSendTask built from the bytes and activity, then invokes it.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 发送升级命令（连接、完成）
 */
suspend fun bluetoothCmdSerialSendStep(sendData: ByteArray, activity: MainKotlinActivity) {
    CmdSerialSendTask(sendData, activity).invoke()
}
