/*
 * Reads and writes 16- and 32-bit fields in a byte array at an offset, most significant byte
 * first, and formats an IPv4 address held in an int as text.
 */
package app.packet;

/**
 * Big-endian reads and writes of packet fields.
 */
public class PacketBytes {
    public static short readShort(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension, so the bytes 0x12 0xFF give 0x12FF rather than a
        // negative mix.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Dotted IPv4 text: 0x7F000001 gives "127.0.0.1".
     */
    public static String ipToString(int ip) {
        // The top octet is shifted with >>>, so an address such as 200.x is not printed as a
        // negative number; the lower octets are masked with 0xFF.
        return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
