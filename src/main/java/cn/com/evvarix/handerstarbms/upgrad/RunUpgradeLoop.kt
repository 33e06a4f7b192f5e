/*
 * Polls on the IO dispatcher while sendStatus stays true, acting each time
 * BluetoothInfo.upgradingFlag is set. Each pass either sends the next flash chunk through
 * FlashUpgrate and updates progress, or, once every byte is sent, sends the completion command and
 * resets the transfer state.
 */
package cn.com.evvarix.handerstarbms.upgrad

import android.util.Log
import android.view.View
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 升级流程循环
suspend fun runUpgradeLoop(activity: MainKotlinActivity) = withContext(Dispatchers.IO) {
    // Runs while this upgrade is on: completion or a lost link clears sendStatus and ends it.
    while (activity.sendStatus) {
        if (BluetoothInfo.upgradingFlag) {
            // Total size is whole kilobytes plus the remainder, so 3 k and 200 bytes give 3272
            // bytes.
            if (activity.sendLenght_byte >= activity.binFileSize_k * 1024 + activity.binFileResidualSize) {
                // 发送升级完成命令
                activity.sendUpgradeCompleteCommand()

                // 清空数组和标志位
                activity.binFileArray = null
                activity.binFileSize_k = 0
                activity.binFileResidualSize = 0
                // Clearing sendStatus ends the while loop after this pass.
                activity.sendStatus = false
                activity.sentCount_k = 0
                activity.sendLenght_byte = 0

                activity.runOnUiThread {
                    activity.button_upgrade!!.visibility = View.GONE  // 隐藏按钮
                    activity.progressBarUpgrade!!.progress = 100
                    activity.sentCount_kFlag = 0
                    activity.tv_upgrade_prompt!!.text = "Upgrade completed！"
                }
            } else {
                // 更新进度条
                activity.progressBarUpgrade!!.progress = activity.sentCount_k * 100 / activity.binFileSize_k
                activity.FlashUpgrate()
            }
            Log.e("qwe", "sentCount_k=" + activity.sentCount_k)
            // Clearing the flag makes the next step wait until the flag is set again.
            BluetoothInfo.upgradingFlag = false
        }
    }
}
