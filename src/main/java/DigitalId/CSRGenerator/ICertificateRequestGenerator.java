/*
 * Contract for producing an encoded certificate request for a provider.
 */
package DigitalId.CSRGenerator;

public interface ICertificateRequestGenerator {
	public String GenerateCertificateRequest(String provider);
}
