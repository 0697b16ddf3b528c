/*
 * Reads source and destination ports as the first two 16-bit fields starting at Offset in a shared
 * packet buffer.
 */
package app.packet;

public class PortView {
    public byte[] Data;
    public int Offset;

    public PortView(byte[] data, int offset) {
        this.Data = data;
        this.Offset = offset;
    }

    public short getSourcePort() {
        return PacketBytes.readShort(Data, Offset + 0);
    }

    public short getDestinationPort() {
        return PacketBytes.readShort(Data, Offset + 2);
    }

    @Override
    public String toString() {
        // Ports come back as signed shorts, so they are masked to print 0 to 65535; for example,
        // -1 prints as 65535.
        return String.format(("%d->%d"),
                getSourcePort() & 0xFFFF,
                getDestinationPort() & 0xFFFF
        );
    }
}
