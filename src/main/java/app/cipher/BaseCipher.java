package app.cipher;

import java.io.ByteArrayOutputStream;

/**
 * Shared body for every registered cipher class; subclasses add no overrides, so both directions
 * behave alike.
 */
public abstract class BaseCipher implements Cipher{
    @Override
    public byte[] encrypt( byte[] buf)
    {
        ByteArrayOutputStream encryptByteStream=new ByteArrayOutputStream();
        // no cipher engine is set up, so this always fails
        throw new NullPointerException();
    }

    @Override
    public byte[] decrypt(byte[] buf)
    {
        ByteArrayOutputStream decrptBByteStream = new ByteArrayOutputStream();
        // no cipher engine is set up, so this always fails
        throw new NullPointerException();
    }
}
