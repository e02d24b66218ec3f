package com.miverel.neoappserver.common;

/**
 * A SOAP fault received from a web service, as the JSON {"faultcode", "faultstring"} read by Gson.
 */
public class SoapException {
    private String faultcode;
    private String faultstring;

    public String getFaultstring() {
        return faultstring;
    }
}
