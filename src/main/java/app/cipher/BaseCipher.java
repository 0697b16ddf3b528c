/*
 * Implements the Shadowsocks stream ciphers on Bouncy Castle. The constructor checks the method
 * against CipherFactory.ciphers and derives a key from the password. encrypt and decrypt each
 * build their own StreamCipher on first use, from a fresh IV or the received one. The method
 * string alone picks key length, IV length, engine and mode, so subclasses only pass it through.
 * Each instance holds one position per direction, so calls must arrive in stream order and an
 * instance serves a single connection.
 */
package app.cipher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Shared body for every registered cipher class; subclasses add no overrides, so both directions
 * behave alike. Shadowsocks stream format: the first encrypt output starts with a random IV, and
 * decrypt buffers the peer's IV (returning empty arrays) until it is complete. State is kept
 * across calls in both directions.
 */
public abstract class BaseCipher implements Cipher{
    /**
     * One generator shared by all instances supplies every encryption IV.
     */
    private static final SecureRandom random = new SecureRandom();
    private final String method;
    private final byte[] key;
    private final int ivLen;
    /**
     * Collects the peer's IV bytes across decrypt calls; it is not read again once decryptor
     * exists.
     */
    private final ByteArrayOutputStream decryptIv = new ByteArrayOutputStream();
    /**
     * Both stay null until the first encrypt or a complete IV, and null is the first-use signal.
     */
    private StreamCipher encryptor, decryptor;

    /** Throws IllegalArgumentException for a method not in CipherFactory.ciphers. */
    protected BaseCipher(String method, String password)
    {
        if (!CipherFactory.ciphers.containsKey(method)) throw new IllegalArgumentException("unknown method " + method);
        this.method = method;
        // Example: aes-192-cfb gives 24; aes-256-ofb and both chacha20 names give 32; bf-cfb,
        // seed-cfb and rc4-md5 give 16.
        int keyLen = method.contains("192") ? 24 : method.contains("256") || method.startsWith("chacha20") ? 32 : 16;
        // Block modes take the block size as IV: 16 for AES, Camellia and SEED, 8 for Blowfish.
        // chacha20 takes an 8-byte nonce and chacha20-ietf a 12-byte one, while rc4-md5 uses 16.
        ivLen = method.equals("chacha20") || method.equals("bf-cfb") ? 8 : method.equals("chacha20-ietf") ? 12 : 16;
        // EVP_BytesToKey with MD5: m0 = MD5(pw), mi = MD5(m(i-1) || pw)
        byte[] pw = password.getBytes(StandardCharsets.UTF_8), m = new byte[0];
        key = new byte[keyLen];
        // Each round adds one 16-byte digest. For 32 bytes, rounds run at i=0 and i=16; for 24,
        // the second round copies only min(16, 8) = 8 bytes.
        for (int i = 0; i < keyLen; i += 16) {
            m = md5(m, pw);
            System.arraycopy(m, 0, key, i, Math.min(16, keyLen - i));
        }
    }

    /**
     * MD5 of a followed by b; an empty a gives the digest of b alone, which seeds the key loop.
     */
    private static byte[] md5(byte[] a, byte[] b)
    {
        MD5Digest d = new MD5Digest();
        d.update(a, 0, a.length);
        d.update(b, 0, b.length);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }

    private StreamCipher newCipher(boolean forEncryption, byte[] iv)
    {
        StreamCipher c;
        // The derived key plus the IV, used as-is by both ChaCha engines and the block modes.
        CipherParameters params = new ParametersWithIV(new KeyParameter(key), iv);
        if (method.equals("rc4-md5")) {
            c = new RC4Engine();
            // RC4 takes no IV, so each stream gets its own 16-byte key, MD5(key || iv).
            params = new KeyParameter(md5(key, iv));
        } else if (method.equals("chacha20")) {
            c = new ChaChaEngine();
        } else if (method.equals("chacha20-ietf")) {
            c = new ChaCha7539Engine();
        } else {
            // The prefix picks the engine; a block method not starting with aes, camellia or bf
            // falls to SEED, which in the map is only seed-cfb.
            BlockCipher b = method.startsWith("aes") ? AESEngine.newInstance() : method.startsWith("camellia") ? new CamelliaEngine()
                    : method.startsWith("bf") ? new BlowfishEngine() : new SEEDEngine();
            // Feedback size is the full block in bits, 128 for AES or 64 for Blowfish. Any name
            // not ending in ofb gets CFB.
            c = method.endsWith("ofb") ? new OFBBlockCipher(b, b.getBlockSize() * 8) : CFBBlockCipher.newInstance(b, b.getBlockSize() * 8);
        }
        c.init(forEncryption, params);
        return c;
    }

    @Override
    public byte[] encrypt( byte[] buf)
    {
        int off = 0;
        byte[] out;
        if (encryptor == null) {
            byte[] iv = new byte[ivLen];
            random.nextBytes(iv);
            encryptor = newCipher(true, iv);
            // The first output is ivLen bytes longer than the input, and an empty buf still yields
            // the IV alone.
            out = new byte[ivLen + buf.length];
            System.arraycopy(iv, 0, out, 0, ivLen);
            off = ivLen;
        } else {
            out = new byte[buf.length];
        }
        // These modes emit one byte per input byte, so the output fills exactly from off onward.
        encryptor.processBytes(buf, 0, buf.length, out, off);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] buf)
    {
        int off = 0;
        if (decryptor == null) {
            // Takes only the bytes the IV still lacks. Example: with ivLen 16, a 10-byte chunk
            // stores 10 and returns empty; a following 20-byte chunk takes 6, builds the decryptor
            // and decrypts the remaining 14.
            off = Math.min(ivLen - decryptIv.size(), buf.length);
            decryptIv.write(buf, 0, off);
            if (decryptIv.size() < ivLen) return new byte[0];
            decryptor = newCipher(false, decryptIv.toByteArray());
        }
        // Once the decryptor exists, off stays 0 and the whole chunk is decrypted.
        byte[] out = new byte[buf.length - off];
        decryptor.processBytes(buf, off, out.length, out, 0);
        return out;
    }
}
