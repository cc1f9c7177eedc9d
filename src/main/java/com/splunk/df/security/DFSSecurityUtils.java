package com.splunk.df.security;

import com.splunk.df.util.DFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Default DFS certificates: building the default key and trust stores, their password, and the
 * checks made on certificates.
 */
public class DFSSecurityUtils {
	static final Logger logger = Logger.getLogger(DFSSecurityUtils.class);

	/**
	 * Random secret created once per installation, next to the default stores; the default store
	 * password is its content.
	 */
	private static final Path SECRET_FILE = Paths.get(DFSSecurityConstants.DEFAULT_KEYSTORE_PATH).resolveSibling("dfs.secret");
	
	/**
	 * Password of the default key and trust stores (and of the key in them). The same on every
	 * call and process of the installation: it is read from the secret file, which the first call
	 * creates (readable by the owner only).
	 */
	public static synchronized String generateKeyStorePasswd() throws IOException {
		// Two processes may both find no file. createFile then fails for the second one, which
		// reads the first one's secret, so both get the same password.
		if (!Files.exists(SECRET_FILE)) {
			// 24 bytes encode to 32 Base64 characters without padding, because 24 is a multiple of
			// 3.
			byte[] secret = new byte[24];
			new SecureRandom().nextBytes(secret);
			Files.createDirectories(SECRET_FILE.getParent());
			try {
				// createFile fails if the file exists. Requesting POSIX permissions throws
				// UnsupportedOperationException on file systems without them.
				Files.createFile(SECRET_FILE, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				Files.write(SECRET_FILE, Base64.getEncoder().encode(secret));
			} catch (FileAlreadyExistsException e) {
				// created by another process in the meantime
			}
		}
		// The file holds Base64, which is ASCII. trim drops surrounding whitespace, such as a
		// newline added by an editor.
		return new String(Files.readAllBytes(SECRET_FILE), StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Throws DFSException when a certificate in the store is expired or not yet valid.
	 */
	public static void checkCertificateValidity(KeyStore keyStore) throws KeyStoreException {
		// For a key entry the whole chain is checked, so an expired CA certificate in it fails
		// too. Certificate entries are checked one certificate each.
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias)
					: new Certificate[] { keyStore.getCertificate(alias) };
			// A key entry without a chain, such as a secret key, has a null chain and is skipped.
			// Certificates that are not X.509 are never checked.
			for (Certificate cert : chain == null ? new Certificate[0] : chain) {
				try {
					if (cert instanceof X509Certificate) {
						((X509Certificate) cert).checkValidity();
					}
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					// The first invalid certificate ends the scan. Validity is checked against the
					// current time.
					throw new DFSException(logger, String.format("certificate %s in the store is not valid: %s", alias, e.getMessage()));
				}
			}
		}
	}

	public static boolean isCertificateInKeyStore(String ksPath, String ksPassword, X509Certificate cert)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(ksPath)) {
			keyStore.load(in, ksPassword.toCharArray());
		}
		// The store is loaded in full, and a wrong password fails in load. For a key entry only
		// the first certificate of its chain is matched.
		return keyStore.getCertificateAlias(cert) != null;
	}

	/**
	 * True when the certificate's subject common name is in the configured common name list, or
	 * one of its subject alternative names is in the alternative name list (both compared in lower
	 * case). With neither list configured nothing matches.
	 */
	public static boolean checkX509CommonAlternativeNames(X509Certificate cert, SSLConfig sslConfig)
			throws CertificateParsingException, InvalidNameException {
		// Only the certificate's value is lowered here, and contains matches exactly. Names in the
		// configured lists therefore match only when they are already in lower case.
		String[] commonNames = sslConfig.getSearchPeerToDFWCommonNameList();
		if (commonNames != null) {
			// The subject is parsed from its RFC 2253 form. Any one of several CN attributes may
			// match.
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")
						&& Arrays.asList(commonNames).contains(rdn.getValue().toString().toLowerCase())) {
					return true;
				}
			}
		}
		HashSet<String> altNames = sslConfig.getSearchPeerToDFWAltNameList();
		// This is null when the certificate has no subject alternative name extension.
		Collection<List<?>> certAltNames = cert.getSubjectAlternativeNames();
		if (altNames != null && certAltNames != null) {
			// Each entry is a [type, value] list. Entries whose value is a byte array never match.
			for (List<?> altName : certAltNames) {
				// element 1 is a String for DNS, IP, e-mail and URI names
				if (altName.get(1) instanceof String && altNames.contains(((String) altName.get(1)).toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the default key store (the sslConfig certificate chain with its private key) and trust
	 * store (those certificates, the sslConfig CA certificates and those in the legacy CA folder),
	 * both protected by generateKeyStorePasswd(). The private key may be in its own file or in the
	 * certificate file.
	 */
	public static void generateDefaultCertificates() throws Exception {
		SSLConfig sslConfig = SSLConfig.getInstance();
		// Certificates and key are read before the password, so an unreadable PEM fails before the
		// secret file is created.
		if (sslConfig.getCertFile() == null) {
			throw new DFSException(logger, "sslConfig cert_file is needed to create the default DFS certificates");
		}
		// Chains are kept in file order. The first certificate becomes the key entry's own
		// certificate, so it must belong to the private key.
		List<X509Certificate> chain = Pem.readCertificates(sslConfig.getCertFile());
		// With no private key file, the key is looked for in the certificate file.
		String keyFile = sslConfig.getPrivateKeyFile() != null ? sslConfig.getPrivateKeyFile() : sslConfig.getCertFile();
		PrivateKey key = Pem.readPrivateKey(keyFile, sslConfig.getPrivateKeyPassword());
		// One password protects both stores and the key entry, so readers need only the secret
		// file.
		char[] password = generateKeyStorePasswd().toCharArray();

		KeyStore keyStore = KeyStore.getInstance("JKS");
		// load(null, null) initializes an empty store. Without it, setKeyEntry throws
		// KeyStoreException.
		keyStore.load(null, null);
		keyStore.setKeyEntry("dfs", key, password, chain.toArray(new Certificate[0]));

		// Our own chain comes first and takes the low aliases ca0, ca1 and so on.
		List<X509Certificate> trusted = new ArrayList<X509Certificate>(chain);
		if (sslConfig.getCaCertFile() != null) {
			trusted.addAll(Pem.readCertificates(sslConfig.getCaCertFile()));
		}
		// listFiles returns null when the folder is missing or is not a directory. Then no legacy
		// certificates are added.
		File[] legacyFiles = new File(expand(sslConfig.getOldCaCertificateFolder()))
				.listFiles((dir, name) -> name.endsWith(".pem") || name.endsWith(".crt"));
		if (legacyFiles != null) {
			// listFiles gives no defined order. Sorting keeps alias numbering the same between
			// runs.
			Arrays.sort(legacyFiles);
			for (File file : legacyFiles) {
				trusted.addAll(Pem.readCertificates(file.getPath()));
			}
		}
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		for (int i = 0; i < trusted.size(); i++) {
			// Aliases follow position, so a certificate listed twice is stored under two aliases.
			trustStore.setCertificateEntry("ca" + i, trusted.get(i));
		}

		// Any existing store at these paths is overwritten on each call.
		store(keyStore, DFSSecurityConstants.DEFAULT_KEYSTORE_PATH, password);
		store(trustStore, DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH, password);
		logger.info(String.format("default DFS key store %s and trust store %s created (%d trusted certificates)",
				DFSSecurityConstants.DEFAULT_KEYSTORE_PATH, DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH, trusted.size()));
	}

	private static void store(KeyStore keyStore, String path, char[] password) throws GeneralSecurityException, IOException {
		// toAbsolutePath gives a parent even for a bare file name, where getParent alone would
		// return null.
		Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
		try (OutputStream out = new FileOutputStream(path)) {
			keyStore.store(out, password);
		}
	}

	/**
	 * Configured paths may start with $SPLUNK_HOME.
	 */
	private static String expand(String path) {
		// Only the literal "$SPLUNK_HOME" is replaced, wherever it occurs. An unset variable
		// becomes "null".
		return path.replace("$SPLUNK_HOME", String.valueOf(System.getenv("SPLUNK_HOME")));
	}

	/**
	 * PEM reading with BouncyCastle, in a class of its own so that only the master, which builds the
	 * default stores, needs BouncyCastle on its class path.
	 */
	private static class Pem {
		/**
		 * The objects of a PEM file, in file order (certificates, key pairs, PKCS#8 keys, plain or
		 * encrypted).
		 */
		private static List<Object> readPem(String path) throws IOException {
			List<Object> objects = new ArrayList<Object>();
			// The path is expanded here, so every PEM read accepts $SPLUNK_HOME.
			try (PEMParser parser = new PEMParser(Files.newBufferedReader(Paths.get(expand(path)), StandardCharsets.US_ASCII))) {
				// readObject returns null at the end of the input.
				for (Object o; (o = parser.readObject()) != null;) {
					objects.add(o);
				}
			}
			return objects;
		}

		static List<X509Certificate> readCertificates(String path) throws Exception {
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			for (Object o : readPem(path)) {
				// Keys and other objects are skipped, so one combined file can serve as both
				// certificate and key file. A file with no certificate yields an empty list.
				if (o instanceof X509CertificateHolder) {
					certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
				}
			}
			return certs;
		}

		/**
		 * Reads the first private key of the file: PKCS#8 ("PRIVATE KEY", "ENCRYPTED PRIVATE KEY") or
		 * traditional OpenSSL ("RSA PRIVATE KEY", "EC PRIVATE KEY", ..., encrypted when the PEM
		 * headers say so); an encrypted key needs the password.
		 */
		static PrivateKey readPrivateKey(String path, String password) throws Exception {
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// the JDK has neither OpenSSL's key derivation nor the PKCS7Padding names the decryptors ask for
			Provider bc = new BouncyCastleProvider();
			for (Object o : readPem(path)) {
				// This check runs before the type branches, so a missing password gives a
				// DFSException. Otherwise the NullPointerException from password.toCharArray()
				// would be thrown.
				if ((o instanceof PEMEncryptedKeyPair || o instanceof PKCS8EncryptedPrivateKeyInfo) && password == null) {
					throw new DFSException(logger, String.format("the private key in %s is encrypted and sslConfig has no private_key_password", path));
				}
				// Only the first key object counts, and later keys are ignored. PEMKeyPair is an
				// unencrypted traditional key, and PrivateKeyInfo an unencrypted PKCS#8 key.
				if (o instanceof PEMKeyPair) {
					return converter.getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
				} else if (o instanceof PrivateKeyInfo) {
					return converter.getPrivateKey((PrivateKeyInfo) o);
				} else if (o instanceof PEMEncryptedKeyPair) {
					// A wrong password fails inside decryption with a BouncyCastle exception, not
					// a DFSException.
					return converter.getPrivateKey(((PEMEncryptedKeyPair) o)
							.decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(bc).build(password.toCharArray())).getPrivateKeyInfo());
				} else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o)
							.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(password.toCharArray())));
				}
			}
			// Also reached for an empty file or one holding only certificates.
			throw new DFSException(logger, String.format("no private key in %s", path));
		}
	}
}
