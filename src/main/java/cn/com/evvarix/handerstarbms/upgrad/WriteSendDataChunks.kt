/*
 * Writes sendData to the peripheral in sendByte-sized packets, sleeping sendDelayed milliseconds
 * after each, then writes the tail; clearing sendStatus stops early, and a set crcStatus skips the
 * writes.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 抽取写入外设的循环
 */
fun MainKotlinActivity.writeSendDataChunks(sendData:ByteArray) {

    var i = 0
    while (i < sendData.size / sendByte && sendStatus) {
        val sendBuffer = ByteArray(sendByte)
        System.arraycopy(sendData, sendByte * i, sendBuffer, 0, sendByte)
        if (!crcStatus) {
           
            mgattService!!.writeToBluetooth(sendBuffer)

        }
           Thread.sleep(sendDelayed)
        i++
    }
    // Rest of the data: 1030 bytes with sendByte 20 leave a 10-byte tail. Nothing more once
    // sending stopped.
    if (!sendStatus) return
    val sendBuffer = ByteArray(sendData.size - sendByte * i)
    System.arraycopy(
        sendData,
        sendByte * i,
        sendBuffer,
        0,
        sendData.size - sendByte * i
    )
    if (!crcStatus) {
        mgattService!!.writeToBluetooth(sendBuffer)
        // Posts message 2 to handle four seconds after the tail write.
        handle.sendEmptyMessageDelayed(2, 4000)
    }

}
