/*
 * Exercises DFSSecurityUtils against real certificates. makeCertificates runs the JDK keytool four
 * times into one store, peers.jks, inside a class-wide temporary folder. It then loads that store
 * once into peers, which the tests read by alias through cert(). Each certificate differs in the
 * part one check looks at: a listed common name, a listed alternative name, neither, and a
 * validity window that has already closed.
 */
package com.splunk.df.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.df.util.DFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The checks made on the certificates of the stores and of the peers, on certificates made here with keytool. */
public class DFSSecurityUtilsTest {
	/**
	 * A class rule, so the folder exists before makeCertificates runs and is removed after the
	 * last test.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static final String PASSWORD = "changeit";
	private static KeyStore peers;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		// The common name is capitalised here while the configured list has peer-a, so accepting
		// it shows the name match ignores case.
		keytool("listed", "CN=Peer-A,O=test");
		// The same holds for the alternative name: B.peers.example here against b.peers.example in
		// the list.
		keytool("alt", "CN=peer-b", "-ext", "SAN=dns:B.peers.example");
		keytool("unlisted", "CN=peer-c", "-ext", "SAN=dns:c.peers.example");
		// Starting three days back and valid for one day, this certificate ran out two days before
		// the tests run.
		keytool("expired", "CN=peer-a", "-startdate", "-3d", "-validity", "1");
		peers = load();
	}

	private static KeyStore load() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(dir.getRoot(), "peers.jks"))) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/**
	 * Each call adds a key pair under its alias to the same peers.jks, creating the file on the
	 * first call. Store and key share PASSWORD, and a non-zero keytool exit fails the setup.
	 */
	private static void keytool(String alias, String dname, String... more) throws Exception {
		String[] base = { System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
				"-alias", alias, "-dname", dname, "-keystore", new File(dir.getRoot(), "peers.jks").getPath(), "-storetype", "JKS",
				"-storepass", PASSWORD, "-keypass", PASSWORD };
		String[] cmd = new String[base.length + more.length];
		System.arraycopy(base, 0, cmd, 0, base.length);
		System.arraycopy(more, 0, cmd, base.length, more.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	private static X509Certificate cert(String alias) throws Exception {
		return (X509Certificate) peers.getCertificate(alias);
	}

	@Test
	public void refusesAStoreWithAnExpiredCertificate() throws Exception {
		try {
			DFSSecurityUtils.checkCertificateValidity(peers);
			fail("the expired certificate was accepted");
		} catch (DFSException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("expired"));
		}
		// A fresh copy is loaded so that removing the expired entry leaves the shared peers store
		// unchanged for the other tests, which run in no fixed order.
		KeyStore valid = load();
		valid.deleteEntry("expired");
		// With only the three valid certificates left, the check must return without throwing.
		DFSSecurityUtils.checkCertificateValidity(valid);
	}

	@Test
	public void findsACertificateInAStoreFile() throws Exception {
		KeyStore dfw = KeyStore.getInstance("JKS");
		// Loading with null makes an empty store, which then holds only listed's certificate, as a
		// trusted entry.
		dfw.load(null, null);
		dfw.setCertificateEntry("dfs", cert("listed"));
		File path = new File(dir.getRoot(), "dfw.jks");
		try (FileOutputStream out = new FileOutputStream(path)) {
			dfw.store(out, PASSWORD.toCharArray());
		}
		assertTrue(DFSSecurityUtils.isCertificateInKeyStore(path.getPath(), PASSWORD, cert("listed")));
		assertFalse(DFSSecurityUtils.isCertificateInKeyStore(path.getPath(), PASSWORD, cert("unlisted")));
	}

	@Test
	public void acceptsOnlyPeersWithAListedCommonOrAlternativeName() throws Exception {
		// SSLConfig's String constructor is private, so reflection opens it to parse the JSON
		// below.
		Constructor<SSLConfig> parse = SSLConfig.class.getDeclaredConstructor(String.class);
		parse.setAccessible(true);
		// The verify flag is given as the string true, and the common-name list is comma separated
		// with a space after the comma.
		SSLConfig conf = parse.newInstance("{\"server\":{\"dfs_security\":{\"verify_search_peer_to_dfw_client_certificate\":\"true\","
				+ "\"search_peer_to_dfw_common_name_list\":\"peer-a, other\",\"search_peer_to_dfw_alt_name_list\":\"b.peers.example\"}}}");
		assertTrue(DFSSecurityUtils.checkX509CommonAlternativeNames(cert("listed"), conf));
		assertTrue(DFSSecurityUtils.checkX509CommonAlternativeNames(cert("alt"), conf));
		// peer-c and c.peers.example are on neither list, so this certificate is rejected.
		assertFalse(DFSSecurityUtils.checkX509CommonAlternativeNames(cert("unlisted"), conf));
	}
}
