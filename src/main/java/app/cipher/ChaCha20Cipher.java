/*
 * Registered for chacha20 and chacha20-ietf; BaseCipher picks the engine by name.
 */
package app.cipher;

public class ChaCha20Cipher extends BaseCipher{
    public ChaCha20Cipher(String method, String password) {
        super(method, password);
    }
}
