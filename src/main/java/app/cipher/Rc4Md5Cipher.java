package app.cipher;

/**
 * Mapped to rc4-md5; encrypt and decrypt come from BaseCipher.
 */
public class Rc4Md5Cipher extends BaseCipher{
    public Rc4Md5Cipher(String method, String password) {
        super(method, password);
    }
}
