/*
 * Blocks the calling thread five seconds, then calls connectGatt on the IO dispatcher.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 对外部设备连接计时
 */
suspend fun MainKotlinActivity.delayThenConnect() {
    Thread.sleep(5000)
    withContext(Dispatchers.IO) { connectGatt() }
}
