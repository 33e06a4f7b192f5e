/*
 * Extension on MainKotlinActivity that only delegates to its initView.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 初始化界面
 */
fun MainKotlinActivity.initViewMain() {
    initView()
}
