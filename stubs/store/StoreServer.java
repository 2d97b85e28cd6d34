/*
 * Stand-in for the store's API server, which can't be had here: a small working replacement that
 * speaks the JSON-RPC protocol of the app (see README). Its users and their books are in
 * store.json beside this file, the book files beside it too.
 *
 * Start it by itself: mvn -q compile exec:java -Dexec.mainClass=store.StoreServer [-Dexec.args=PORT]
 */
package store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.ssl.OpenSSL;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StoreServer {
    /** The port of the app's api_url. */
    public static final int DEFAULT_PORT = 8765;
    private static final int NO_BOOKS = -32008;

    private final File folder;
    private final JsonObject data;
    private final HttpServer server;
    private final String address;
    /** Session id to {user name, device id}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public StoreServer(File folder, int port) throws IOException {
        this.folder = folder;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "store.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api", this::api);
        server.createContext("/file/", this::file);
        server.createContext("/cover/", this::cover);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StoreServer(new File("stubs/store"), port).start();
        System.out.println("Store stand-in listening on http://127.0.0.1:" + port + "/api");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(reader).getAsJsonObject();
            answer.add("id", request.get("id"));
            JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
            answer.add("result", call(request.get("method").getAsString(), params));
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            answer.add("error", error);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32600);
            error.addProperty("message", "Invalid request");
            answer.add("error", error);
        }
        send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement call(String method, JsonObject params) throws Exception {
        switch (method) {
            case "access.login": {
                JsonObject user = findUser(string(params, "name"));
                if (user == null || !user.get("password").getAsString().equals(string(params, "password"))) {
                    throw new ApiError(-32001, "Wrong user name or password");
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, new String[]{string(params, "name"), string(params, "deviceid")});
                JsonObject result = new JsonObject();
                result.addProperty("session", session);
                return result;
            }
            case "book.get_user_books": {
                JsonArray owned = findUser(session(params)[0]).getAsJsonArray("books");
                if (owned.size() == 0) {
                    throw new ApiError(NO_BOOKS, "You have no books");
                }
                JsonArray books = new JsonArray();
                for (JsonElement entry : owned) {
                    books.add(describe(entry.getAsJsonObject()));
                }
                JsonObject result = new JsonObject();
                result.add("books", books);
                return result;
            }
            case "book.get_ebook": {
                String session = string(params, "session");
                findBook(session(params)[0], string(params, "ebook"));
                return new com.google.gson.JsonPrimitive(address + "/file/" + session + "/" + string(params, "ebook"));
            }
            default:
                throw new ApiError(-32601, "Method not found");
        }
    }

    private JsonObject describe(JsonObject entry) throws IOException {
        String id = entry.get("id").getAsString();
        String file = entry.get("file").getAsString();
        JsonObject book = new JsonObject();
        book.addProperty("id", id);
        book.addProperty("format", file.substring(file.lastIndexOf('.') + 1));
        book.addProperty("validity", entry.has("until") ? LocalDate.parse(entry.get("until").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() : 0);
        if (file.endsWith(".epub")) {
            Book epub = readEpub(file);
            book.addProperty("title", epub.getTitle());
            book.addProperty("author", epub.getMetadata().getAuthors().isEmpty() ? "" : epub.getMetadata().getAuthors().get(0).toString());
            if (epub.getCoverImage() != null) {
                book.addProperty("cover", address + "/cover/" + id);
            }
        } else {
            book.addProperty("title", file.substring(0, file.lastIndexOf('.')));
            book.addProperty("author", "");
        }
        return book;
    }

    /**
     * GET /file/SESSION/BOOK: a tar of the book's EPUB and its purchase metadata, encrypted as
     * "openssl enc -aes-256-cbc -md md5" does with the device id of the session.
     */
    private void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            String[] session = sessions.get(path[2]);
            JsonObject entry = findBook(session != null ? session[0] : null, path[3]);
            ByteArrayOutputStream tar = new ByteArrayOutputStream();
            try (TarOutputStream out = new TarOutputStream(tar)) {
                File metadata = File.createTempFile("purchase", ".txt");
                Files.write(metadata.toPath(), ("Buyer: " + session[0] + "\nBook: " + path[3] + " " + entry.get("file").getAsString()
                        + "\nDate: " + LocalDate.now() + "\n").getBytes(StandardCharsets.UTF_8));
                addToTar(out, new File(folder, entry.get("file").getAsString()), path[3] + ".epub");
                addToTar(out, metadata, path[3] + ".txt");
                metadata.delete();
            }
            send(exchange, 200, "application/octet-stream", OpenSSL.encrypt("aes-256-cbc", session[1].toCharArray(), tar.toByteArray(), false));
        } catch (Exception e) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void addToTar(TarOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new TarEntry(file, name));
        out.write(Files.readAllBytes(file.toPath()));
    }

    /** GET /cover/BOOK: the cover image of the book's EPUB. */
    private void cover(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/cover/".length());
        for (JsonElement user : data.getAsJsonArray("users")) {
            for (JsonElement entry : user.getAsJsonObject().getAsJsonArray("books")) {
                String file = entry.getAsJsonObject().get("file").getAsString();
                if (entry.getAsJsonObject().get("id").getAsString().equals(id) && file.endsWith(".epub")) {
                    Book epub = readEpub(file);
                    if (epub.getCoverImage() != null) {
                        send(exchange, 200, epub.getCoverImage().getMediaType().getName(), epub.getCoverImage().getData());
                        return;
                    }
                }
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private Book readEpub(String file) throws IOException {
        try (InputStream in = new FileInputStream(new File(folder, file))) {
            return new EpubReader().readEpub(in);
        }
    }

    private JsonObject findUser(String name) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("name").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findBook(String userName, String id) throws ApiError {
        JsonObject user = findUser(userName);
        if (user != null) {
            for (JsonElement entry : user.getAsJsonArray("books")) {
                if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return entry.getAsJsonObject();
                }
            }
        }
        throw new ApiError(-32004, "You don't have this book");
    }

    private String[] session(JsonObject params) throws ApiError {
        String[] session = sessions.get(string(params, "session"));
        if (session == null) {
            throw new ApiError(-32002, "Unknown session, log in again");
        }
        return session;
    }

    private static String string(JsonObject params, String name) {
        return params.has(name) && !params.get(name).isJsonNull() ? params.get(name).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
