// Stand-in for the card service the app calls (APIHelper): an HTTPS server on loopback that looks
// card holders up in a JSON data file and serves their photo and signature images.
package stubs.cardservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holders file: a JSON array of holders, each with the four lookup fields the app sends
 * (userEmail, userPassportNumber, userDateOfBirth yyyy-MM-dd, userApplicationID) and "card": null
 * (no card) or the card's own fields, "clearedEconomies" as a list of codes, and "photo" and
 * "signature" naming files in the images/ folder beside the holders file. The answer's
 * emailAddress, passportNumber, dateOfBirth and applicationID come from the holder's lookup fields.
 */
public final class CardServiceStandIn {

    public static final String CARD_PATH = "/v1/admincardforholder";
    public static final String IMAGE_PATH = "/images/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] LOOKUP_FIELDS = {"userEmail", "userPassportNumber", "userDateOfBirth", "userApplicationID"};

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path holdersFile;
    private final Path imagesDir;

    private CardServiceStandIn(HttpsServer server, ExecutorService executor, Path holdersFile) {
        this.server = server;
        this.executor = executor;
        this.holdersFile = holdersFile;
        this.imagesDir = holdersFile.toAbsolutePath().getParent().resolve("images");
    }

    /** Starts the server on 127.0.0.1 at a free port, with the key in system property cardservice.keystore. */
    public static CardServiceStandIn start(Path holdersFile) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("cardservice.keystore", "target/tls/cardservice.p12")))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "card-service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        CardServiceStandIn service = new CardServiceStandIn(server, executor, holdersFile);
        server.createContext(CARD_PATH, service::handleCard);
        server.createContext(IMAGE_PATH, service::handleImage);
        server.start();
        return service;
    }

    public String cardUrl() {
        return baseUrl() + CARD_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    private void handleCard(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !CARD_PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "application/json", error("NOT_FOUND", "no such resource").getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject request;
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = JsonParser.parseReader(body).getAsJsonObject().getAsJsonObject("data");
                for (String field : LOOKUP_FIELDS) {
                    request.get(field).getAsString();
                }
            } catch (RuntimeException unreadable) {
                send(exchange, 400, "application/json", error("BAD_REQUEST", "request body is not a card holder lookup").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String answer;
            int status = 200;
            try {
                JsonObject holder = findHolder(request);
                if (holder == null) {
                    status = 500;
                    answer = error("HOLDER_NOT_FOUND", "Card holder lookup failed with status code 412: no holder matches the details given");
                } else if (!holder.has("card") || holder.get("card").isJsonNull()) {
                    answer = "[]";
                } else {
                    JsonObject wrapper = new JsonObject();
                    wrapper.add("data", cardFor(holder));
                    answer = wrapper.toString();
                }
            } catch (IOException | RuntimeException brokenData) {
                status = 500;
                answer = error("SERVER_ERROR", "holders file cannot be read: " + brokenData);
            }
            send(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(IMAGE_PATH.length());
            Path file = imagesDir.resolve(name).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z0-9._-]+")
                    || !file.startsWith(imagesDir) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Streamed chunked, with no Content-Length, as servers that stream or compress do
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    private JsonObject findHolder(JsonObject request) throws IOException {
        JsonArray holders = JsonParser.parseString(Files.readString(holdersFile)).getAsJsonArray();
        for (JsonElement element : holders) {
            JsonObject holder = element.getAsJsonObject();
            boolean matches = true;
            for (String field : LOOKUP_FIELDS) {
                matches &= normalised(holder, field).equals(normalised(request, field));
            }
            if (matches) {
                return holder;
            }
        }
        return null;
    }

    /** Emails compare lower-cased, the other fields upper-cased, as the app sends them. */
    private static String normalised(JsonObject object, String field) {
        String value = object.get(field).getAsString().trim();
        return field.equals("userEmail") ? value.toLowerCase(Locale.ENGLISH) : value.toUpperCase(Locale.ENGLISH);
    }

    private JsonObject cardFor(JsonObject holder) {
        JsonObject stored = holder.getAsJsonObject("card");
        JsonObject card = new JsonObject();
        for (String field : new String[] {"sex", "lastName", "firstName", "cardNumber", "cardStatus", "expiryDate", "homeEconomy"}) {
            card.add(field, stored.get(field));
        }
        card.add("dateOfBirth", holder.get("userDateOfBirth"));
        card.add("emailAddress", holder.get("userEmail"));
        card.add("applicationID", holder.get("userApplicationID"));
        card.add("passportNumber", holder.get("userPassportNumber"));
        JsonArray economies = new JsonArray();
        for (JsonElement code : stored.getAsJsonArray("clearedEconomies")) {
            JsonObject economy = new JsonObject();
            economy.add("economy", code);
            economies.add(economy);
        }
        card.add("clearedEconomies", economies);
        card.addProperty("cardPhotoURL", baseUrl() + IMAGE_PATH + stored.get("photo").getAsString());
        card.addProperty("cardSignatureURL", baseUrl() + IMAGE_PATH + stored.get("signature").getAsString());
        return card;
    }

    private static String error(String code, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("detail", detail);
        error.addProperty("id", UUID.randomUUID().toString());
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Standalone run: java ... stubs.cardservice.CardServiceStandIn stubs/card-service/holders.json */
    public static void main(String[] args) throws Exception {
        CardServiceStandIn service = start(Path.of(args.length > 0 ? args[0] : "stubs/card-service/holders.json"));
        System.out.println(service.cardUrl());
        Thread.currentThread().join();
    }
}
