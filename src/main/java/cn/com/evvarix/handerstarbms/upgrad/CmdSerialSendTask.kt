/*
 * Moves the 20-byte chunked command send onto the IO dispatcher, so the sleeps between packets
 * stay off the caller's thread.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * *功能介绍：CMD串口发送
 */
class CmdSerialSendTask(private val sendData: ByteArray, private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            CmdSerialSendChunksTask(sendData, activity).invoke()
        }
    }
}
