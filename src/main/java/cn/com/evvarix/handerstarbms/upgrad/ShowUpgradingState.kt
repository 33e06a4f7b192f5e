/*
 * Resets the progress bar, sets the global upgradingFlag, shows the upgrading prompt, and closes
 * and clears the stream loadBinFile opened.
 */
package cn.com.evvarix.handerstarbms.upgrad

import android.util.Log
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo

/**
 * 显示正在升级，并关闭文件流
 */
fun MainKotlinActivity.showUpgradingState() {
    Log.e("zsy", "===============" + binFileResidualSize)
    progressBarUpgrade!!.setProgress(0)
    BluetoothInfo.upgradingFlag = true
    tv_upgrade_prompt!!.setText("Upgrading！")
    fileInputStream!!.close()
    fileInputStream = null
}
