/*
 * Dismisses the activity's progress dialog; progressDialog must already be set.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * *功能介绍：关闭进度框
 */
class DismissProgressTask(private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        activity.progressDialog!!.dismiss()
    }
}
