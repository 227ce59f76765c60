// Stand-in for the Nuclio processor: starts Kafka and a schema registry, then serves the function on port 8080.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public class NuclioHost {
    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker kafka = new EmbeddedKafkaKraftBroker(1, 1);
        kafka.afterPropertiesSet();
        // Each posted {"schema": ...} body is kept once; its id is its index.
        List<String> schemas = new ArrayList<>();
        HttpServer registry = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        registry.createContext("/subjects/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            if (!schemas.contains(body)) {
                schemas.add(body);
            }
            reply(exchange, "{\"id\": " + schemas.indexOf(body) + "}");
        });
        registry.createContext("/schemas/ids/", exchange ->
                reply(exchange, schemas.get(Integer.parseInt(exchange.getRequestURI().getPath().replace("/schemas/ids/", "")))));
        registry.start();
        System.setProperty("kafka.bootstrap.servers", kafka.getBrokersAsString());
        System.setProperty("schema.registry.url", "http://localhost:8081");
        var handler = new AvroNewsScoreHandler();
        HttpServer trigger = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // The handler gets null for both context and event here, unlike a Nuclio processor, which
        // passes a real context and the triggering event; each GET runs it once.
        trigger.createContext("/", exchange -> reply(exchange, handler.handleEvent(null, null).getBody()));
        trigger.start();
        System.out.println("Kafka at " + kafka.getBrokersAsString() + ", function at http://localhost:8080");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }
}
