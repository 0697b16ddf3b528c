/*
 * Maps each supported method name to the class that implements it and builds instances by
 * reflection. CipherChannel looks up the class name for its method and passes it to
 * createInstance, with type/value pairs for the method and password; createInstance then finds the
 * matching public constructor.
 */
package app.cipher;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CipherFactory {
	/**
	 * Shared with CipherChannel, which logs construction failures here.
	 */
	public static  Logger logger = Logger.getLogger(CipherFactory.class.getName()) ;
	/**
	 * Double-brace initialisation: an anonymous HashMap subclass fills itself from one map per
	 * family, 14 names in all.
	 */
	public static final Map<String,String> ciphers = new HashMap<String, String>(){{
		Map<String, String> aes = new HashMap<>();
		aes.put("aes-128-cfb", AesCipher.class.getName());
		aes.put("aes-192-cfb", AesCipher.class.getName());
		aes.put("aes-256-cfb", AesCipher.class.getName());

		aes.put("aes-128-ofb", AesCipher.class.getName());
		aes.put("aes-192-ofb", AesCipher.class.getName());
		aes.put("aes-256-ofb",  AesCipher.class.getName());
		putAll(aes);

		Map<String, String> camellia = new HashMap<>();
		camellia.put("camellia-128-cfb",  CamelliaCipher.class.getName());
		camellia.put("camellia-192-cfb",  CamelliaCipher.class.getName());
		camellia.put("camellia-256-cfb",  CamelliaCipher.class.getName());
		putAll(camellia);

		Map<String, String> blowfish = new HashMap<>();
		blowfish.put("bf-cfb",  BlowfishCipher.class.getName());
		putAll(blowfish);

		Map<String, String> seed = new HashMap<>();
		seed.put("seed-cfb",  SeedCipher.class.getName());
		putAll(seed);

		Map<String, String> chaCha20 = new HashMap<>();
		chaCha20.put("chacha20",  ChaCha20Cipher.class.getName());
		chaCha20.put("chacha20-ietf",  ChaCha20Cipher.class.getName());
		putAll(chaCha20);

		Map<String, String> rc4MD5 = new HashMap<>();
		rc4MD5.put("rc4-md5",  Rc4Md5Cipher.class.getName());
		putAll(rc4MD5);

	}};

	// paras holds pairs of (parameter type, argument value)
	public static Object createInstance(String ClassName, Object... paras){
		// Returns null for an odd argument count or a failed no-argument construction, which is only
		// printed. A null or unknown class name or any other reflection failure throws
		// IllegalArgumentException.
		Object instance = null;
		try{
			Class<?> cls = Class.forName(ClassName);
			if(paras.length==0){
				try {
					instance = cls.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if((paras.length&1)==0){

				// Even indices hold types and odd indices values. Example: (String.class, m,
				// String.class, pw) gives types [String, String] and arguments [m, pw].
				Class<?>[] types=new Class[paras.length/2];
				for(int i=0, j=0; i<paras.length; i+=2,j++){
					types[j]=(Class<?>)paras[i];
				}

				// getConstructor matches only a public constructor with exactly these parameter
				// types.
				Constructor<?> constructor = cls.getConstructor(types);

				Object[] realParas=new Object[paras.length/2];
				for(int i=1, j=0; i<paras.length; i+=2,j++){
					realParas[j]=paras[i];
				}
				// An exception thrown inside the constructor, such as BaseCipher's unknown-method
				// check, arrives wrapped and is rethrown inside IllegalArgumentException below.
				instance = constructor.newInstance(realParas);


			}
		}catch(Exception e){
			throw new IllegalArgumentException("cannot create " + ClassName, e);
		}
		return instance;
	}

}
