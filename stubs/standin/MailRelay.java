// Stand-in for the mail relay's far side (the relay mailbox and the service behind it), for runs and tests on this machine.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The relay address the app mails its requests to (EmailSendService), read over IMAP on this
 * machine's mail server. For each mail in the relay mailbox:
 * - the first attachment part is {"data": Base64(IV || AES/CBC/PKCS5(request)), "key":
 *   Base64(RSA/ECB/PKCS1(Base64 AES key))}; the key is opened with the private key whose public half
 *   the app stores under "pk", the data with that AES key;
 * - the request {url, method, headers, json} is made over HTTP as it says (json is the body of a
 *   POST or PUT);
 * - the answer's body, whatever its status, is mailed back to the sender over SMTP: subject = the
 *   request mail's subject (the request's id), one attachment "<id>.zip" holding Base64(IV ||
 *   AES/CBC/PKCS5(body)) with the request's AES key;
 * - the request mail is deleted. A mail without an attachment, or one that can't be opened, is
 *   deleted unanswered.
 */
public class MailRelay {

    public static final String ADDRESS = "CLOUDMAILIN_INBOX_ID@cloudmailin.net";
    public static final String PASSWORD = "relay123";
    public static final String HOST = "localhost";
    public static final int SMTP_PORT = 3025;
    public static final int IMAP_PORT = 3143;
    private static final long POLL_MS = 100;

    private static MailRelay instance;

    private final PrivateKey privateKey;
    private final Session session;
    private final List<String> answered = new ArrayList<>();
    private volatile boolean running = true;
    private Thread thread;

    private MailRelay(PrivateKey privateKey) {
        this.privateKey = privateKey;
        Properties props = new Properties();
        props.put("mail.smtp.host", HOST);
        props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
        props.put("mail.imap.host", HOST);
        props.put("mail.imap.port", String.valueOf(IMAP_PORT));
        // a session of its own, not the process-wide default
        session = Session.getInstance(props);
    }

    /** Starts polling the relay mailbox; privateKey opens the requests' AES keys. */
    public static synchronized MailRelay start(PrivateKey privateKey) {
        if (instance == null) {
            MailRelay relay = new MailRelay(privateKey);
            relay.thread = new Thread(relay::run, "MailRelay");
            relay.thread.setDaemon(true);
            relay.thread.start();
            instance = relay;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.running = false;
            try {
                instance.thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            instance = null;
        }
    }

    /** The ids (subjects) of the requests answered so far. */
    public synchronized List<String> getAnswered() {
        return new ArrayList<>(answered);
    }

    private void run() {
        while (running) {
            try {
                relay();
            } catch (MessagingException | RuntimeException e) {
                System.err.println("MailRelay: " + e);
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void relay() throws MessagingException {
        Store store = session.getStore("imap");
        store.connect(HOST, IMAP_PORT, ADDRESS, PASSWORD);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message request : inbox.getMessages()) {
                try {
                    answer(request);
                } catch (IOException | GeneralSecurityException | MessagingException | RuntimeException e) {
                    System.err.println("MailRelay: request " + request.getSubject() + " dropped: " + e);
                }
                request.setFlags(new Flags(Flags.Flag.DELETED), true);
            }
            inbox.close(true);
        } finally {
            store.close();
        }
    }

    private void answer(Message request) throws IOException, MessagingException, GeneralSecurityException {
        String attachment = attachment(request);
        if (attachment == null) return;
        JsonObject envelope = new JsonParser().parse(attachment.trim()).getAsJsonObject();

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        String aesText = new String(rsa.doFinal(Base64.getMimeDecoder().decode(envelope.get("key").getAsString())), StandardCharsets.UTF_8).trim();
        SecretKey aesKey = new SecretKeySpec(Base64.getMimeDecoder().decode(aesText), "AES");

        JsonObject call = new JsonParser().parse(decrypt(envelope.get("data").getAsString(), aesKey)).getAsJsonObject();
        String body = call(call);

        MimeMessage reply = new MimeMessage(session);
        reply.setFrom(new InternetAddress(ADDRESS));
        reply.setRecipients(Message.RecipientType.TO, request.getFrom());
        reply.setSubject(request.getSubject());
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Answer to " + request.getSubject(), "UTF-8");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(encrypt(body, aesKey).getBytes(StandardCharsets.US_ASCII), "application/octet-stream")));
        file.setFileName(request.getSubject() + ".zip");
        file.setDisposition(Part.ATTACHMENT);
        reply.setContent(new MimeMultipart(text, file));
        Transport.send(reply);

        synchronized (this) {
            answered.add(request.getSubject());
        }
    }

    private static String attachment(Message message) throws IOException, MessagingException {
        if (!(message.getContent() instanceof Multipart)) return null;
        Multipart multipart = (Multipart) message.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            Part part = multipart.getBodyPart(i);
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                return new String(readAll(part.getInputStream()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Makes the request {url, method, headers, json}; answers the body of any status. */
    private static String call(JsonObject call) throws IOException {
        String method = call.get("method").getAsString().toUpperCase();
        HttpURLConnection connection = (HttpURLConnection) new URL(call.get("url").getAsString()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (call.has("headers") && call.get("headers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> header : call.getAsJsonObject("headers").entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue().getAsString());
            }
        }
        if ((method.equals("POST") || method.equals("PUT")) && call.has("json")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(call.get("json").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        connection.disconnect();
        return body;
    }

    private static String encrypt(String text, SecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    private static String decrypt(String text, SecretKey key) throws GeneralSecurityException {
        byte[] data = Base64.getMimeDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        in.close();
        return out.toByteArray();
    }
}
