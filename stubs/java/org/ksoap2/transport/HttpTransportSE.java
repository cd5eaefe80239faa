// Stand-in replacement for the ksoap2 library, with only the members the app calls
// (com.fw.gps.util.WebServiceClient). Not the real ksoap2.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/** POSTs a SOAP 1.1 envelope over HTTP and puts the parsed reply body in envelope.bodyIn. */
public class HttpTransportSE {
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    /** Set by the caller; this stand-in keeps no dumps. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] request = env.writeRequest().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request);
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            // Any status of 400 or more ends in a plain IOException carrying the status and any
            // parse message, where ksoap2 throws a SoapFault for a fault reply.
            if (status >= 400) {
                String detail = "";
                try {
                    env.parseResponse(new ByteArrayInputStream(reply));
                } catch (Exception e) {
                    detail = ": " + e.getMessage();
                }
                throw new IOException("HTTP " + status + detail);
            }
            env.parseResponse(new ByteArrayInputStream(reply));
        } finally {
            conn.disconnect();
        }
    }
}
