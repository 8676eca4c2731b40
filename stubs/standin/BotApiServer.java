// Stand-in for the Telegram Bot API (https://api.telegram.org/), where the crash screen sends its reports.
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The Bot API on https://api.telegram.org/ (port 443; stubs/hosts points the name at this machine), kept in
 * memory. It serves CERTIFICATE, self-signed for api.telegram.org: the one the app ships as
 * src/main/assets/certificate and trusts. Request lines are read as sent (the app's URL holds the raw
 * characters of its bot token). Rules, as the Bot API's:
 * - GET or POST /bot&lt;token&gt;/sendMessage with chat_id and text (query, or a form body);
 * - a token other than BOT_TOKEN: 401 Unauthorized; another method: 404 Not Found;
 * - chat_id empty: 400 "Bad Request: chat_id is empty"; text empty: 400 "Bad Request: message text is empty";
 *   text over MAX_TEXT characters: 400 "Bad Request: message is too long";
 * - else the message is kept and answered {"ok":true,"result":{message_id, date, chat:{id}, text}}.
 * Errors are {"ok":false,"error_code":..,"description":..}.
 */
public class BotApiServer {

    public static final int PORT = 443;
    /** The bot token the app is built with. */
    public static final String BOT_TOKEN = "<TELEGRAM_BOT_TOKEN>";
    public static final int MAX_TEXT = 4096;

    static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBbTCCAROgAwIBAgIJAOOp6tt85xPGMAoGCCqGSM49BAMCMBsxGTAXBgNVBAMT\n"
            + "EGFwaS50ZWxlZ3JhbS5vcmcwIBcNMjAwMTAxMDAwMDAwWhgPMjEyOTA3MDgwMDAw\n"
            + "MDBaMBsxGTAXBgNVBAMTEGFwaS50ZWxlZ3JhbS5vcmcwWTATBgcqhkjOPQIBBggq\n"
            + "hkjOPQMBBwNCAAR1uu45jk9Og7dgq9WI0YmnfMiqCCy5JWGyrX1o6kIgUb7yrk8I\n"
            + "SrBNCRsgUiPN1OLTlN1CH1YefZ/JmCnFci33oz4wPDAdBgNVHQ4EFgQU2Jmm4PlR\n"
            + "9aEJpm78fuiaEdYG9o0wGwYDVR0RBBQwEoIQYXBpLnRlbGVncmFtLm9yZzAKBggq\n"
            + "hkjOPQQDAgNIADBFAiAeBS9YV0unjRJlr1723atkfE3QyJtmcqoLrc76PAdLTgIh\n"
            + "AOScjQCLEkbxeT0LAp6LFBbG0+8SZ5r7HeXg8A4FE0IA\n"
            + "-----END CERTIFICATE-----\n";
    private static final String PRIVATE_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBhwCliCiVD56YqR00k"
            + "LGuGgQ8zVXLczWzHlAv3Tkbfzw==";

    public static class Message {
        public long message_id;
        public long date;
        public String chat_id;
        public String text;
    }

    private static BotApiServer instance;

    private final List<Message> messages = new ArrayList<>();
    private ServerSocket server;
    private ExecutorService executor;

    public static synchronized BotApiServer start() {
        if (instance == null) {
            BotApiServer botApiServer = new BotApiServer();
            try {
                botApiServer.server = sslContext().getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            botApiServer.executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "BotApiServer");
                thread.setDaemon(true);
                return thread;
            });
            botApiServer.executor.execute(botApiServer::accept);
            instance = botApiServer;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            try {
                instance.server.close();
            } catch (IOException ignored) {
            }
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    /** The messages sent so far, in the order they arrived. */
    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    private static SSLContext sslContext() {
        try {
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("api.telegram.org", key, new char[0], new Certificate[]{certificate});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection: request line, headers, a body of Content-Length bytes; then the answer. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0, n; read < body.length && (n = in.read(body, read, body.length - read)) > 0; ) read += n;
            JsonObject answer = requestLine == null || requestLine.indexOf(' ') < 0 || requestLine.lastIndexOf(' ') == requestLine.indexOf(' ')
                    ? error(400, "Bad Request")
                    : answer(requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' ')), new String(body, StandardCharsets.UTF_8));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            int status = answer.get("ok").getAsBoolean() ? 200 : answer.get("error_code").getAsInt();
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private JsonObject answer(String target, String body) {
        int question = target.indexOf('?');
        String path = decode(question < 0 ? target : target.substring(0, question));
        Map<String, String> params = parseForm(body);
        params.putAll(parseForm(question < 0 ? "" : target.substring(question + 1)));
        if (!path.startsWith("/bot") || path.indexOf('/', 1) < 0) return error(404, "Not Found");
        String token = path.substring("/bot".length(), path.indexOf('/', 1));
        String method = path.substring(path.indexOf('/', 1) + 1);
        if (!token.equals(BOT_TOKEN)) return error(401, "Unauthorized");
        if (!method.equals("sendMessage")) return error(404, "Not Found");
        String chatId = params.get("chat_id");
        String text = params.get("text");
        if (chatId == null || chatId.isEmpty()) return error(400, "Bad Request: chat_id is empty");
        if (text == null || text.trim().isEmpty()) return error(400, "Bad Request: message text is empty");
        if (text.length() > MAX_TEXT) return error(400, "Bad Request: message is too long");
        Message message = new Message();
        message.chat_id = chatId;
        message.text = text;
        message.date = System.currentTimeMillis() / 1000;
        synchronized (this) {
            message.message_id = messages.size() + 1;
            messages.add(message);
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatId);
        JsonObject result = new JsonObject();
        result.addProperty("message_id", message.message_id);
        result.addProperty("date", message.date);
        result.add("chat", chat);
        result.addProperty("text", text);
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.add("result", result);
        return answer;
    }

    private static JsonObject error(int code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("ok", false);
        error.addProperty("error_code", code);
        error.addProperty("description", description);
        return error;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            params.put(decodeForm(equals < 0 ? pair : pair.substring(0, equals)), decodeForm(equals < 0 ? "" : pair.substring(equals + 1)));
        }
        return params;
    }

    private static String decodeForm(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    /** A path keeps its "+" signs. */
    private static String decode(String path) {
        return decodeForm(path.replace("+", "%2B"));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }
}
