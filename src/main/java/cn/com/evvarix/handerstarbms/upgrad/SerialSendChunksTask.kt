/*
 * Splits a byte array into packets of activity.sendByte bytes and writes them in order through the
 * activity's Bluetooth GATT service, pausing sendDelayed milliseconds after each one. Clearing
 * sendStatus stops the send between packets.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * *功能介绍：开启分段发送 数据
 */
class SerialSendChunksTask(
    private val sendData: ByteArray,
    private val activity: MainKotlinActivity) {
     operator fun invoke() {
        var i = 0
        // With sendByte 20, a 45-byte array goes out as two packets here, then 5 bytes.
        while (i < sendData.size / activity.sendByte   && activity.sendStatus) {
            val txBuffer = ByteArray(activity.sendByte)
            System.arraycopy(sendData, i * activity.sendByte, txBuffer, 0, activity.sendByte)
            activity.mgattService!!.writeToBluetooth(txBuffer)
            Thread.sleep(activity.sendDelayed)
            i++
        }
        // Sends the bytes after the last full packet as one final write, unless sending stopped.
        if (!activity.sendStatus) return
        val txBuffer = ByteArray( sendData.size  -  activity.sendByte * i)
        System.arraycopy(sendData, i * activity.sendByte, txBuffer, 0, sendData.size - activity.sendByte * i)
        activity.mgattService!!.writeToBluetooth(txBuffer)
        // Posts message 1 to the activity's handler three seconds after the last write.
        activity.handle.sendEmptyMessageDelayed(1, 3000)
    }

}
