// Stand-in replacement for the ksoap2 library, with only the members the app calls
// (com.fw.gps.util.WebServiceClient). Not the real ksoap2.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes the outgoing SoapObject as a SOAP 1.1 envelope and reads a reply into a SoapObject. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the properties are written in the namespace of the body element. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The request document for bodyOut. */
    public String writeRequest() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        // Always .NET style: the default xmlns puts every property in the body's namespace,
        // whatever dotNet holds.
        sb.append('<').append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace()))
                .append("\" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < body.getPropertyCount(); i++) {
            String name = body.getPropertyName(i);
            Object value = body.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:null=\"true\" />");
                continue;
            }
            // A nested SoapObject goes out as its toString text, where ksoap2 writes child
            // elements.
            String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Boolean ? "boolean" : value instanceof Double ? "double"
                    : value instanceof Float ? "float" : "string";
            sb.append('<').append(name).append(" i:type=\"d:").append(type).append("\">")
                    .append(escape(value.toString())).append("</").append(name).append('>');
        }
        sb.append("</").append(body.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    /** Parses a reply document into bodyIn; a SOAP Fault or a missing body is an IOException. */
    public void parseResponse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // a parser without the feature still reads the reply
        }
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = firstChild(root, "Body");
        Element first = body == null ? null : firstChild(body, null);
        if (first == null) {
            throw new IOException("SOAP reply without a body element");
        }
        // A Fault throws here; ksoap2 instead puts a SoapFault in bodyIn.
        if ("Fault".equals(first.getLocalName())) {
            Element text = firstChild(first, "faultstring");
            throw new IOException("SOAP Fault: " + (text == null ? "" : text.getTextContent()));
        }
        bodyIn = toSoapObject(first);
    }

    private static SoapObject toSoapObject(Element e) {
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                // Leaf values are plain Strings here; ksoap2 gives SoapPrimitive objects.
                o.addProperty(c.getLocalName(), firstChild(c, null) != null ? toSoapObject(c) : c.getTextContent());
            }
        }
        return o;
    }

    /** The first child element with this local name (any, when null). */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
