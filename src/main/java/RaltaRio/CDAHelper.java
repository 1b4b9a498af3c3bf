/*
 * Reads CDAapp.ini from the working directory, picks a locale from its Language value, loads the
 * translation bundle, and creates a log in LogFolder; both forms take their text and settings from
 * it.
 */
package RaltaRio;

import CSI.Common.CertificateHelper;
import CSI.Common.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.ini4j.Wini;

public class CDAHelper {
	private String  language = null;
	private ResourceBundle rb = null;
	private Wini ini;
	private String inifile="CDAapp.ini";
	private Log log;

	/**
	 * The ini must be loaded first, because i18n and the log folder both read from it.
	 */
	public CDAHelper() throws FileNotFoundException, IOException {
		ini =new Wini(new File(inifile));
		i18n();
		log = new Log(getPropValue("LogFolder"));
	}
	
	// Text Translation
	public String tt(String value) {
		if (rb!=null)
			return rb.getString(value);
		else
			return value;
	}
	
	public Log getLog() {
		return log;
	}
	
	public String getPropValue(String key) {
		return ini.get("CDAServices", key);
	}
	
	public boolean IsNullOrWhiteSpace(String s) {
		return CertificateHelper.IsNullOrWhiteSpace(s);
	}
	
	private void i18n() {
		language  = getPropValue("Language");
		if(!CertificateHelper.IsNullOrWhiteSpace(language) && !language.equalsIgnoreCase("en")) {
			// E.g. Language "fr" sets Locale("fr","FR"); a blank value or "en" keeps the JVM
			// default, and getBundle below then resolves for whichever default is in force.
			Locale.setDefault(new Locale(language.toLowerCase(), language.toUpperCase()));
		}
		rb = ResourceBundle.getBundle("RaltaRio/resources/recource_boundle");
	}
}
