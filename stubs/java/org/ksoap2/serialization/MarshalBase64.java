// Stand-in replacement for the ksoap2 library, with only the members the app calls
// (com.fw.gps.util.WebServiceClient). Not the real ksoap2.
package org.ksoap2.serialization;

/** Base64 marshalling: registering does nothing here (the app sends no byte[]). */
public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
    }
}
