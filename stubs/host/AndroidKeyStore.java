/*
 * Registers an in-memory AES keystore provider. Generator writes each new key into the static map
 * under its spec's alias, and Store reads it back from there; this class never removes a key.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore, which Robolectric does not have: a provider named
 * AndroidKeyStore with a KeyStore and an AES KeyGenerator. A generated key is kept in memory under
 * the alias of its KeyGenParameterSpec, replacing the entry there, as the device does.
 */
public class AndroidKeyStore extends Provider
{
	/**
	 * Unlike the device keystore, which holds keys outside the app process, keys here live only in
	 * this map, shared by every Store and Generator for the life of the JVM.
	 */
	private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

	public AndroidKeyStore()
	{
		super("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/**
	 * Installs the provider, as the device does at boot.
	 */
	public static void install()
	{
		if (null == Security.getProvider("AndroidKeyStore"))
			Security.addProvider(new AndroidKeyStore());
	}

	/**
	 * The SDK only loads the store and reads its key; the other operations are not stood in for.
	 */
	public static class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return keys.get(alias);
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}
	}

	public static class Generator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec spec;
		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		{
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random)
		{
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			byte[] bytes = new byte[spec.getKeySize() / 8];
			random.nextBytes(bytes);
			// Unlike an Android keystore key, whose getEncoded gives null, this key exposes its
			// raw bytes, and the purposes, modes and authentication rules in the spec are not
			// enforced.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			keys.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
