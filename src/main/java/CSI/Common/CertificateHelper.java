/*
 * Turns an X.509 certificate into a CertificateDetail by reading values out of the subject name,
 * hashing the encoded certificate and splitting identifiers out of issuer strings. For each enum
 * field, GetCertFieldDetail supplies the marker text to find and how many characters to skip.
 * GetFieldValue applies that marker to the comma-split RFC 2253 subject. The thumbprint and
 * derived numbers are filled in afterwards, so the issuer fields must be set before the numbers
 * are derived from them.
 */
package CSI.Common;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 Represents some helper methods for retrieving specific fields from ID Certificates
 
*/
public class CertificateHelper
{

	/**
	Gets the Certificate Details of the passed in X509 Certificate as a strongly-typed object
	@param certificate The X509 Certificate
	@return A strongly-typed object representing the fields contained in the passed in X509 Certificate

	*/
	public static CertificateDetail GetCertificateDetails(X509Certificate certificate) throws Exception 
	{
		CertificateDetail certDetails = new CertificateDetail();
		// Each field is looked up on its own; a missing subject component leaves that property
		// null rather than failing the whole call.
		certDetails.setName(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.Name)));
		certDetails.setEmail(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.Email)));

		certDetails.setIssuer(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.Issuer)));
		certDetails.setPartyType(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.PartyType)));
		certDetails.setPartyIssuer(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.PartyIssuer)));
		certDetails.setSiteIssuer(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.SiteIssuer)));
		certDetails.setAdditionalPartyId(GetFieldValue(certificate, GetCertFieldDetail(CertSubjectFields.AdditionalPartyId)));
		certDetails.setExpiry(certificate.getNotAfter()); 


		// Any failure while encoding or hashing is swallowed, so the method still returns, with
		// signature left null.
		MessageDigest md = null;
		byte[] der = null ;
		// SHA-1 thumbprint of the encoded certificate
	    try
	    {
	    	md = MessageDigest.getInstance("SHA-1");
			der = certificate.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			// A SHA-1 digest is 20 bytes, giving a 40-character lowercase hex string.
			String thumbPrint = hexify(digest);
			certDetails.setSignature(thumbPrint);
	    } catch (Exception ex)
	    {
	    	
	    }
		if (!IsNullOrWhiteSpace(certDetails.getPartyIssuer()))
		{
			int pos = certDetails.getPartyIssuer().lastIndexOf(".");
			certDetails.setProviderNumber(certDetails.getPartyIssuer().substring(pos+1));
		}

		if (!IsNullOrWhiteSpace(certDetails.getSiteIssuer()))
		{
			int pos = certDetails.getSiteIssuer().lastIndexOf(".");
			certDetails.setOfficeNumber(certDetails.getSiteIssuer().substring(pos+1));
		}

		return certDetails;
	}
	
	public static boolean IsNullOrWhiteSpace(String s) {
		// True for null, "" and whitespace-only text.
		return s == null || s.isBlank();
	}

	private enum CertSubjectFields
	{
		Name,
		Email,
		Issuer,
		PartyType,
		PartyIssuer,
		SiteIssuer,
		AdditionalPartyId
	}

   /**
    * Pairs the marker that identifies a subject component with the number of leading characters to
    * drop from the trimmed component to reach its value.
    */
   private static class CertFieldDetail
    {
        private String lineIdentifier;
        private int startingIndex;
        public CertFieldDetail(String lineIdentifier, int startingIndex)
        {
            this.lineIdentifier = lineIdentifier;
            this.startingIndex = startingIndex;
        }
        public String getLineIdentifier()
        {
            return this.lineIdentifier;
        }
        public int getStartingIndex()
        {
            return this.startingIndex;
        }
    }

    
    private static String GetFieldValue(X509Certificate certificate, CertFieldDetail certFieldDetail)
    {
        try
        {
            // The email address OID is written as E so that the "E=" marker can find it.
            String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of("1.2.840.113549.1.9.1", "E"));
            // Uses the RFC 2253 form of the subject name, with the email address OID written as E.
            // The limit of -1 keeps trailing empty parts.
            String[] certSubjects = subject.split("\\,", -1);
            String matchingSubjectLine = null;
            for (String s: certSubjects) {
            	// Matching is case-insensitive and by substring anywhere in the component, and the
            	// first component that matches wins; the value is then cut from the original text,
            	// so its case is kept.
            	if (s.toUpperCase().indexOf(certFieldDetail.getLineIdentifier())>-1) {
            		matchingSubjectLine = s;
            		break;
            	}
            }

            if (matchingSubjectLine == null)
                return null;
            else
                return matchingSubjectLine.trim().substring(certFieldDetail.getStartingIndex()).trim();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static CertFieldDetail GetCertFieldDetail(CertSubjectFields field) throws Exception
    {
    	switch(field)
    	{
    	case Name:
			return new CertFieldDetail("CN=", 3);

		case Email:
			return new CertFieldDetail("E=", 2);

		case Issuer:
			return new CertFieldDetail("O=", 2);

		case PartyType:
			// The skip count equals the marker length, so "OU=ID TYPE OID - X" yields "X".
			return new CertFieldDetail("OU=ID TYPE OID - ", 17);

		case PartyIssuer:
			// The marker omits the leading O, but the skip of 12 assumes the component starts with
			// "OU=ID OID - ", which is 12 characters.
			return new CertFieldDetail("U=ID OID - ", 12);

		case SiteIssuer:
			return new CertFieldDetail("OU=ID SITE OID - ", 17);

		case AdditionalPartyId:
			return new CertFieldDetail("OU=ID INDIVID OID - ", 20);

		default:
			// This is reached only for an enum constant that has no case above; today every
			// constant has one.
			throw new Exception("Field Type: " + field + " is not implemented to be read from certificate subject");
		
    	}
	}
    
    
    /**
     * Each byte is written as its high nibble then its low nibble, so 0x3F becomes "3f". Masking
     * before the shift keeps a negative byte such as 0xFF from sign-extending, giving index 15.
     */
    private static String hexify(byte bytes[]) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                             '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
           buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
           buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
     }
}
