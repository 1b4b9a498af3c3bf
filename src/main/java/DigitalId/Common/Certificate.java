/*
 * Holds one certificate's provider number, office number, signature and expiry as plain strings,
 * filled by setters and read back through getters when a check-in request is turned into JSON.
 */
package DigitalId.Common;

/**
 * Data wrapper used for the web service.  No functional code in this
 */
public class Certificate {
	
	private String providerNumber;
    private String officeNumber;
	private String signature;
	/**
	 * Expiry is text; the check-in code formats it from the certificate's end date.
	 */
	private String expiry;
	
	public String getProviderNumber() {
		return providerNumber;
	}
	public void setProviderNumber(String providerNumber) {
		this.providerNumber = providerNumber;
	}
	public String getOfficeNumber() {
		return officeNumber;
	}
	public void setOfficeNumber(String officeNumber) {
		this.officeNumber = officeNumber;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getExpiry() {
		return expiry;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

}
