/*
 * Calls loadBinFile and then runUpgradeLoop, in that order, on one activity.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 点击升级后：读取升级文件，进入升级流程循环
 */
suspend fun loadFileAndUpgrade(activity: MainKotlinActivity) {
    activity.loadBinFile()
    runUpgradeLoop(activity)
}
