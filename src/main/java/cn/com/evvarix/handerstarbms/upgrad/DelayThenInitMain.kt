/*
 * Waits two seconds by blocking the current thread, then runs initViewMain on the main dispatcher.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 延迟2秒后切换到主线程初始化界面
suspend fun delayThenInitMain(activity: MainKotlinActivity) {
    Thread.sleep(2000)
    withContext(Dispatchers.Main) {
        activity.initViewMain()
    }
}
