/*
 * Registered for the three camellia cfb methods; BaseCipher does all the work.
 */
package app.cipher;

public class CamelliaCipher extends BaseCipher{
    public CamelliaCipher(String method, String password) {
        super(method, password);
    }
}
