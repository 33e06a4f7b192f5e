/*
 * Asks mgattService to connect to myApplication.bleMac, throwing if mgattService is null.
 */
package cn.com.evvarix.handerstarbms.upgrad

import cn.com.evvarix.handerstarbms.myApplication

/**
 * 重新连接蓝牙
 */
fun MainKotlinActivity.connectGatt() {

        mgattService!!.connect(myApplication.bleMac)

}
