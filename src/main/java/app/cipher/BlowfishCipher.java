/*
 * Registered for bf-cfb; key, IV and stream handling all come from BaseCipher.
 */
package app.cipher;

public class BlowfishCipher extends BaseCipher{
    public BlowfishCipher(String method, String password) {
        super(method, password);
    }
}
