/*
 * Runs dismissAndOpenBle on Dispatchers.Main, suspending the caller until it returns.
 */
package cn.com.evvarix.handerstarbms.upgrad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 点击选择蓝牙后：在主线程关闭进度框，打开蓝牙设备界面
 */
suspend fun openBleDeviceScreen(activity: MainKotlinActivity) {
    withContext(Dispatchers.Main) {
        activity.dismissAndOpenBle()
    }
}
