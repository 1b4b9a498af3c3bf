package DigitalId.Common;

/**
 * Data wrapper used for the web service.  No functional code in this
 */
public class GetNewDigitalIdResponse {
    
	/**
	 * Holds the certificate text the service returns for a new digital ID.
	 */
	public String certificateResponse;
	
	 public String getCertificateResponse() {
		return certificateResponse;
	}

	public void setCertificateResponse(String certificateResponse) {
		this.certificateResponse = certificateResponse;
	}
	
    
}
