/*
 * Suspends while the chunked write to the peripheral runs on the IO dispatcher.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在IO线程中分包发送数据
 * [sendData]
 */
suspend fun MainKotlinActivity.bluetoothSerialSendCopy( sendData: ByteArray) {
    withContext(Dispatchers.IO) {
        writeSendDataChunks(sendData)
    }
}
