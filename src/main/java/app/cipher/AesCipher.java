/*
 * Class registered in CipherFactory for the six AES methods; BaseCipher does all the work.
 */
package app.cipher;

public class AesCipher extends BaseCipher{
    public AesCipher(String method, String password) {
        super(method, password);
    }
}
