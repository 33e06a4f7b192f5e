/*
 * Holds the calling thread for three seconds with Thread.sleep, logs a line, then runs
 * ConnectUpdateTask on the IO dispatcher to reconnect for the upgrade.
 */
package cn.com.evvarix.handerstarbms.upgrad

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * *功能介绍：延迟任务。等待3秒后在IO线程重新连接升级
 */
class DelayedReconnectTask (private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        Thread.sleep(3000)
        Log.e("zsy", "11111111111111111111111111")
        withContext(
            Dispatchers.IO
        ) {
            ConnectUpdateTask(activity).invoke()
        }
    }
}
