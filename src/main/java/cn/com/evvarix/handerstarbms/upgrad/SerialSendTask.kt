/*
 * Runs the configurable-size packet send on the IO dispatcher, so its blocking writes and sleeps
 * stay off the caller's thread.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * *功能介绍：用来串口发送数据 开启协程
 */
class SerialSendTask( private val sendData: ByteArray,private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO){
            SerialSendChunksTask(sendData,activity).invoke()
        }
    }
}
