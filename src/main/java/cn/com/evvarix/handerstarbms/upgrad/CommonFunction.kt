/*
 * Computes a 16-bit checksum over the first len bytes of a buffer, shifting it bit by bit.
 */
package cn.com.evvarix.handerstarbms.upgrad

object CommonFunction {
    // CRC-16 (Modbus): initial value 0xFFFF, reflected polynomial 0xA001
    fun CRC_Check(DataBuf: ByteArray, len: Int): Int {
        var crc = 0xffff
        for (i in 0 until len) {
            // Masking with 0xff stops negative bytes from sign-extending; len must not exceed
            // DataBuf.size.
            crc = crc xor (DataBuf[i].toInt() and 0xff)
            crc = crc and 0xffff
            for (j in 0..7) {
                val isLSB = crc and 0x01
                crc = crc shr 1
                crc = crc and 0x7fff
                if (isLSB == 1) {
                    crc = crc xor 0xa001
                    crc = crc and 0xffff
                }
            }
        }
        // Result lies in 0..0xFFFF; len 0 returns 0xFFFF.
        return crc
    }
}
