package app.cipher;

/**
 * Mapped to seed-cfb; encrypt and decrypt come from BaseCipher.
 */
public class SeedCipher extends BaseCipher{
    public SeedCipher(String method, String password) {
        super(method, password);
    }
}
