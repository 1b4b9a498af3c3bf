/*
 * Drives GetNewDigitalId end to end with the settings CDAHelper reads from the shipped CDAapp.ini,
 * against two DigitalIdService instances on free ports, one plain http and one https with a
 * self-signed key. Each test starts from a deleted key store at KeyStoreFilePath and installs
 * through a secure code. It then loads the store to check its aliases, chain and subject details,
 * and reads the service's checkedIn lines and Log.GetLastLines to confirm the check-in.
 */
package DigitalId.Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CSI.Common.CertificateDetail;
import CSI.Common.CertificateHelper;
import CSI.Common.Log;
import DigitalId.CSRGenerator.CertificateRequestGenerator;
import DigitalIdStub.DigitalIdService;
import RaltaRio.CDAHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GetNewDigitalIdTest {

	private static CDAHelper helper;
	private static DigitalIdService stub;
	private static DigitalIdService httpsStub;
	private static File store;

	@BeforeAll
	static void start() throws Exception {
		// The settings come from the shipped CDAapp.ini, as the installer reads them.
		Files.copy(Path.of(System.getProperty("basedir"), "CDAapp.ini"), Path.of("CDAapp.ini"), StandardCopyOption.REPLACE_EXISTING);
		// Made only after the copy, since CDAHelper reads CDAapp.ini from the working directory.
		helper = new CDAHelper();
		File codes = new File(System.getProperty("basedir"), "stubs/secure-codes.csv");
		stub = new DigitalIdService(new File("stub"), codes, 0, false);
		// Both share the folder "stub", so they sign with one CA store; the second finds ca.p12
		// already made.
		httpsStub = new DigitalIdService(new File("stub"), codes, 0, true);
		store = new File(helper.getPropValue("KeyStoreFilePath"));
	}

	@AfterAll
	static void stop() {
		stub.stop();
		httpsStub.stop();
	}

	@BeforeEach
	void emptyStore() {
		store.delete();
	}

	/**
	 * The request generator and GetNewDigitalId get the same store path and password, so the
	 * renamed entry lands in the store that load reads; 30 is the pre-renewal day count.
	 */
	private static boolean install(String accessCode, String url, boolean disableSSLValidation) throws Exception {
		String password = helper.getPropValue("JavaKeyStorePassword");
		GetNewDigitalId getNewDigitalId = new GetNewDigitalId(UUID.fromString(helper.getPropValue("InstallationId")),
				url, helper.getPropValue("ProviderCertIssuedBy"), helper.getLog(), password, 30, disableSSLValidation);
		return getNewDigitalId.HandleGetNewDigitalId(accessCode, new CertificateRequestGenerator(store.getPath(), password));
	}

	private static KeyStore load() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, helper.getPropValue("JavaKeyStorePassword").toCharArray());
		}
		return ks;
	}

	@Test
	void installsTheNewIdUnderProviderAndOfficeAndChecksItIn() throws Exception {
		assertTrue(install("7KQ2-MX4P-T9ZA", "http://localhost:" + stub.getPort(), false));

		KeyStore ks = load();
		// The temporary UUID alias has been renamed, so only the provider-office alias remains;
		// this code is expected to map to 123456 and 0001.
		assertEquals(List.of("123456-0001"), Collections.list(ks.aliases()));
		assertTrue(ks.isKeyEntry("123456-0001"));
		java.security.cert.Certificate[] chain = ks.getCertificateChain("123456-0001");
		// Index 1 is the CA, as the service answers with the new certificate followed by its
		// issuer's.
		assertEquals(DigitalIdService.CA_NAME, ((X509Certificate) chain[1]).getSubjectX500Principal().getName());

		// The subject rules: numbers after the last dot, the SHA-1 thumbprint, absent fields null.
		CertificateDetail detail = CertificateHelper.GetCertificateDetails((X509Certificate) chain[0]);
		assertEquals("123456", detail.getProviderNumber());
		assertEquals("0001", detail.getOfficeNumber());
		assertEquals("Jane Example", detail.getName());
		assertTrue(detail.getSignature().matches("[0-9a-f]{40}"));
		assertNull(detail.getEmail());
		assertNull(detail.getAdditionalPartyId());

		assertTrue(stub.checkedIn.get(stub.checkedIn.size() - 1).contains("provider 123456, office 0001, signature " + detail.getSignature()));
		assertTrue(Log.GetLastLines().contains(detail.GetCertificateCreatedStatement("7KQ2-MX4P-T9ZA")));
		assertTrue(Log.GetLastLines().contains("All the client certificates are checked in successfully."));
	}

	@Test
	void anotherOfficeAddsAnEntryAndTheSameCodeReplacesIt() throws Exception {
		String url = "http://localhost:" + stub.getPort();
		assertTrue(install("7KQ2-MX4P-T9ZA", url, false));
		String first = CertificateHelper.GetCertificateDetails((X509Certificate) load().getCertificate("123456-0001")).getSignature();
		assertTrue(install("3HV8-WD6N-R2LC", url, false));
		// Reinstalling the first code deletes 123456-0001 and renames the new key to it, so a
		// different signature shows up there; aliases are sorted because the store gives no fixed
		// order.
		assertTrue(install("7KQ2-MX4P-T9ZA", url, false));

		KeyStore ks = load();
		assertEquals(List.of("123456-0001", "123456-0002"), Collections.list(ks.aliases()).stream().sorted().toList());
		assertNotEquals(first, CertificateHelper.GetCertificateDetails((X509Certificate) ks.getCertificate("123456-0001")).getSignature());
	}

	@Test
	void aRefusedCodeGivesFalseAndLeavesNoKey() throws Exception {
		// The service answers 404 to an unknown or empty code, so the call returns false and its
		// finally deletes the temporary key, leaving an empty store.
		assertFalse(install("NOT-A-CODE", "http://localhost:" + stub.getPort(), false));
		assertFalse(install("", "http://localhost:" + stub.getPort(), false));
		assertEquals(0, load().size());
	}

	@Test
	void disableSSLValidationAcceptsTheSelfSignedHttpsService() throws Exception {
		String url = "https://localhost:" + httpsStub.getPort();
		// Without trust-all, the default trust rejects the self-signed certificate and the caught
		// exception gives false; the finally restores the default socket factory and host name
		// verifier, so a trust-all call leaves nothing in force for later calls.
		assertFalse(install("9BF5-YE3J-K7UQ", url, false));
		assertTrue(install("9BF5-YE3J-K7UQ", url, true));
		assertTrue(httpsStub.checkedIn.get(httpsStub.checkedIn.size() - 1).contains("provider 654321, office 0001"));
	}
}
