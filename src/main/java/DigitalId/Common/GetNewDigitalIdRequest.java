/*
 * Carries the fields of a request for a new digital id: the installation's UUID, an access code
 * and a certificate request as text, each set and read through its own getter and setter pair.
 */
package DigitalId.Common;

import java.util.UUID;

/**
 * Data wrapper used for the web service.  No functional code in this
 */
public class GetNewDigitalIdRequest {
    private UUID installationId;
    private String accessCode;
    private String certificateRequest;

    public UUID getInstallationId() {
        return installationId;
    }
    public void setInstallationId(UUID installationId) {
        this.installationId = installationId;
    }
    public String getAccessCode() {
        return accessCode;
    }
    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
    public String getCertificateRequest() {
        return certificateRequest;
    }
    public void setCertificateRequest(String certificateRequest) {
        this.certificateRequest = certificateRequest;
    }
}
