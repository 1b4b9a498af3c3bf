/*
 * Stand-in for the digital ID web service, which can't be had here; it is not that service.
 * It listens on this machine only, accepts the secure codes listed in stubs/secure-codes.csv,
 * signs certificate requests with a CA key of its own made once with keytool, and prints the
 * certificates that are checked in.
 * Start: DigitalIdService <port> [https]
 */
package DigitalIdStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DigitalIdService {

	/** One part only: CheckIn compares the issuer name whole with ProviderCertIssuedBy. */
	public static final String CA_NAME = "CN=Digital ID Stub CA";
	private static final String PASSWORD = "stubpass";
	private static final String ID_ARC = "1.3.6.1.4.1.99999.1";
	private static final String ORGANISATION = "Example Dental Office";

	private final File folder;
	private final File caStore;
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	/** One line for each certificate checked in, as printed. */
	public final List<String> checkedIn = new ArrayList<String>();

	/**
	 * @param folder - where the CA key store (and the https key store) are made once and kept
	 * @param codesFile - lines of "secure code,provider number,office number,name"
	 * @param port - 0 takes a free port
	 */
	public DigitalIdService(File folder, File codesFile, int port, boolean https) throws Exception {
		this.folder = folder;
		folder.mkdirs();
		for (String line : Files.readAllLines(codesFile.toPath())) {
			String[] fields = line.split(",");
			if (!line.startsWith("#") && fields.length == 4)
				codes.put(fields[0].trim(), new String[] { fields[1].trim(), fields[2].trim(), fields[3].trim() });
		}
		caStore = new File(folder, "ca.p12");
		if (!caStore.exists())
			keytool("-genkeypair", "-alias", "ca", "-dname", CA_NAME, "-ext", "bc:c", "-validity", "3650",
					"-keyalg", "RSA", "-keysize", "2048", "-keystore", caStore.getPath(), "-storepass", PASSWORD);

		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (https) {
			File tlsStore = new File(folder, "tls.p12");
			if (!tlsStore.exists())
				keytool("-genkeypair", "-alias", "tls", "-dname", "CN=localhost", "-validity", "3650",
						"-keyalg", "RSA", "-keysize", "2048", "-keystore", tlsStore.getPath(), "-storepass", PASSWORD);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(tlsStore)) {
				keyStore.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
			keyManagers.init(keyStore, PASSWORD.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/api/GetNewDigitalId", this::getNewDigitalId);
		server.createContext("/api/CheckIn", this::checkIn);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Signs the request for the subject that the secure code stands for; 404 for an unknown code. */
	private void getNewDigitalId(HttpExchange exchange) throws IOException {
		File request = null;
		File certificate = null;
		try {
			JsonNode body = readJson(exchange);
			if (body == null)
				return;
			String[] issued = codes.get(text(body, "accessCode"));
			if (issued == null) {
				answer(exchange, 404, "{\"message\":\"unknown secure code\"}");
				return;
			}
			String subject = "CN=" + issued[2] + ", OU=ID TYPE OID - 2.16.840.1.113883.3.19.1.1, OU=ID OID - "
					+ ID_ARC + "." + issued[0] + ", OU=ID SITE OID - " + ID_ARC + "." + issued[1] + ", O=" + ORGANISATION;
			request = File.createTempFile("request", ".csr", folder);
			certificate = new File(request.getPath() + ".pem");
			Files.writeString(request.toPath(), "-----BEGIN NEW CERTIFICATE REQUEST-----\n"
					+ text(body, "certificateRequest") + "-----END NEW CERTIFICATE REQUEST-----\n");
			keytool("-gencert", "-alias", "ca", "-infile", request.getPath(), "-outfile", certificate.getPath(), "-rfc",
					"-validity", "365", "-dname", subject, "-keystore", caStore.getPath(), "-storepass", PASSWORD);
			String chain = Files.readString(certificate.toPath())
					+ keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", caStore.getPath(), "-storepass", PASSWORD);
			System.out.println("Issued " + subject);
			answer(exchange, 200, mapper.writeValueAsString(Map.of("certificateResponse", chain)));
		} catch (IOException e) {
			answer(exchange, 400, mapper.writeValueAsString(Map.of("message", e.getMessage())));
		} finally {
			if (request != null)
				request.delete();
			if (certificate != null)
				certificate.delete();
		}
	}

	/** 200 when the request holds an installation id and at least one certificate with all four fields. */
	private void checkIn(HttpExchange exchange) throws IOException {
		JsonNode body = readJson(exchange);
		if (body == null)
			return;
		String installationId = text(body, "installationId");
		int complete = 0;
		for (JsonNode certificate : body.path("certificates")) {
			String[] fields = { text(certificate, "providerNumber"), text(certificate, "officeNumber"),
					text(certificate, "signature"), text(certificate, "expiry") };
			String line = "Checked in for installation " + installationId + ": provider " + fields[0]
					+ ", office " + fields[1] + ", signature " + fields[2] + ", expiry " + fields[3];
			System.out.println(line);
			checkedIn.add(line);
			if (!List.of(fields).contains(""))
				complete++;
		}
		answer(exchange, (!installationId.isEmpty() && complete > 0) ? 200 : 400, "{}");
	}

	/** The body as JSON, or null after answering 415 when its Content-Type is not JSON. */
	private JsonNode readJson(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.toLowerCase().startsWith("application/json")) {
			answer(exchange, 415, "{\"message\":\"a JSON body is expected\"}");
			return null;
		}
		return mapper.readTree(exchange.getRequestBody());
	}

	private static String text(JsonNode node, String field) {
		return node.hasNonNull(field) ? node.get(field).asText() : "";
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs keytool and gives what it printed; throws when it fails. */
	private static String keytool(String... args) throws IOException {
		List<String> command = new ArrayList<String>(List.of("keytool"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0)
				throw new IOException("keytool failed: " + output.trim());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return output;
	}

	public static void main(String[] args) throws Exception {
		boolean https = args.length > 1 && args[1].equalsIgnoreCase("https");
		DigitalIdService service = new DigitalIdService(new File("target/stub"), new File("stubs/secure-codes.csv"),
				Integer.parseInt(args[0]), https);
		System.out.println("Digital ID web service stand-in listening on " + (https ? "https" : "http")
				+ "://localhost:" + service.getPort() + ", issuer " + CA_NAME);
	}
}
