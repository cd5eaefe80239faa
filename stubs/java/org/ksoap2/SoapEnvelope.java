// Stand-in replacement for the ksoap2 library, with only the members the app calls
// (com.fw.gps.util.WebServiceClient). Not the real ksoap2.
package org.ksoap2;

/** A SOAP envelope: the outgoing body object and, after a call, the parsed incoming body. */
public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /** The reply body (a SoapObject) after HttpTransportSE.call. */
    public Object bodyIn;
    /** The request body (a SoapObject). */
    public Object bodyOut;

    /** The version is the caller's; this stand-in writes SOAP 1.1 only. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
