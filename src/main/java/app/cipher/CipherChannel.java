/*
 * Wraps a ChannelBase connection so every byte in either direction passes through one Cipher built
 * from ProxyConfig's method and password. Traffic is encrypted or decrypted in place in the
 * caller's buffer. onConnected first sends the encrypted target-address header, then marks the
 * handshake done.
 */
package app.cipher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import app.net.ChannelBase;

public class CipherChannel extends ChannelBase {
	public boolean             handshakeDone;
	public ProxyConfig  config;
	public Cipher  cipher;

	/**
	 * config must be non-null. An unknown method or failed construction is logged, the socket is
	 * closed and an IOException thrown.
	 */
	public CipherChannel(ProxyConfig config, Selector selector) throws IOException {
		super(config.Address, selector);
		this.config = config;
		String method = config.method;
		String password = config.password;
		try {
			cipher = (Cipher) CipherFactory.createInstance(CipherFactory.ciphers.get(method),String.class, method, String.class, password);
		}catch(Exception e){
			CipherFactory.logger.info(e.getMessage());
			channel.close();
			throw new IOException("no cipher for method " + method, e);
		}
	}

	@Override
	public void processIncoming(ByteBuffer realBuffer) {
		// Reads limit() bytes, so the buffer must be flipped with position 0. The result replaces
		// its contents and is flipped for reading; it can be shorter, or empty, while the IV
		// arrives.
		byte[] arr = new byte[realBuffer.limit()];
		realBuffer.get(arr);
		byte[] realDecipher = cipher.decrypt(arr);
		realBuffer.clear();
		realBuffer.put(realDecipher);
		realBuffer.flip();
	}

	@Override
	public void processOutgoing(ByteBuffer realBuffer) {
		byte[] arr = new byte[realBuffer.limit()];
		realBuffer.get(arr);

		// The first call adds ivLen bytes, so the buffer needs room beyond the input.
		byte[] realEncipher = cipher.encrypt(arr);

		realBuffer.clear();
		realBuffer.put(realEncipher);
		realBuffer.flip();
	}

	@Override
	public boolean isEstablished() {
		return handshakeDone;
	}

	@Override
	public void onConnected(ByteBuffer realBuffer) throws IOException {
		realBuffer.clear();
		// Header: type 3, one length byte, the host name in the platform default charset, then the
		// port as two big-endian bytes. Being the first encrypt, it carries the IV in front.
		realBuffer.put((byte)0x03);//Socks5.ATYP_DOMAIN
		byte[] domainBytes = destAddress.getHostName().getBytes();
		realBuffer.put((byte)domainBytes.length);
		realBuffer.put(domainBytes);

		realBuffer.putShort((short)destAddress.getPort());
		realBuffer.flip();
		byte[] arr = new byte[realBuffer.limit()];
		realBuffer.get(arr);
		realBuffer.clear();
		byte[] realEncipher = cipher.encrypt(arr);
		realBuffer.put(realEncipher);
		realBuffer.flip();
		if (write(realBuffer, true)) {
			handshakeDone = true;
			onWriteComplete();
		} else {
			handshakeDone = true;
			onWritePending();
		}
	}

	@Override
	public void onDisconnected() {
		config = null;
		cipher =  null;
	}
}
