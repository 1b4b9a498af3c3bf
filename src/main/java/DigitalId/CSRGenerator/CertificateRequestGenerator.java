package DigitalId.CSRGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class encapsulates the calls to keytool
 */
public class CertificateRequestGenerator implements ICertificateRequestGenerator{
	
	/**
	 * The CSR file is named after the key alias plus this extension and lives in the working
	 * directory, where keytool writes it and it is read back.
	 */
	private static String SIGNINGREQUESTEXTENSION = ".csr";
	
	/**
	 * Static, so all instances and the static helpers use the values from the most recently
	 * constructed instance.
	 */
	private static String keystorename;
	private static String keystorepass;
	
	/**
	 * keyStoreName is the location where the certificates will be stored. It is passed to keytool as
	 * one argument, spaces included. 
	 * @param keyStoreName - the location where all the keys for generating certificate are stored
	 * @param keyStorePassword - the password for the keystore and its keys
	 */
	public CertificateRequestGenerator(String keyStoreName, String keyStorePassword){
		keystorename = keyStoreName;
		keystorepass = keyStorePassword;
	}

	public static String getKeyStoreName()
	{
		return keystorename;
	}
	
	/**
     * Generates a key pair and a CSR for it. 
     * @param provider - alias of the key pair, also the base name of the CSR file
	 * @return encoded CertificateRequest or NULL in case of error
	 */
	public String GenerateCertificateRequest(String provider)
	{		
		try{
			boolean bret;

			// The alias must hold a key pair before keytool -certreq can export a request for it.
			bret = CertificateRequestGenerator.generateKeyPair(provider);
			bret = CertificateRequestGenerator.generateKeySigningRequest(provider);
			if (!bret)
				return null;

			// A missing CSR file gives null here; toString then throws, and the catch turns that
			// into a null result.
			StringBuffer csr = CertificateRequestGenerator.readKeySigningRequest(provider);
			
			return csr.toString();
		}
		catch (Exception e){
			return null;
		}
	}
	
	/**
	 * keytool -genkey creates an RSA 2048-bit key pair with a self-signed certificate valid 365
	 * days; the key password is the store password.
	 */
	private static boolean generateKeyPair (String keyname) throws Exception
	{
		String[] keyprogarray = {"keytool","-genkey","-dname","O=Example Org","-alias",keyname,"-keypass",keystorepass,"-keystore",
				keystorename,"-storepass",keystorepass,"-validity","365","-keyalg",
				"RSA","-keysize","2048"};

		return CertificateRequestGenerator.runKeytool (keyprogarray,null);
	}
	
	private static boolean generateKeySigningRequest (String keyname) throws Exception
	{
		String[] keyprogarray = {"keytool","-certreq","-alias",keyname,"-file",keyname + SIGNINGREQUESTEXTENSION,
				"-keystore", keystorename, "-storepass", keystorepass, "-keypass",keystorepass};

		return CertificateRequestGenerator.runKeytool (keyprogarray,null);
	}

	/**
	 * Runs keytool and waits for it; true only when it exits with 0, false on I/O error or
	 * interruption. When output is non-null, keytool's standard output is appended to it.
	 */
	private static boolean runKeytool (String[] keyprogarray, StringBuffer output) throws Exception
	{
		Runtime rt = Runtime.getRuntime();

		try
		{
			Process keytool = rt.exec(keyprogarray);

			InputStream keytoolin = keytool.getInputStream();

			// Standard output is read to end of stream before waitFor. Each byte is cast to a char
			// on its own, so only single-byte text comes through unchanged.
			for(int c =keytoolin.read();c!=-1; c= keytoolin.read())
			{
				if (output != null)
					output.append((char) c);
			}
			
		    keytool.waitFor();
		    int exitval = keytool.exitValue();
		    if (exitval ==0)
		    	return true;
		    else
		    	return false;
		}
		catch (IOException ie)
		{
			return false;
		}
		catch (InterruptedException in)
		{
			return false;
		}

	}

	/**
	 * Imports a certificate file under the alias; -noprompt lets keytool accept it without asking
	 * on the console.
	 */
	public static boolean addCertificate(String sourceCertificateFile, String alias, StringBuffer output) throws Exception
	{
		try
		{
			String[] keyprogarray = {"keytool","-import","-file",sourceCertificateFile,"-alias",alias, "-keystore", keystorename, "-storepass", keystorepass, "-trustcacerts", "-noprompt"};

			return CertificateRequestGenerator.runKeytool (keyprogarray,output);
		}
		catch (IOException ie)
		{
			return false;
		}
		catch (InterruptedException in)
		{
			return false;
		}
	}

	public static boolean deleteKey(String keyname) throws Exception
	{
		String[] keyprogarray = {"keytool","-delete","-alias",keyname, "-keystore", keystorename, "-storepass", keystorepass};

		return CertificateRequestGenerator.runKeytool (keyprogarray,null);
	}

	/**
	 * Renames alias keyname to providerOfficeAlias; keytool exits non-zero if the new alias
	 * already exists.
	 */
	public static boolean updateKeyAlias(String keyname, String providerOfficeAlias) throws Exception
	{

		String[] keyprogarray = {"keytool","-changealias","-alias",keyname,"-destalias",providerOfficeAlias, "-keystore", keystorename, "-storepass", keystorepass};

		return CertificateRequestGenerator.runKeytool (keyprogarray,null);
	}

	/**
	 * Returns the body of "<keyname>.csr" without its BEGIN/END lines, each kept line ending in
	 * '\n'; null when the file is missing or unreadable.
	 */
	private static StringBuffer readKeySigningRequest (String keyname) throws Exception
	{

		try
		{
			StringBuffer csrbuf = new StringBuffer();

			String csr = keyname + SIGNINGREQUESTEXTENSION;
			
			File f = new File(csr);
			if (f.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				String csrline = null;			
				while ((csrline = br.readLine())!= null){
					// keep only the body, without the BEGIN/END lines
					if (!(csrline.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----") || (csrline.startsWith("-----END NEW CERTIFICATE REQUEST-----")))){
						csrbuf.append(csrline);
						csrbuf.append('\n');
					}
				}
				br.close();
			}
			else {
				return null;
			}

			return csrbuf;

		}
		catch (FileNotFoundException fe)
		{
			return null;
		}
		catch (IOException ie)
		{
			return null;
		}

	}
}
