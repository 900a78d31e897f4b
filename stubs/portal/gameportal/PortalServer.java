/*
 * Stand-in for the game portal's API server, which can't be had here. It answers HTTPS on this machine, with a
 * certificate for the portal's host made once by the JDK's keytool, reached through the JVM's proxy setting
 * (its port takes the proxy's CONNECT), and computes each answer from stubs/portal/catalogue.xml and the
 * request: the home data, a category's games, a search by name and a list of games by id; any .png is a
 * placeholder.
 */
package gameportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalServer {

    private static final File CATALOGUE = new File("stubs/portal/catalogue.xml");
    private static final File PLACEHOLDER = new File("stubs/portal/placeholder.png");
    private static final File KEYSTORE = new File("target/portal.p12");
    private static final char[] PASSWORD = "portal".toCharArray();

    /** Each API request (not the images) as "METHOD path body", oldest first. */
    public final List<String> requests = new ArrayList<>();

    /** Holds the portal's certificate and trusts it: the server's side and the device's. */
    public final SSLContext tls;

    private final Document mCatalogue;
    private final HttpsServer mServer;
    private final ServerSocket mProxy;

    /** Takes the proxy's CONNECT on the given port of the loopback address, 0 for a free one. */
    public PortalServer(int port) throws Exception {
        mCatalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CATALOGUE);
        tls = tls();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread proxy = new Thread(this::connect);
        proxy.setDaemon(true);
        proxy.start();
    }

    public int port() {
        return mProxy.getLocalPort();
    }

    public void stop() throws IOException {
        mProxy.close();
        mServer.stop(0);
    }

    private static synchronized SSLContext tls() throws Exception {
        if (!KEYSTORE.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            int exit = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "portal", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=api.gameportal.example", "-ext", "SAN=dns:api.gameportal.example,dns:images.gameportal.example")
                    .inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IOException("keytool failed: " + exit);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Answers each CONNECT and joins its connection to the HTTPS port, until stopped. */
    private void connect() {
        while (!mProxy.isClosed()) {
            try {
                Socket device = mProxy.accept();
                // the device sends no more than the CONNECT request's head until it is answered
                BufferedReader head = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                do {
                    line = head.readLine();
                } while (line != null && !line.isEmpty());
                device.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
                pipe(device, server);
                pipe(server, device);
            } catch (IOException e) {
                // stopped
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // either side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".png")) {
            requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        }
        byte[] answer = null;
        try {
            if (name.endsWith(".png")) {
                answer = Files.readAllBytes(PLACEHOLDER.toPath());
            }
            else if (path.endsWith("/start/androidapp.xml")) {
                answer = Files.readAllBytes(CATALOGUE.toPath());
            }
            else if (path.contains("/category/")) {
                String id = name.replace(".xml", "");
                answer = games(game -> ((Element) game.getParentNode().getParentNode()).getAttribute("id").equals(id));
            }
            else if (path.endsWith("/search.xml")) {
                String term = URLDecoder.decode(body.replaceFirst("^searchterm=", ""), "UTF-8").toLowerCase();
                answer = games(game -> game.getAttribute("name").toLowerCase().contains(term));
                if (answer == null) {
                    answer = "<result/>".getBytes(StandardCharsets.UTF_8);
                }
            }
            else if (path.endsWith("/games.xml")) {
                List<String> ids = Arrays.asList(URLDecoder.decode(body, "UTF-8").replace("games[]=", "").split("&"));
                answer = games(game -> ids.contains(game.getAttribute("id")));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? answer.length : -1);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** The catalogue's games that match, each once, as a games dataset; null when none match. */
    private byte[] games(Predicate<Element> match) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter games = new StringWriter();
        Set<String> seen = new HashSet<>();
        NodeList list = mCatalogue.getElementsByTagName("game");
        for (int i = 0; i < list.getLength(); i++) {
            Element game = (Element) list.item(i);
            if (match.test(game) && seen.add(game.getAttribute("id"))) {
                transformer.transform(new DOMSource(game), new StreamResult(games));
            }
        }
        return seen.isEmpty() ? null : ("<dataset><games>" + games + "</games></dataset>").getBytes(StandardCharsets.UTF_8);
    }
}
