package cn.com.evvarix.handerstarbms.Utility;

/**
 * Hex text to bytes and back, for the frames that go to and come from the device.
 */
public class Utils {

    /**
     * "0103d000" gives {0x01, 0x03, 0xD0, 0x00}; either case is read, and an odd last digit is
     * left out.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    /**
     * Two lower-case digits a byte, with no separator.
     */
    public static String bytesToHexFun(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
