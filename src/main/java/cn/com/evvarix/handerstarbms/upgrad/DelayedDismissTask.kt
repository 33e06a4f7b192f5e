/*
 * Suspends for three seconds, then dismisses the activity's progress dialog on the Main
 * dispatcher, where UI calls must run.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * *功能介绍：延迟任务。等待3秒后在主线程关闭进度框
 */
class DelayedDismissTask(private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        delay(3000)
        withContext(Dispatchers.Main) {
            DismissProgressTask(activity).invoke()
        }
    }
}
