/*
 * Reads the upgrade file at filePath into binFileArray and resets sentCount_kFlag, then has
 * showUpgradingState close the stream on the main thread.
 */
package cn.com.evvarix.handerstarbms.upgrad

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取升级文件到数组，并记录整K数和剩余字节数
 */
suspend fun MainKotlinActivity.loadBinFile() {

    sentCount_kFlag = 0

    val file = File(filePath)

    fileInputStream = FileInputStream(file)
    binFileArray = ByteArray(fileInputStream!!.available())
    // 2560 bytes give 2 whole kilobytes and 512 left over.
    binFileSize_k = fileInputStream!!.available() / 1024
    binFileResidualSize = fileInputStream!!.available() % 1024
    fileInputStream!!.read(binFileArray)
    withContext(Dispatchers.Main) {
        showUpgradingState()
    }
}
