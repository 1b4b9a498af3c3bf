package DigitalId.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Data wrapper used for the web service.  No functional code in this
 */
public class CheckInRequest {
    /**
     * Request to check in, pairing the installation with the certificates CheckIn adds to the
     * list, which is empty at first.
     */
    private UUID installationId;
    private List<Certificate> certificates = new ArrayList<Certificate>();

    public UUID getInstallationId() {
        return installationId;
    }
    public void setInstallationId(UUID installationId) {
        this.installationId = installationId;
    }
    public List<Certificate> getCertificates() {
        return certificates;
    }
}
