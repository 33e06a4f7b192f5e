/*
 * Suspends three seconds, then dismisses the progress dialog on the main dispatcher, as UI work
 * requires.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 延时3秒后在主线程关闭进度对话框
 */
suspend fun MainKotlinActivity.delayThenDismiss() {
    delay(3000)
    withContext(Dispatchers.Main) {
        dismissProgressDialog()
    }

}
