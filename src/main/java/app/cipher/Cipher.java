/*
 * Stateful byte-array transform in which each call continues the previous stream.
 */
package app.cipher;

public interface Cipher {
    public byte[] encrypt( byte[] buf);
    public byte[] decrypt(byte[] buf);
}
