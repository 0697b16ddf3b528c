package app.cipher;

/**
 * Mapped to all six aes-*-cfb and aes-*-ofb names; behavior comes from BaseCipher.
 */
public class AesCipher extends BaseCipher{
}
