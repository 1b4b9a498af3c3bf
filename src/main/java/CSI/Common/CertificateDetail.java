/*
 * Holds the identity fields read from an X.509 ID certificate and builds a one-line statement from
 * them. CertificateHelper fills it in: it copies subject values, the expiry date and a SHA-1
 * thumbprint into it, then derives the provider and office numbers from the party and site issuer
 * text.
 */
package CSI.Common;

import java.util.Date;

public class CertificateDetail 
	{
		private String name;
		private String email;
		private String issuer;
		/**
		 * Set by CertificateHelper to the text after the last dot of partyIssuer, so it stays null
		 * when that value is null or blank.
		 */
		private String providerNumber;
		/**
		 * Derived from siteIssuer in the same way as providerNumber is from partyIssuer.
		 */
		private String officeNumber;
		private String partyType;
		private String partyIssuer;
		private String siteIssuer;
		private String additionalPartyId;
		/**
		 * Filled with the lowercase hex SHA-1 thumbprint of the encoded certificate, not a
		 * signature value, and left null if hashing fails.
		 */
		private String signature;
		private Date expiry;

		public CertificateDetail()
		{}

	   /** 
		 Name
	   
	  */
		public String getName()
		{
			return name;
		}
		public void setName(String value)
		{
			name = value;
		}

		/** 
		 Email
	   
	  */
		public String getEmail()
		{
			return email;
		}
		public void setEmail(String value)
		{
			email = value;
		}

		/** 
		 Issuer
	   
	  */
		public String getIssuer()
		{
			return issuer;
		}
		public void setIssuer(String value)
		{
			issuer = value;
		}

		/** 
		 Provider Number
	   
	  */
		public String getProviderNumber()
		{
			return providerNumber;
		}
		public void setProviderNumber(String value)
		{
			providerNumber = value;
		}

		/** 
		 Office Number
	   
	  */
		public String getOfficeNumber()
		{
			return officeNumber;
		}
		public void setOfficeNumber(String value)
		{
			officeNumber = value;
		}

		/** 
		 Party Type
	   
	  */
		public String getPartyType()
		{
			return partyType;
		}
		public void setPartyType(String value)
		{
			partyType = value;
		}

		/** 
		 Party Issuer
	   
	  */
		public String getPartyIssuer()
		{
			return partyIssuer;
		}
		public void setPartyIssuer(String value)
		{
			partyIssuer = value;
		}

		/** 
		 Site Issuer
	   
	  */
		public String getSiteIssuer()
		{
			return siteIssuer;
		}
		public void setSiteIssuer(String value)
		{
			siteIssuer = value;
		}

		/** 
		 Additional Party ID
	   
	  */
		public String getAdditionalPartyId()
		{
			return additionalPartyId;
		}
		public void setAdditionalPartyId(String value)
		{
			additionalPartyId = value;
		}

		/** 
		 Signature
	   
	  */
		public String getSignature()
		{
			return signature;
		}
		public void setSignature(String value)
		{
			signature = value;
		}

		/** 
		 Expiry
	   
	  */
		public Date getExpiry()
		{
			return expiry;
		}
		public void setExpiry(Date value)
		{
			expiry = value;
		}


		/**
		 * Plain concatenation, so any unset field prints as "null"; for accessCode "A1", provider
		 * "123", office "4" and signature "ab12" it returns "Certificate created using A1 for
		 * 123-4 with ab12".
		 */
		public String GetCertificateCreatedStatement(String accessCode)
		{
			return "Certificate created using " + accessCode + " for "
				+ providerNumber + "-" +officeNumber + " with " + signature;
		}
}
