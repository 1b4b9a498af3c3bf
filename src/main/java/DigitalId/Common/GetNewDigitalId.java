package DigitalId.Common;

import CSI.Common.CertificateDetail;
import CSI.Common.CertificateHelper;
import CSI.Common.Log;
import CSI.Common.LogEventIDs;

import DigitalId.CSRGenerator.CertificateRequestGenerator;
import DigitalId.CSRGenerator.ICertificateRequestGenerator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Gets a new Digital Id for a secure code from the web service, installs it in the key store under
 * the alias Provider-Office and checks it in.
 *
 */
public class GetNewDigitalId {

	private UUID installationId;
	private String digitalIdWebServiceUrl;
	private String providerCertIssuedBy;
	private Log log;
	private String password;
	private int certificatePreRenewalDays;
	private boolean disableSSLValidation;

    public GetNewDigitalId(UUID installationId, String digitalIdWebServiceUrl,
    		String provCertIssuedBy, Log log, String pw, int certificatePreRenewalDays, boolean disableSSLValidation) {
    	this.installationId = installationId;
    	this.digitalIdWebServiceUrl = digitalIdWebServiceUrl;
    	this.providerCertIssuedBy = provCertIssuedBy;
    	this.log = log;
    	this.password=pw;
    	this.certificatePreRenewalDays = certificatePreRenewalDays;
    	this.disableSSLValidation = disableSSLValidation;
    }

/**
 * Posts a new certificate request with the access code to /api/GetNewDigitalId and imports the
 * certificate of the answer. Returns true once it is installed; returns false on any other status
 * than HTTP 200 or on any error, which is logged, not thrown, and the temporary key is deleted.
 */
public Boolean HandleGetNewDigitalId(String accessCode, ICertificateRequestGenerator certificateRequestGenerator) throws Exception {

		boolean result = false;
		// The key pair is made under a temporary alias until the certificate tells provider and office.
		String tempAlias = UUID.randomUUID().toString();
		File replyFile = new File(tempAlias + ".cer");
		SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try{
			log.LogInformation("GetNewDigitalId Call received",LogEventIDs.ServiceInfo,Log.GeneralCategory);

			String certificateRequest = certificateRequestGenerator.GenerateCertificateRequest(tempAlias);
			if (certificateRequest == null){
				log.LogError("The certificate request could not be generated, no new Digital Id is requested",
						LogEventIDs.ServiceException, Log.UrgentCategory);
				return false;
			}

			GetNewDigitalIdRequest request = new GetNewDigitalIdRequest();
			request.setInstallationId(this.installationId);
			request.setAccessCode(accessCode);
			request.setCertificateRequest(certificateRequest);

			// Stays in force for the check-in that follows, until the finally below.
			if (disableSSLValidation)
				trustAllServers();

			ObjectMapper objectMapper = new ObjectMapper();
			URL url= new URL(new URL(digitalIdWebServiceUrl),"/api/GetNewDigitalId");
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json; utf-8");
			http.setRequestMethod("POST");
			http.connect();
			//send the request, JSON encoded, as the body of the post
			try(OutputStream os = http.getOutputStream()) {
				byte[] input = objectMapper.writeValueAsBytes(request);
				os.write(input, 0, input.length);
				os.flush();
			}

			if (http.getResponseCode()!=200){
				log.LogError("The new Digital Id request is answered with HTTP status "+http.getResponseCode(),
						LogEventIDs.ServiceException, Log.UrgentCategory);
				return false;
			}

			// The answer holds the new certificate in PEM followed by its issuer's.
			GetNewDigitalIdResponse response = objectMapper.readValue(http.getInputStream(), GetNewDigitalIdResponse.class);
			Files.writeString(replyFile.toPath(), response.getCertificateResponse());
			StringBuffer output = new StringBuffer();
			if (!CertificateRequestGenerator.addCertificate(replyFile.getPath(), tempAlias, output)){
				log.LogError("The new certificate could not be imported to the key store. "+output,
						LogEventIDs.ServiceException, Log.UrgentCategory);
				return false;
			}

			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(response.getCertificateResponse().getBytes(StandardCharsets.US_ASCII)));
			CertificateDetail certDetail = CertificateHelper.GetCertificateDetails(certificate);
			String providerOfficeAlias = certDetail.getProviderNumber()+"-"+certDetail.getOfficeNumber();

			// The new Digital Id replaces an older one of the same provider and office.
			CertificateRequestGenerator.deleteKey(providerOfficeAlias);
			CertificateRequestGenerator.updateKeyAlias(tempAlias, providerOfficeAlias);
			log.LogInformation(certDetail.GetCertificateCreatedStatement(accessCode),LogEventIDs.ServiceInfo,Log.GeneralCategory);

			// CheckIn logs its own outcome.
			new CheckIn(installationId, digitalIdWebServiceUrl, providerCertIssuedBy, password,
					CertificateRequestGenerator.getKeyStoreName(), log)
				.HandleCheckIn(certDetail.getProviderNumber(), certDetail.getOfficeNumber());
			result = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
			log.LogError("An Exception occured in HandleGetNewDigitalId method. Message: "+ex.getMessage()+" , Exception: "+ex, LogEventIDs.ServiceException, Log.UrgentCategory);
			result = false;
		}
		finally {
			if (!result)
				CertificateRequestGenerator.deleteKey(tempAlias);
			new File(tempAlias + ".csr").delete();
			replyFile.delete();
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
		}

    	return result;
    }

/**
 * Lets the https connections opened from now on accept any certificate and host name of the service.
 */
private static void trustAllServers() throws Exception
{
	TrustManager[] trustAll = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	} };
	SSLContext sc = SSLContext.getInstance("TLS");
	sc.init(null, trustAll, null);
	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
}

}
