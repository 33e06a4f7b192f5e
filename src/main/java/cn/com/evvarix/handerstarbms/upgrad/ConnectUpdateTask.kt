/*
 * Suspending wrapper that only calls the activity's connectUpdate.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * *功能介绍：连接升级
 */
class ConnectUpdateTask(private val activity: MainKotlinActivity) {
    suspend operator fun invoke() {
        activity.connectUpdate()
    }
}
