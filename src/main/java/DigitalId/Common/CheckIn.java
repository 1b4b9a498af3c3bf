/*
 * Finds the key store's certificates that belong to a given provider, and optionally an office,
 * are valid now and come from a configured issuer, then posts them as one JSON check-in request to
 * the web service. HandleCheckIn loads a JKS store from the configured path with the configured
 * password and reads the certificate type OID from properties rebuilt by reloadProperties. It then
 * filters each alias with the subject helpers, which pull an OID after a fixed marker and keep its
 * last dotted segment. Matching certificates become Certificate objects in a CheckInRequest, and
 * only an HTTP 200 reply counts as success.
 */
package DigitalId.Common;

import CSI.Common.CertificateDetail;
import CSI.Common.CertificateHelper;
import CSI.Common.Log;
import CSI.Common.LogEventIDs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Checks in to the web service all the valid Provider Certificates with the matching Provider and Office Id's provided as parameter.
 *
 */
public class CheckIn {

	/**
	 * Identifier sent with every check-in request.
	 */
	private UUID installationId;
	private String digitalIdWebServiceUrl;
	/**
	 * Semicolon-separated list of accepted issuer names; a blank or null value stops check-in
	 * before the key store is opened.
	 */
	private String providerCertIssuedBy;
	private Log log;
	/**
	 * Replaced with a freshly filled Properties object at the start of every HandleCheckIn call.
	 */
	private Properties props = null;
	/**
	 * Used both to open the key store and to read each private key entry.
	 */
	private String password;
	private String keyStoreFilePath;

    public CheckIn(UUID installationId, String digitalIdWebServiceUrl, 
    		String provCertIssuedBy, String pw, String keyStoreFilePath, Log log) {
    	this.installationId = installationId;
    	this.digitalIdWebServiceUrl = digitalIdWebServiceUrl;
    	this.providerCertIssuedBy = provCertIssuedBy;
    	this.password=pw;
    	this.keyStoreFilePath = keyStoreFilePath;
    	this.log = log;
    }
    
/**
 * Returns true only when at least one certificate matched and the service answered 200. A blank
 * issuer setting, no matches, a non-200 reply or any exception gives false, and exceptions are
 * logged rather than thrown.
 */
public boolean HandleCheckIn(String providerNo, String providerSite) throws Exception {
        	
		boolean result = false;
		try{
			log.LogInformation("Checkin Call received",LogEventIDs.ServiceInfo,Log.GeneralCategory);
			
			if (CertificateHelper.IsNullOrWhiteSpace(this.providerCertIssuedBy)){
				log.LogError("ProviderCertIssuedBy value is not provided in icd.ini for config file, no Checkin will be performed", 
						LogEventIDs.ServiceException, Log.UrgentCategory);
				return false;
			}
			
			List<X509Certificate> client_certificates = new ArrayList<X509Certificate>();
			
			// Properties are rebuilt from the fixed defaults on every call; the key store is the
			// configured keyStoreFilePath.
			props = new Properties();
			reloadProperties(props); 
			// The same passphrase unlocks the store and every key entry read below.
			char[] passphrase = password.toCharArray();
			
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream keyStoreFile = new FileInputStream(keyStoreFilePath)) {
				ks.load(keyStoreFile, passphrase);
			}
			
			// reloadProperties sets this key, so this is the fixed certificate type OID used in
			// the subject match below.
			String certTypeOID = props.getProperty("CertTypeOID");

			Enumeration<String> e = ks.aliases();
			String alias = "";

			// Split on every semicolon, as issuer names hold commas, with limit -1 keeping trailing
			// empty entries. Each entry is compared whole and exactly with the issuer name.
			String [] issuerArray = this.providerCertIssuedBy.split(";", -1);
			
			// For example, an issuer setting of "A;B" accepts a certificate only when its issuer
			// name equals "A" or "B" exactly.
			ArrayList<String> issuerList = new ArrayList<String>(Arrays.asList(issuerArray));
			
			while(e.hasMoreElements())
			{
				alias = e.nextElement();
				
				// Aliases with no certificate, or with a certificate that is not X.509, are
				// skipped.
				if (ks.getCertificate(alias)==null || 
						!(ks.getCertificate(alias) instanceof X509Certificate))
					continue;

				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

				String subj = cert.getSubjectDN().toString();
				
				// Issuer names are compared in the exact form getName returns, so configured names
				// must be written that way.
				String issuer = cert.getIssuerDN().getName();

				// The cast requires every alias with an X.509 certificate to be a private key
				// entry; any other entry type throws, and the outer catch ends the call with
				// false.
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(passphrase));
				
				privateKeyEntry.getPrivateKey();
				
				// if (providerOfficeId doesn't match then continue with loop
				if (providerSite == null && certTypeOID ==null){
					// This branch compares the whole provider OID with the provider number,
					// without cutting it to its last segment and without checking the office.
					String pID = getProviderOIDFromCert(subj);
					
					//Collect the certificate if the provider id matches
					if (pID.equals(providerNo)){
						
						// Validity is checked against the current time and includes both end
						// dates, since before and after are strict comparisons.
						Date now = Calendar.getInstance().getTime();
						if (now.before(cert.getNotBefore())             //certificate is not within the validity period
					              || now.after(cert.getNotAfter())) {
							continue;
						}

						if (!(issuerList.contains(issuer)))
							continue;
						
						client_certificates.add(cert);
						
					}

					continue;
				}
				
				// The certificate type is found by a plain substring search of the subject's
				// string form for the marker followed by the OID.
				if (subj.contains("ID TYPE OID - "+certTypeOID)){
				
					String pOid = getProviderOIDFromCert(subj);
					String pID = getProviderIDFromOID (pOid);
					// if (providerOfficeId doesn't match then continue with loop 
					if (!pID.equals(providerNo))
						continue;
					
					String sOid = getOfficeOIDFromCert (subj);
					String sID = getOfficeIDFromOID (sOid);
					// if a site is given and providerOfficeId doesn't match then continue with loop 
					if (providerSite != null && !sID.equals(providerSite))
				           continue;
					
					Date now = Calendar.getInstance().getTime();
					if (now.before(cert.getNotBefore())             //certificate is not within the validity period
				              || now.after(cert.getNotAfter())) {
						continue;
					}
					
					if (!(issuerList.contains(issuer)))
						continue;
					
					client_certificates.add(cert);
				}
			}
			
			//Here all the valid client certificates from JKS with the matching Provider and Site Id stored in a list.
			if (client_certificates.size() == 0){
				// An empty match list skips the HTTP call entirely and reports false.
				log.LogInformation("No valid client certificates found to be checked in.",LogEventIDs.ServiceInfo,Log.GeneralCategory);
				return false;
			}
			
			log.LogInformation("Total of "+client_certificates.size()+" valid Client Certificates found to be checked in.",LogEventIDs.ServiceInfo,Log.GeneralCategory);
			CertificateDetail certDetail = null;
			
			CheckInRequest checkInReq = new CheckInRequest();
			checkInReq.setInstallationId (this.installationId);
			// One formatter is shared across the loop; the Z pattern adds the numeric offset of
			// the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			
			for (X509Certificate clientCertificate: client_certificates){
				
				// Provider number, office number and signature come from CertificateHelper; only
				// the expiry is derived here, from the certificate's end date.
				certDetail = CertificateHelper.GetCertificateDetails(clientCertificate)	;
				
				Certificate certificate = new Certificate();
				
				certificate.setProviderNumber(certDetail.getProviderNumber());
				certificate.setOfficeNumber(certDetail.getOfficeNumber());
				certificate.setSignature(certDetail.getSignature());
				certificate.setExpiry(sdf.format(clientCertificate.getNotAfter()));
				// Each certificate is appended to the request's own list, so CheckInRequest must
				// supply a list that is not null.
				List<Certificate> certificates= checkInReq.getCertificates();
				certificates.add(certificate);			    
			 }
			
			try
			{
				ObjectMapper objectMapper = null;
				// The absolute path replaces any path in the configured base URL and keeps only
				// its scheme, host and port.
				URL url= new URL(new URL(digitalIdWebServiceUrl),"/api/CheckIn");
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				// Output must be enabled before connecting so the request body can be written.
				http.setDoOutput(true);
			    http.setRequestProperty("Content-Type", "application/json; utf-8");
				http.setRequestMethod("POST");
				http.connect();
				//send the check-in request, JSON encoded, as the body of the post
				try(OutputStream os = http.getOutputStream()) {
					objectMapper = new ObjectMapper();
					// Jackson writes the request through its getters, so each Certificate appears
					// with its four string fields.
					byte[] input = objectMapper.writeValueAsBytes(checkInReq);
				    os.write(input, 0, input.length);	
				    os.flush();
				}
				
				// Reading the response code completes the exchange; any status other than 200,
				// including other 2xx codes, counts as failure.
				result = http.getResponseCode()==200;

				if (result) {
					log.LogInformation("All the client certificates are checked in successfully.",LogEventIDs.ServiceInfo,Log.GeneralCategory);
				}
				
			}
			catch(Exception ex){
				// Network and serialization failures are logged here and so never reach the outer
				// catch.
				ex.printStackTrace();
				log.LogError("An Exception received from Http Request in certificate CheckIn. Message: "+ex.getMessage()+" , Exception: "+ex.toString(), LogEventIDs.ServiceException, Log.UrgentCategory);
				result = false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			log.LogError("An Exception occured in HandleCheckIn method. Message: "+ex.getMessage()+" , Exception: "+ex, LogEventIDs.ServiceException, Log.UrgentCategory);
			result = false;
		}	
		
		
    	return result;
    }

/**
 * Fills the given Properties with fixed defaults and overwrites any keys of the same name; nothing
 * is read from a file.
 */
public static void reloadProperties(Properties defs)
{
    if (defs == null)
        defs = new Properties();

    defs.setProperty("TranType",                    "HL7");
    defs.setProperty("CertTypeOID",                "2.16.840.1.113883.3.19.1.1");
    
    defs.setProperty("ICADirectory",                "C:\\eclipse\\workspace\\jica\\src");
    defs.setProperty("Debug",                       "Yes");
    defs.setProperty("ShareLineWithCCD",       "No");
    defs.setProperty("ControlCCD",             "No");
    defs.setProperty("Log",                    "Yes");
    defs.setProperty("AppendLog",              "No");
    defs.setProperty("TimeoutSeconds",         "20");
    defs.setProperty("TransactionTimeoutSeconds","120");
    defs.setProperty("StayAliveSeconds",        "60");
    defs.setProperty("CCDTimeoutSeconds",     "120");
    defs.setProperty("Ver2OutstandingCarrierID", "999000");
    defs.setProperty("OutputEBXMLFile",    "No");
    defs.setProperty("NeedsPassword",      "No");
    
    defs.setProperty("CertLocation",   "providerkeys");
    defs.setProperty("AuthLocation",   "cacerts");
    defs.setProperty("InputFile",          "input");
    defs.setProperty("OutputFile",         "output");

}

/**
 * Returns null when ICADirectory is unset, and getFile then treats the name as a relative
 * location.
 */
public static String getDirectory(Properties rdi)
{
	return  rdi.getProperty("ICADirectory");
}

/**
 * With the defaults from reloadProperties this is the CertLocation name inside the ICADirectory
 * path; without a directory the name is relative to the working directory.
 */
public static File getFile(Properties props)
{
    String filename = props.getProperty("CertLocation");

    if (getDirectory(props) != null)
        return new File(getDirectory(props),filename);
    else
        return new File(filename);
}

/**
 * Returns null when the subject lacks the marker; the 12 added to the index is the marker's
 * length, so the OID starts right after it.
 */
protected static String getProviderOIDFromCert(String subj){

	String provOID = null;
	int idx = subj.indexOf("OU=ID OID - ");
	
	if (idx != -1){
		
		// the OID ends at the next space, comma or the end of the subject
		int idx2 = idx + 12;
		while ((idx2 < subj.length()) && (subj.charAt(idx2)!= ' ') && (subj.charAt(idx2) != ',')){
			idx2++;
		}
		
		provOID = subj.substring(idx + 12, idx2);
	}

	return provOID;
}
protected static String getProviderIDFromOID (String poid){

	if (poid.lastIndexOf('.') != -1)
		return poid.substring (poid.lastIndexOf('.')+1, poid.length());
	else return  poid;
		
}

protected static String getOfficeOIDFromCert (String subj){
	
	String officeOID = null;
	
	// The 14 used below is this marker's length; unlike the provider marker it has no OU= prefix,
	// so a plain substring search finds it in any attribute.
	int idx = subj.indexOf("ID SITE OID - ");
	
	if (idx != -1){
		
		// the OID ends at the next space, comma or the end of the subject
		int idx2 = idx + 14;
		while ((idx2 < subj.length()) && (subj.charAt(idx2)!= ' ') && (subj.charAt(idx2) != ',')){
			idx2++;
		}
		
		officeOID = subj.substring(idx + 14, idx2);		
		
	}
	
	return officeOID;

}

protected static String getOfficeIDFromOID (String soid){

	if (soid.lastIndexOf('.') != -1)
		return soid.substring (soid.lastIndexOf('.')+1, soid.length());
    else 
    	return soid;
		
}


}
