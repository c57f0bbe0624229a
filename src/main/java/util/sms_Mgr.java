package util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class sms_Mgr {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    // DhcpInfo holds addresses as little-endian ints: the first octet is the lowest byte
    public static InetAddress intToInetAddress(int address) {
        byte[] octets = {(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
        try {
            return InetAddress.getByAddress(octets);
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
