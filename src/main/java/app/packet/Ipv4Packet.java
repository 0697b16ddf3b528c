/*
 * Reads and writes IPv4 header fields in place in a caller-supplied byte array, using PacketBytes
 * for the multi-byte fields. Every offset assumes the header starts at index 0 of the array.
 */
package app.packet;

public class Ipv4Packet {
    public byte[] data;

    public Ipv4Packet(byte[] data, int len) {
        this.data = data;
    }

    /**
     * Resets version/header length, TOS, total length, identification, flags/fragment offset and
     * TTL; protocol, checksum and both addresses are left untouched.
     */
    public void resetHeader() {
        data[0] = (byte) 0x45;//Version=4,HeaderLength=20
        data[1] = 0;//TOS
        setTotalLength(0);

        //Identification(数据包标识，指定一个独一无二的号码给这个数据包)
        PacketBytes.writeShort(data, 4, (short) 0);

        //Flags+Fragment offset
        PacketBytes.writeShort(data, 6, (short) 0);

        data[8] = 64;//TTL
    }

    /**
     * 全部包长度
     */
    public int getTotalLength() {
        // Masked with 0xFFFF so lengths above 32767 stay positive; a stored short of -32768
        // returns 32768.
        return PacketBytes.readShort(data, 2) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        PacketBytes.writeShort(data, 2, (short) value);
    }

    /**
     * 4个bit,(最小为20字节，最大为60字节)
     */
    public int getHeaderLength() {
        // The low nibble counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
        return (data[0] & 0x0F) * 4;
    }

    /**
     * 传输层协议类型
     */
    public byte getProtocol() {
        return data[9];
    }

    public int getDestinationAddress() {
        return PacketBytes.readInt(data, 16);
    }

    public void setDestinationAddress(int value) {
        PacketBytes.writeInt(data, 16, value);
    }

    public int getSourceAddress() {
        return PacketBytes.readInt(data, 12);
    }

    public void setSourceAddress(int value) {
        PacketBytes.writeInt(data, 12, value);
    }

    @Override
    public String toString() {
        return String.format(("%s->%s Pro=%s,HLen=%d"),
                PacketBytes.ipToString(getSourceAddress()),
                PacketBytes.ipToString(getDestinationAddress()),
                getProtocol(),
                getHeaderLength()
        );
    }
}
