// The platform stand-in: a stand-in for the platform's SOAP web service (openapiv3.asmx,
// namespace http://tempuri.org/), for runs and tests. This file is the HTTP and SOAP part; the data is
// in Store (loaded from stubs/platform-data.json) and the web methods in *Methods.
package stub.platform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves POST /openapiv3.asmx on 127.0.0.1: one SOAP 1.1 request in, one {@code <Method>Result} out. */
public final class PlatformServer {
    static final String PATH = "/openapiv3.asmx";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** A web method: the request's parameters in, the Result text out. */
    interface WebMethod {
        String call(Req r) throws Exception;
    }

    private final Store store;
    private final Map<String, WebMethod> methods = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private PlatformServer(Store store, int port) throws IOException {
        this.store = store;
        new AccountMethods(store).register(methods);
        new TrackMethods(store).register(methods);
        new MessageMethods(store).register(methods);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0 = a free port) with the data file named by the system
     * property {@code platform.data}, else {@code stubs/platform-data.json} of the working directory.
     */
    public static PlatformServer start(int port) {
        try {
            Path data = Path.of(System.getProperty("platform.data", "stubs/platform-data.json"));
            return new PlatformServer(new Store(data), port);
        } catch (Exception e) {
            throw new IllegalStateException("platform stand-in did not start: " + e, e);
        }
    }

    /** The service URL, {@code http://127.0.0.1:<port>/openapiv3.asmx}. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equalsIgnoreCase(PATH)) {
                reply(ex, 404, "text/plain", "not found");
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                reply(ex, 405, "text/plain", "POST a SOAP 1.1 request");
                return;
            }
            Element body;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Element root = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
                body = child(child(root, "Body"), null);
                if (body == null) {
                    throw new IOException("no body element");
                }
            } catch (Exception e) {
                fault(ex, "soap:Client", "Unreadable SOAP request: " + e.getMessage());
                return;
            }
            String name = body.getLocalName();
            // The method is picked by the local name of the first element inside soap:Body, and
            // the SOAPAction HTTP header is never read; an ASP.NET ASMX service routes by the
            // SOAPAction header by default, so a request whose header and body element disagree is
            // dispatched here by the body alone.
            WebMethod method = methods.get(name);
            if (method == null) {
                fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: "
                        + "http://tempuri.org/" + name + ".");
                return;
            }
            Map<String, String> params = new HashMap<>();
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    boolean nil = "true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"));
                    params.put(e.getLocalName(), nil ? null : e.getTextContent());
                }
            }
            String result;
            try {
                synchronized (store) {
                    store.settle();
                    result = method.call(new Req(store, params));
                }
            } catch (Exception e) {
                fault(ex, "soap:Server", name + " failed: " + e);
                return;
            }
            reply(ex, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response xmlns=\"http://tempuri.org/\"><"
                    + name + "Result>" + escape(result) + "</" + name + "Result></" + name + "Response>"));
        }
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void fault(HttpExchange ex, String code, String text) throws IOException {
        reply(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + escape(text) + "</faultstring><detail /></soap:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A JSON object from key, value pairs, in order. */
    static JSONObject json(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** The parameters of one request, by name (their order is arbitrary); "Key" is never read. */
    static final class Req {
        final Store store;
        private final Map<String, String> params;

        Req(Store store, Map<String, String> params) {
            this.store = store;
            this.params = params;
        }

        /** The text of a parameter, trimmed; "" when absent or nil. */
        String str(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** A parameter as an integer; the fallback when absent or not a number. */
        int num(String name, int fallback) {
            try {
                return (int) Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        ZoneId zone() {
            return store.zone(str("TimeZones"));
        }

        /** Chinese texts for a Language of "zh..." ("zh", "zh_CN"), English otherwise. */
        boolean zh() {
            return str("Language").toLowerCase().startsWith("zh");
        }
    }
}
