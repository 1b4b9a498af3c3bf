package DigitalId.Common;

import java.security.cert.X509Certificate;
import java.util.Comparator;

//Comparator class for sorting certificates by NotAfter Date Ascending
	class SortbyNotAfter implements Comparator<X509Certificate> {
		// Used for sorting in ascending order of the NotAfter date
	    @Override
	    public int compare(X509Certificate certificateA, X509Certificate certificateB)
	    {
	        // Earliest NotAfter first; equal dates compare as 0, and a null certificate throws.
	        return certificateA.getNotAfter().compareTo(certificateB.getNotAfter());

	    }
	}
