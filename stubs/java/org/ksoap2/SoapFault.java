package org.ksoap2;

import java.io.IOException;

/**
 * Replacement for the ksoap2 library (not served): a SOAP Fault received as the answer.
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
