/*
 * Runs a firmware upload to a Bluetooth device from an activity. The user picks a file, and the
 * bound GattService links to the device stored in myApplication. A handshake command is then
 * repeated every 500 ms until the device answers with one fixed reply, which shows the upgrade
 * button. Message 2 on handle starts a background loop that sends binFileArray as packets of 7
 * header bytes, 1024 data bytes and 2 CRC bytes (low byte first), plus one shorter last packet.
 * Replies arrive as strings on the LiveEventBus channel redata and go to BluetoothSerialReceive,
 * which counts good acks and resends the stored packet on an error reply. The upload counters and
 * flags are plain fields shared by the main thread and GlobalScope coroutines, and each stop path
 * resets them together.
 */
package cn.com.evvarix.handerstarbms.upgrad

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.BLUETOOTH_CONNECTED_MESSAGE
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.BLUETOOTH_DISCONNECTED_MESSAGE
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.BLUETOOTH_SERIAL_RECEIVED_MESSAGE
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.RECEIVE_WEIT_TIME
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.receiveCount
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.receiveTimerCount
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.receiverDataBuffer
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.upgradingFlag
import cn.com.evvarix.handerstarbms.Bluetooth.BluetoothInfo.upgrading_ConnectCommandFlag
import cn.com.evvarix.handerstarbms.Bluetooth.GattService
import cn.com.evvarix.handerstarbms.R
import cn.com.evvarix.handerstarbms.Utility.UriUtils
import cn.com.evvarix.handerstarbms.Utility.Utils
import cn.com.evvarix.handerstarbms.myApplication
import cn.com.evvarix.handerstarbms.upgrad.CommonFunction.CRC_Check

import com.jeremyliao.liveeventbus.LiveEventBus

import java.io.File
import java.io.FileInputStream
import java.lang.System.arraycopy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainKotlinActivity : AppCompatActivity() {

    var button_upgrade: TextView? = null
    var TextviewTitle: TextView? = null
    var et_byte: EditText? = null
    var tv_ms: EditText? = null
    var tv_upgrade_prompt: TextView? = null
    var progressBarUpgrade: ProgressBar? = null
    var tv_file_name_path: TextView? = null
    var progressDialog: ProgressDialog? = null
    var connectStatus = false

    var fileInputStream: FileInputStream? = null
    /**
     * FlashUpgrate treats this as the number of full 1024-byte packets and binFileResidualSize as
     * the byte count of one shorter last packet.
     */
    var binFileSize_k = 0
    var binFileResidualSize = 0
    var binFileArray: ByteArray? = null
    /**
     * Packets acknowledged so far. BluetoothSerialReceive raises it by one for each ack whose CRC
     * matches, and sets sentCount_kFlag to the same value at that moment.
     */
    var sentCount_k = 0
    var sentCount_kFlag = 0
    var crcStatus = false
    /**
     * True from the upgrade click until a stop or completion. While true it blocks the picker and
     * upgrade buttons, and it lets the send loop run. When it turns false, the watchdog aborts on
     * its next check.
     */
    var sendStatus: Boolean = false
    var connectCount = 0
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; only the run poll uses it.
     */
    var handler = Handler()
    /**
     * Offset in binFileArray of the next packet's data. FlashUpgrate advances it by 1024 or by the
     * residual after each send.
     */
    var sendLenght_byte = 0
    /**
     * 1033 = 7 header bytes + 1024 data bytes + 2 CRC bytes. It holds the last packet sent so that
     * an error reply, or message 1, can resend it.
     */
    var copySendDataTemp = ByteArray(1033)


    /**
     * False while the file picker is open, so onRestart does not reconnect in the meantime.
     */
    var selectFile: Boolean = true
    /**
     * Counts packets sent by the upload loop; the progress bar is updated only on every 33rd.
     */
    var tempCountK: Int = 0


    /**
     * Delay between packets in milliseconds
     */
    var sendDelayed: Long = 300


    /**
     * Set the number of bytes per packet
     */
    var sendByte: Int = 200


    var filePath = ""


    /**
     * Bluetooth GATT service
     */
    var mgattService: GattService? = null
    /**
     * Until onServiceConnected runs, mgattService is null, so onRestart skips the reconnect and
     * the ?. calls do nothing. Registering BT_ReceiveHandler is what routes connect, disconnect
     * and received-data messages to this activity.
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mgattService = (service as GattService.LocalBinder).service
            mgattService!!.setReceiveHandler(BT_ReceiveHandler)

        }

        // mgattService keeps its old reference here.
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Reconnects only when a device address is stored, the service is bound, no link is up and the
     * picker is not pending. On return from the picker, Android calls onRestart before
     * onActivityResult, so selectFile is still false then.
     */
    override fun onRestart() {
        super.onRestart()
        if (myApplication.bleMac.isNotEmpty()) { //Determine if there is a device connected (if there is, it will automatically connect after return)
            if (mgattService != null && !connectStatus) {
                if (selectFile
                ) {
                    // The title text doubles as state. On the first qualifying restart it starts a
                    // connect. If the title already shows something else, that restart only resets
                    // the title, and the next restart connects.
                    if (TextviewTitle!!.text.toString() == "Bluetooth Device") {
                        mgattService!!.connect(myApplication.bleMac)
                        TextviewTitle!!.text = "Connecting"
                    } else {
                        TextviewTitle!!.text = "Bluetooth Device"
                    }
                }
            }
        }
    }

    /**
     * Bound to the main dispatcher. Only the upgrade watchdog is launched on it, so cancelChildren
     * on this scope cancels just that coroutine.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main)

    @SuppressLint("MissingPermission")
    var handle: Handler = Handler { msg ->
        when (msg.what) {
            // Message 2 starts an upload. It first clears every counter, so the packet loop below
            // starts from packet 0 at offset 0.
            2 -> {
                sendStatus = false
                upgradingFlag = false
                binFileArray = null
                binFileSize_k = 0
                binFileResidualSize = 0
                sentCount_k = 0
                sentCount_kFlag = 0
                sendLenght_byte = 0
                sentCount_kFlag = 0
                progressBarUpgrade!!.progress = 0
                tv_upgrade_prompt!!.text = "Upgrading command being sent"
                button_upgrade!!.visibility = View.GONE

                // Asks the service to drop the link. The packet loop below sends nothing while
                // connectStatus is false.
                mgattService?.disConnect()

                //Show progress Dialog
                progressDialog!!.show()
                // Watchdog that runs on IO and checks once a second for up to 60 s. On the first
                // check that finds the upload stopped or the link down, it resets all upload state
                // on the UI thread and exits.
                coroutineScope.launch(Dispatchers.IO) {
                    try {

                        val startTime = System.currentTimeMillis() // Get current time (milliseconds)
                        // 限制最长等待1分钟
                        while ((System.currentTimeMillis() - startTime) < 60000L) {
                            // 每秒等待一次
                            delay(1000L)

                            // For example, if the link drops at 12.4 s, the reset happens at the
                            // check at about 13 s.
                            if (!sendStatus || !connectStatus) {
                                runOnUiThread {
                                    mgattService?.disConnect()
                                    tv_upgrade_prompt!!.text = "Connection disconnected！"
                                    progressDialog!!.dismiss()
                                    upgradingFlag = false
                                    crcStatus = true

                                    binFileArray = null
                                    binFileSize_k = 0
                                    binFileResidualSize = 0
                                    sentCount_k = 0
                                    sentCount_kFlag = 0
                                    sendLenght_byte = 0
                                    sentCount_kFlag = 0
                                    connectStatus = false
                                    button_upgrade!!.visibility = View.GONE
                                    TextviewTitle!!.text = "Bluetooth Device"
                                }
                                break
                            }

                            // 计算经过的时间
                            val currentTime = System.currentTimeMillis()
                            // 打印一行日志并标明等待的秒数
                            println("已等待 ${currentTime - startTime} 毫秒")
                        }
                    } finally {
                        // Runs on every exit: the 60 s timeout, the break above, or cancellation
                        // by cancelChildren. The prompt therefore ends as "Error Upgrading！" in
                        // each of these cases.
                        println("等待结束，停止刷写...")
                        runOnUiThread {
                            tv_upgrade_prompt!!.text = "Error Upgrading！"
                        }


                    }
                }

                // Packet loop. With binFileSize_k 2 and binFileResidualSize 452, it runs until
                // sentCount_k reaches 3. A reset that zeroes both counts ends it at once.
                GlobalScope.launch(Dispatchers.IO) {
                    //Upgrading file
                    while (sentCount_k < binFileSize_k + if (binFileResidualSize != 0) 1 else 0) {
                        try {

                            // A continue still runs the finally delay, so while waiting the loop
                            // polls every sendDelayed ms instead of spinning.
                            if (!connectStatus) {
                                continue
                            }
                            // Together with the finally delay, each packet is followed by two
                            // pauses: with the default 300 ms, about 600 ms per packet.
                            if (sendStatus) {
                                delay(sendDelayed)
                            }
                            if (!sendStatus) {
                                continue
                            }


                            // BluetoothSerialReceive sets the two counters equal on each good ack.
                            if (sentCount_kFlag == sentCount_k) {
                                println("STEP 5")
                                FlashUpgrate()
                                tempCountK++
                                runOnUiThread {
                                    // For example, progress is refreshed after packets 33, 66 and
                                    // 99.
                                    if (tempCountK % 33 == 0) {
                                        progressBarUpgrade!!.progress = sentCount_kFlag
                                    }
                                }
                            }

                        } finally {
                            delay(sendDelayed)
                        }

                    }
                    // A stop (a lost link or this message) ends the loop early: no completion then.
                    if (!sendStatus) return@launch
                    //显示完成更新
                    sendUpgradeCompleteCommand()
                    // Completion reset, queued to the UI thread after the completion command has
                    // been launched.
                    runOnUiThread {
                        sentCount_kFlag = 0
                        tv_upgrade_prompt!!.text = "Upgrading down"
                        button_upgrade!!.visibility = View.GONE
                        progressBarUpgrade!!.progress = 0
                        mgattService?.disConnect()
                        TextviewTitle!!.text = "Bluetooth Device"
                        sendStatus = false
                        binFileSize_k = 0
                        binFileResidualSize = 0
                        sentCount_k = 0
                        sendLenght_byte = 0
                    }
                }

            }
            // Message 1 marks a failed check and resends the stored copy of the last packet.
            1 ->                 // 校验错误
            {
                crcStatus = false //CRC failed
                BluetoothSerialSendCopy(copySendDataTemp)
            }
            else -> {}
        }
        false
    }

    /**
     * Polls the upgrade state periodically
     */
    var run: Runnable = object : Runnable {
        // Once the activity is destroyed, the chain stops because nothing re-posts.
        override fun run() {
            if (isDestroyed) return
            GlobalScope.launch {
                // Re-posts itself, every 1033 ms while an upgrade still has packets left and every
                // 1000 ms otherwise, until the activity is destroyed. It runs on the looper of
                // handler, created on the main thread.
                if (upgradingFlag && sentCount_k < binFileSize_k + if (binFileResidualSize != 0) 1 else 0) {
                    handler.postDelayed(run, 1033L)
                } else {
                    handler.postDelayed(run, 1000L)
                }
            }
        }
    }

    /**
     * Created on the main thread, so its messages are handled there. It receives messages only
     * after onServiceConnected registers it.
     */
    val BT_ReceiveHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            val receiveData = msg.data
            when (msg.what) {

                BLUETOOTH_SERIAL_RECEIVED_MESSAGE ->                 //Call for processing (both the ASCII mode and the execution command mode enter this state)
                {

                    //The last packet of data has not been processed yet and is waiting for it to be processed before returning to wait for the next data.
                    while (receiveTimerCount >= RECEIVE_WEIT_TIME) {
                        // Loops here while receiveTimerCount is at least RECEIVE_WEIT_TIME; the
                        // count is then set to 1 before the copy.
                        Log.d("upgrade", "handleMessage: 等待消息处理完成")
                    }

                    //Call for data processing
                    receiveTimerCount = 1
                    val receiveBytes = receiveData.getByteArray("receiveData")
                    // Appends at receiveCount while it is more than 20 below the buffer size. For
                    // example, a 512-byte buffer takes appends while receiveCount is below 492.
                    if (receiveCount < receiverDataBuffer.size - 20) {
                        arraycopy(receiveBytes, 0, receiverDataBuffer, receiveCount, receiveBytes!!.size)
                        receiveCount += receiveBytes.size
                    } else {
                        Log.e("upgrade", "handleMessage: 数据超出缓冲区大小")
                        // The data is dropped. The next received message then loops in the wait
                        // above until receiveTimerCount drops below RECEIVE_WEIT_TIME.
                        receiveTimerCount = RECEIVE_WEIT_TIME //Without receiving anymore data, returning directly
                    }
                }
                // On link up, the handshake starts: upgrading_ConnectCommandFlag stays true until
                // BluetoothSerialReceive sees the success reply.
                BLUETOOTH_CONNECTED_MESSAGE -> {
                    connectCount = 0
                    TextviewTitle!!.text = myApplication.bleName
                    connectStatus = true
                    progressBarUpgrade!!.progress = 0
                    upgrading_ConnectCommandFlag = true
                    //Connectivity Detection
                    GlobalScope.launch(Dispatchers.IO) {
                        // Sends the handshake every 500 ms, up to 35 times. Because of the
                        // post-increment, disConnect is called on each pass from the 24th send on,
                        // about 12 s after the link came up.
                        var initializationCount = 0
                        //Determine if the command is connected
                        while (initializationCount < 35 && upgrading_ConnectCommandFlag) {
                            Thread.sleep(500)
                            sendUpgradeConnectCommand()
                            if (initializationCount++ > 22) {
                                //When no reply arrives for too long, the Bluetooth is actively disconnected to generate the disconnection message.
                                mgattService!!.disConnect()
                            }
                        }
                    }

                    //Automatically close the progress display window after 4 seconds
                    progressDialog!!.show()
                    // Uses hide rather than dismiss; the disconnect path dismisses the dialog.
                    GlobalScope.launch(Dispatchers.IO) {
                        Thread.sleep(4000)
                        runOnUiThread { progressDialog!!.hide() }
                    }
                }

                // The link is gone: every upload field is cleared and the button is hidden, so a
                // new upload needs a new handshake.
                BLUETOOTH_DISCONNECTED_MESSAGE ->                 //Connection disconnected
                {
                    Toast.makeText(this@MainKotlinActivity, "Connection disconnected", Toast.LENGTH_LONG).show()
                    progressDialog!!.dismiss()
                    upgrading_ConnectCommandFlag = true
                    crcStatus = true
                    // Drops any pending message 1 or 2 on handle, so a queued resend or start does
                    // not run after the link is lost.
                    handle.removeCallbacksAndMessages(null)
                    TextviewTitle!!.text = "Bluetooth Device"
                    connectStatus = false
                    sendStatus = false
                    upgradingFlag = false
                    binFileArray = null
                    binFileSize_k = 0
                    binFileResidualSize = 0
                    sentCount_k = 0
                    sentCount_kFlag = 0
                    sendLenght_byte = 0
                    sentCount_kFlag = 0
                    progressBarUpgrade!!.progress = 0
                    tv_upgrade_prompt!!.text = "Connection disconnected！"
                    button_upgrade!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * initData must run before initView and before the service binds, because the click listeners
     * and BT_ReceiveHandler use the views it finds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_up)
        initProgressDialog()
        handler.post(run)
        initData()
        initView()
        BindingGattService()
        //监听接收数据
        LiveEventBus.get("redata", String::class.java).observe(this) {
            // Each string on redata is turned into bytes by Utils.toBytes and parsed.
            // observe(this) ties delivery to this activity's lifecycle.
            val bytes = Utils.toBytes(it)
            BluetoothSerialReceive(bytes)
        }
    }


    /**
     * Looks up the views and reads the packet delay. An empty delay field gives 300 ms.
     */
    fun initData() {
        et_byte = findViewById(R.id.et_byte)
        tv_file_name_path = findViewById(R.id.tv_file_name_path)
        progressBarUpgrade = findViewById(R.id.progressBarUpgrade)
        tv_upgrade_prompt = findViewById(R.id.tv_upgrade_prompt)
        TextviewTitle = findViewById(R.id.TextviewTitle)
        button_upgrade = findViewById(R.id.button_upgrade)
        tv_ms = findViewById(R.id.tv_ms)
        sendDelayed = if (tv_ms!!.text.toString().isEmpty()) {
            300
        } else {
            tv_ms!!.text.toString().toLong()
        }
    }


    /**
     * Wires the picker, upgrade, device-select and exit buttons. The upgrade and picker buttons
     * are refused while sendStatus is true.
     */
    @SuppressLint("MissingPermission")
    fun initView() {
        findViewById<TextView>(R.id.button_find).setOnClickListener {

            tv_ms?.clearFocus()
            if (sendStatus) {
                Toast.makeText(this, "Please do not click repeatedly during upgrade", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Request code 1 is matched again in onActivityResult.
            selectFile = false
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, 1)
        }
        findViewById<TextView>(R.id.button_upgrade).setOnClickListener {
            tv_ms?.clearFocus()
            if (sendStatus) {
                Toast.makeText(this, "Please do not click repeatedly during upgrade", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (filePath.isEmpty()) {
                Toast.makeText(this, "Please select an upgrade file", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }


            // An empty field gives 200 bytes and an empty delay gives 300 ms. Both are read fresh
            // on each upgrade click.
            sendByte = if (et_byte!!.text.toString().isEmpty()) {
                200
            } else {
                et_byte!!.text.toString().toInt()
            }
            sendDelayed = if (tv_ms!!.text.toString().isEmpty()) {
                300
            } else {
                tv_ms!!.text.toString().toLong()
            }

            // Set before the load is launched, so a second click hits the guard above.
            sendStatus = true

            GlobalScope.launch {
                loadFileAndUpgrade(this@MainKotlinActivity)
            }
        }

        //sel ble
        findViewById<TextView>(R.id.select_ble).setOnClickListener {
            // Clearing the stored address and name keeps onRestart from reconnecting until a new
            // device is stored.
            upgrading_ConnectCommandFlag = true
            tv_ms?.clearFocus()
            mgattService?.disConnect()
            myApplication.bleMac = ""
            myApplication.bleName = ""
            progressDialog!!.show()
            GlobalScope.launch {
                openBleDeviceScreen(this@MainKotlinActivity)
            }
        }
        findViewById<Button>(R.id.buttonExit).setOnClickListener {
            mgattService?.disConnect()
            finish()
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so only the code's hide or dismiss calls close
     * it.
     */
    fun initProgressDialog() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage("loading...")
        progressDialog!!.setCancelable(false)
    }

    /**
     * Data packets go out on the main dispatcher, while BluetoothCmdSerialSend uses IO.
     */
    fun BluetoothSerialSend(sendData: ByteArray) {
        GlobalScope.launch(Dispatchers.Main) {
            bluetoothSerialSendStep(sendData, this@MainKotlinActivity)
        }


    }

    fun BluetoothSerialSendCopy(sendData: ByteArray) {
        GlobalScope.launch(Dispatchers.Main) {
            bluetoothSerialSendCopyStep(sendData, this@MainKotlinActivity)
        }
    }

    /**
     * Builds the packet at offset sendLenght_byte, stores it in copySendDataTemp and advances the
     * offset. The last, shorter packet is chosen only when sentCount_k equals binFileSize_k and a
     * residual exists.
     */
    @SuppressLint("WrongThread")
    fun FlashUpgrate() {

        val dataBuffer = ByteArray(1033)
        dataBuffer[0] = 0x01         //地址
        dataBuffer[1] = 0x10         //功能码
        dataBuffer[2] = 0xFF.toByte()        //起始地址
        dataBuffer[3] = 0xFE.toByte()
        // Last packet: with a residual of 452, bytes 4 and 5 are 1 and 196, and the frame is 452 +
        // 9 = 461 bytes long.
        if (sentCount_k == binFileSize_k && binFileResidualSize != 0) {

            dataBuffer[4] = (binFileResidualSize / 256).toByte()         //数据长度
            dataBuffer[5] = (binFileResidualSize % 256).toByte()         //数据长度
            dataBuffer[6] = 0
            arraycopy(binFileArray, sendLenght_byte, dataBuffer, 7, binFileResidualSize)
            // 9 = 7 header bytes + 2 CRC bytes. The CRC covers the first RealSendlength - 2 bytes,
            // 459 in the example.
            val RealSendlength = binFileResidualSize + 9
            val crc = CRC_Check(dataBuffer, RealSendlength - 2)  //CRC校验位

            //CRC 低位在前，高位在后
            dataBuffer[RealSendlength - 2] = crc.toByte()
            dataBuffer[RealSendlength - 1] = (crc shr 8).toByte()
            val sendData = ByteArray(RealSendlength)
            arraycopy(dataBuffer, 0, sendData, 0, RealSendlength)
            copySendDataTemp = sendData //保存 准备重发

            BluetoothSerialSend(sendData)
            // Advances the offset past the residual, so it equals the file's full length once the
            // last packet is out.
            sendLenght_byte += binFileResidualSize
            return
        }
        Log.e("upgrade11", "sendLenght_byte=" + sendLenght_byte)
        // 1024 is written as 4 and 0 in bytes 4 and 5.
        dataBuffer[4] = (1024 / 256).toByte()         //数据长度
        dataBuffer[5] = (1024 % 256).toByte()         //数据长度
        dataBuffer[6] = 0


        arraycopy(binFileArray, sendLenght_byte, dataBuffer, 7, 1024) //填充数据
        // CRC over the first 1031 bytes, stored low byte at 1031 and high byte at 1032.
        val crc = CRC_Check(dataBuffer, 1033 - 2)
        dataBuffer[1033 - 2] = crc.toByte()
        dataBuffer[1033 - 1] = (crc shr 8).toByte()
        // Each packet, full or last, is stored in copySendDataTemp. A CRC error reply, or message 1,
        // resends it.
        copySendDataTemp = dataBuffer //保存 准备重发
        BluetoothSerialSend(dataBuffer)
        sendLenght_byte += 1024
    }

    /**
     * Parses one device reply. It checks three patterns in turn: a data ack, an error reply, and
     * the handshake success reply.
     */
    fun BluetoothSerialReceive(receiveData: ByteArray) {
        var crc: Int

        if (receiveData[0] == 0x01.toByte() && receiveData[1] == 0x10.toByte() && receiveData[2] == 0xFF.toByte() && receiveData[3] == 0xFE.toByte()) {
            // The CRC covers the first 6 bytes. toByte keeps the low 8 bits, which must match byte
            // 6, and shr 8 gives the high byte, which must match byte 7.
            crc = CRC_Check(receiveData, 6)
            if (crc.toByte() == receiveData[6] && (crc shr 8).toByte() == receiveData[7]) {
                handle.removeCallbacksAndMessages(null)
                Log.e("upgrade11", "CRC正确")
                crcStatus = true
                // The prefix increment makes both fields the new count: after the third good ack,
                // both are 3.
                sentCount_kFlag = ++sentCount_k
                upgradingFlag = true//开始更新标志
            } else {
                Log.e("upgrade11", "CRC失败")
            }
        }
        //是否收到总的校验错误，则重新发送数据
        if (receiveData[0] == 0x01.toByte() && receiveData[1] == 0x90.toByte()) {
            // A reply starting 01 90 clears pending handle messages and resends the last stored
            // packet.
            handle.removeCallbacksAndMessages(null)
            crcStatus = false //CRC failed
            BluetoothSerialSendCopy(copySendDataTemp)
        }

        //是否无加密成功返回 ==无加密的蓝牙才会返回
        if (receiveData[0] == 0x01.toByte() && receiveData[1] == 0x10.toByte() && receiveData[2] == 0xFF.toByte() && receiveData[3] == 0xFD.toByte() && receiveData[4] == 0.toByte() && receiveData[5] == 0x01.toByte() && receiveData[6] == 0xA0.toByte() && receiveData[7] == 0x2D.toByte()) {
            // A handshake success ends the connect-command loops, shows the upgrade button and
            // clears connectCount, all on the UI thread.
            runOnUiThread {
                connectCount = 0
                upgrading_ConnectCommandFlag = false
                tv_upgrade_prompt!!.text = "Success connected！"
                button_upgrade!!.visibility = View.VISIBLE
                // Cancelling coroutineScope's children stops coroutines already running on it. The
                // scope stays usable, so the upgrade watchdog can start on it later.
                coroutineScope.coroutineContext.cancelChildren()
            }
        }
    }

    /**
     * While linked and the handshake flag is set, sends the handshake every 500 ms. connectCount
     * wraps to 0 once it passes 60.
     */
    fun connectUpdate() {
        GlobalScope.launch(Dispatchers.IO) {
            while (connectStatus && upgrading_ConnectCommandFlag) {
                Thread.sleep(500)
                connectCount++
                if (connectCount > 60) {
                    connectCount = 0
                }

                sendUpgradeConnectCommand()
            }
        }
    }

    /**
     * Sends a fixed 11-byte command through the IO path.
     */
    fun sendUpgradeConnectCommand() {
        val sendData: ByteArray = byteArrayOf(0x01, 0x10, 0xFF.toByte(), 0xFD.toByte(), 0, 0x01, 0x02, 0x00, 0x00, 0xBC.toByte(), 0xB2.toByte())
        BluetoothCmdSerialSend(sendData)
    }

    /**
     * Fixed 11-byte completion frame, sent once after the last packet of an upload.
     */
    fun sendUpgradeCompleteCommand() {
        val sendData: ByteArray = ByteArray(11)
        var sendCnt = 0
        sendData[sendCnt++] = 0x01 // 地址
        sendData[sendCnt++] = 0x10 // 功能码 -- 写命令
        sendData[sendCnt++] = 0xFF.toByte() // 帧ID -- 起始地址高位
        sendData[sendCnt++] = 0xFF.toByte() // 帧ID--起始地址低位
        sendData[sendCnt++] = 0x00
        sendData[sendCnt++] = 0x01 // 数据长度按2字节算
        sendData[sendCnt++] = 0x02
        sendData[sendCnt++] = 0x00 //数据高位
        sendData[sendCnt++] = 0x00 //数据低位
        sendData[sendCnt++] = 0xBD.toByte() // 校验位低位
        sendData[sendCnt++] = 0x50 // 校验位高位

        BluetoothCmdSerialSend(sendData)
    }

    /**
     * Runs the command send on the IO dispatcher.
     */
    fun BluetoothCmdSerialSend(sendData: ByteArray) {
        GlobalScope.launch(Dispatchers.IO) {
            bluetoothCmdSerialSendStep(sendData, this@MainKotlinActivity)
        }
    }

    /**
     * Only when the service is bound, it clears the stored device, drops the link and unbinds.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mgattService != null) {
            myApplication.bleMac = ""
            myApplication.bleName = ""
            mgattService!!.disConnect()
            unbindService(serviceConnection)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful picker result is handled. Any other result leaves filePath unchanged.
        if (resultCode == RESULT_OK && requestCode == 1) {
            val uri = data!!.data
            var path: String? = null
            if (uri != null) {
                // UriUtils resolves the content Uri to a file path. Only the absolute path and the
                // name shown are kept.
                path = UriUtils.getFileAbsolutePath(this, uri)
            }
            val file = File(path)
            filePath = file.absolutePath
            tv_file_name_path!!.text = file.name
        }
        // Set again whether or not a file was picked, so a later return reconnects.
        selectFile = true
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * BIND_AUTO_CREATE creates GattService if it is not running. serviceConnection completes the
     * setup when the binding is made.
     */
    private fun BindingGattService() {
        val intent = Intent(this, GattService::class.java)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }


}
