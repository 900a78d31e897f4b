/*
 * Stand-in for the game portal's API server, which can't be had here. It answers on this machine, reached
 * through the JVM's proxy setting, and computes each answer from stubs/portal/catalogue.xml and the request:
 * the home data, a category's games, a search by name and a list of games by id; any .png is a placeholder.
 */
package gameportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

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

    /** Each request as "METHOD path body", oldest first. */
    public final List<String> requests = new ArrayList<>();

    private final Document mCatalogue;
    private final HttpServer mServer;

    /** Starts on the given port of the loopback address, 0 for a free one. */
    public PortalServer(int port) throws Exception {
        mCatalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CATALOGUE);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);

        String name = path.substring(path.lastIndexOf('/') + 1);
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
