// Stand-in for the 1C:Enterprise web service that the picking terminal calls over SOAP (HTTP POST,
// Basic auth). JDK only. Its users, base and service names and documents come from a data file
// (see onec-data.xml); every answer is computed from the request and that file.
// Start: java stubs/OneCServer.java stubs/onec-data.xml 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OneCServer {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("1C stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the data file's web service on 127.0.0.1:port (0 takes a free port). */
    public static HttpServer start(Path dataFile, int port) throws Exception {
        Element data = parse(Files.newInputStream(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + data.getAttribute("base") + "/ws/" + data.getAttribute("service"), exchange -> {
            try (exchange) {
                handle(data, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void handle(Element data, HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            send(exchange, 404, "");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        if (!authorised(data, exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"1C\"");
            send(exchange, 401, "");
            return;
        }
        String namespace = data.getAttribute("namespace");
        Element method;
        try {
            Element envelope = parse(exchange.getRequestBody());
            method = children(children(envelope).stream()
                    .filter(e -> SOAP_NS.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName()))
                    .findFirst().orElseThrow()).get(0);
        } catch (Exception e) {
            fault(exchange, "Неверный SOAP-запрос");
            return;
        }
        String name = method.getLocalName();
        if (!namespace.equals(method.getNamespaceURI())) {
            fault(exchange, "Неизвестное пространство имен " + method.getNamespaceURI());
            return;
        }
        StringBuilder result = new StringBuilder();
        if (name.equals("TestConnectAndLogin")) {
            result.append("true");
        } else if (name.equals("GetOrder")) {
            for (Element document : children(data, "document")) {
                result.append("<Document>");
                for (String field : new String[]{"GUID", "number", "warehouse", "time", "status"}) {
                    result.append(tag(field, document.getAttribute(field)));
                }
                result.append("</Document>");
            }
        } else if (name.equals("GetOrderNom")) {
            String guid = children(method, "GUID").stream().map(Node::getTextContent).findFirst().orElse("");
            Element document = children(data, "document").stream()
                    .filter(d -> d.getAttribute("GUID").equals(guid)).findFirst().orElse(null);
            if (document == null) {
                fault(exchange, "Документ не найден: " + guid);
                return;
            }
            for (Element block : children(document)) {
                result.append('<').append(block.getTagName()).append('>');
                for (Element field : children(block)) {
                    result.append(tag(field.getTagName(), field.getTextContent()));
                }
                result.append("</").append(block.getTagName()).append('>');
            }
        } else {
            fault(exchange, "Метод не найден: " + name);
            return;
        }
        send(exchange, 200, envelope("<m:" + name + "Response xmlns:m=\"" + escape(namespace) + "\">"
                + "<m:return>" + result + "</m:return></m:" + name + "Response>"));
    }

    private static boolean authorised(Element data, String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (Element user : children(data, "user")) {
            if (credentials.equals(user.getAttribute("login") + ":" + user.getAttribute("password"))) {
                return true;
            }
        }
        return false;
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        send(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + escape(message) + "</faultstring></soap:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element parse(InputStream in) throws IOException {
        try (in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static List<Element> children(Element parent) {
        return children(parent, null);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
