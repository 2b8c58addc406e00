// Stand-in for ksoap2's SoapFault (ksoap2 is served by no registry): a SOAP 1.1 Fault reply.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;
	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
