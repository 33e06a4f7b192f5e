package cn.com.evvarix.handerstarbms.upgrad

/**
 * *功能介绍：CMD串口发送，每包20字节
 */
class CmdSerialSendChunksTask (private val sendData: ByteArray, private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        var i = 0
        // Sends full 20-byte packets 50 ms apart; clearing sendStatus stops the loop.
        while (i < sendData.size / 20 && activity.sendStatus) {
            val txBuffer = ByteArray(20)
            System.arraycopy(sendData, i * 20, txBuffer, 0, 20)
            activity.mgattService!!.writeToBluetooth(txBuffer)
            Thread.sleep(50)
            i++
        }
        // Sends the bytes after the last full packet: 45 bytes gives two packets, then 5. A stopped
        // loop sends no rest, and a length of whole packets has none.
        if (i < sendData.size / 20 || sendData.size == 20 * i) return
        val txBuffer = ByteArray( sendData.size  -  20 * i)
        System.arraycopy(
            sendData,
            i * 20,
            txBuffer,
            0,
            sendData.size - 20 * i
        )
        activity.mgattService!!.writeToBluetooth(txBuffer)

    }
}
