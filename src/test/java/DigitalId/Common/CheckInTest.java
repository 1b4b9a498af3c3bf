/*
 * Runs CheckIn against a DigitalIdService listening on a free local port, using a key store built
 * entry by entry with the keytool command line. Two CA stores are made once; addCertificate gives
 * each entry a certificate signed by one of them, with the provider and office numbers in its
 * subject and a chosen start date. The store is deleted before each test, so a test sees only the
 * entries it adds, and the service's checkedIn list shows what was actually sent.
 */
package DigitalId.Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CSI.Common.CertificateDetail;
import CSI.Common.CertificateHelper;
import CSI.Common.Log;
import DigitalIdStub.DigitalIdService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckInTest {

	private static final String PASSWORD = "changeit";
	private static File store = new File("checkin-keys");
	private static DigitalIdService stub;

	/**
	 * Prepends the shared store password, merges error output into standard output and fails the
	 * test with that text as the message when keytool exits with a nonzero status.
	 */
	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of("keytool", "-storepass", PASSWORD));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	@BeforeAll
	static void start() throws Exception {
		stub = new DigitalIdService(new File("stub"), new File(System.getProperty("basedir"), "stubs/secure-codes.csv"), 0, false);
		for (String ca : new String[] { "Test CA", "Other CA" }) {
			// The old CA store is deleted first, as -genkeypair fails on an alias that already
			// exists; bc:c marks the key as a CA so -gencert can sign with it.
			new File(ca + ".p12").delete();
			keytool("-genkeypair", "-alias", "ca", "-dname", "CN=" + ca + ", O=Test Org", "-ext", "bc:c", "-keyalg", "EC", "-keystore", ca + ".p12");
			keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca + ".p12", "-file", ca + ".pem");
		}
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	@BeforeEach
	void emptyStore() {
		store.delete();
	}

	/** Adds a key entry to the store whose certificate the CA signs, valid 30 days from startDate. */
	private static void addCertificate(String alias, String ca, String provider, String office, String startDate) throws Exception {
		keytool("-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC", "-keystore", store.getPath());
		keytool("-certreq", "-alias", alias, "-file", alias + ".csr", "-keystore", store.getPath());
		// Start dates are relative: "-1d" begins yesterday, so 30 days cover today, while "-1y"
		// ended about eleven months ago and gives an expired certificate.
		keytool("-gencert", "-alias", "ca", "-keystore", ca + ".p12", "-infile", alias + ".csr", "-outfile", alias + ".pem", "-rfc",
				"-startdate", startDate, "-validity", "30", "-dname", "CN=" + alias + ", OU=ID TYPE OID - 2.16.840.1.113883.3.19.1.1, OU=ID OID - 1.2.3."
				+ provider + ", OU=ID SITE OID - 1.2.3." + office + ", O=Test, EMAILADDRESS=" + alias + "@example.com");
		Files.writeString(Path.of(alias + ".chain"), Files.readString(Path.of(alias + ".pem")) + Files.readString(Path.of(ca + ".pem")));
		// Importing the signed certificate followed by its CA under the key's alias replaces the
		// entry's self-signed certificate with that chain.
		keytool("-importcert", "-noprompt", "-alias", alias, "-file", alias + ".chain", "-keystore", store.getPath());
	}

	/**
	 * Each call uses a new random installation id and always provider 123456; site may be null.
	 */
	private static boolean checkIn(String providerCertIssuedBy, String site) throws Exception {
		return new CheckIn(UUID.randomUUID(), "http://localhost:" + stub.getPort(), providerCertIssuedBy, PASSWORD,
				store.getPath(), new Log("logs")).HandleCheckIn("123456", site);
	}

	@Test
	void checksInAValidCertificateOfTheProviderAndOffice() throws Exception {
		addCertificate("valid", "Test CA", "123456", "0001", "-1d");
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		CertificateDetail detail = CertificateHelper.GetCertificateDetails((X509Certificate) ks.getCertificate("valid"));
		assertEquals("valid@example.com", detail.getEmail());

		// Issuer names are listed with semicolons, as each may hold commas.
		assertTrue(checkIn("CN=Elsewhere;CN=Test CA, O=Test Org", "0001"));
		assertTrue(stub.checkedIn.get(stub.checkedIn.size() - 1).contains("provider 123456, office 0001, signature " + detail.getSignature()));
		// With no site given, the certificates of every site of the provider are checked in.
		assertTrue(checkIn("CN=Test CA, O=Test Org", null));
	}

	@Test
	void sendsNoCertificateOfAnotherProviderOfficeValidityOrIssuer() throws Exception {
		// With the store deleted there is no entry to send, and the call is expected to give
		// false.
		assertFalse(checkIn("", "0001"));

		// Each entry breaks exactly one rule: provider 654321, office 0002, a start a year back,
		// or an issuer not in the list.
		addCertificate("otherProvider", "Test CA", "654321", "0001", "-1d");
		addCertificate("otherOffice", "Test CA", "123456", "0002", "-1d");
		addCertificate("expired", "Test CA", "123456", "0001", "-1y");
		addCertificate("unlisted", "Other CA", "123456", "0001", "-1d");
		int received = stub.checkedIn.size();
		assertFalse(checkIn("CN=Test CA, O=Test Org", "0001"));
		// An unchanged count shows that none of them reached the service.
		assertEquals(received, stub.checkedIn.size());
	}
}
