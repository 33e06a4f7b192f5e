/*
 * Dismisses the progress dialog, then opens BleDeviceActivity; throws if progressDialog is null.
 */
package cn.com.evvarix.handerstarbms.upgrad

import android.content.Intent

/**
 * 关闭进度对话框，跳转到蓝牙设备界面
 */
fun MainKotlinActivity.dismissAndOpenBle() {
    progressDialog!!.dismiss()
    startActivity(
        Intent(
            this,
            BleDeviceActivity::class.java
        )
    )
}
