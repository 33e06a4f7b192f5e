/*
 * Dismisses progressDialog; callers switch to the main thread first, as delayThenDismiss does.
 */
package cn.com.evvarix.handerstarbms.upgrad

/**
 * 关闭进度对话框
 */
fun MainKotlinActivity.dismissProgressDialog() {

     progressDialog!!.dismiss()

}
