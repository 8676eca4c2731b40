/*
 * Drives the Nauta inbox reader and sender against a GreenMail server on this machine. Each test
 * mails a reply through real SMTP, runs EmailReaderService or EmailSendService through
 * Robolectric, then inspects the callback result, the mailbox over IMAP and the SEND_IDS
 * preference. reply stores the pending id before a message is built. read calls EmailController
 * and then runs the service the controller started. results collects every callback in call order.
 * The reply cases here are ones that must not be processed: an unknown id, no attachment, and an
 * attachment that does not open with the app's key.
 */
package com.zalmerel.email.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.zalmerel.email.EmailController;
import com.zalmerel.email.MailServer;
import com.zalmerel.email.R;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.email.exception.FunctionalException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.MailRelay;

import static com.zalmerel.email.MailTestSupport.NAUTA;
import static com.zalmerel.email.MailTestSupport.NAUTA_PASSWORD;
import static com.zalmerel.email.MailTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailReaderServiceTest {

    private Application app;
    private AutoCloseable mailServer;
    /**
     * Holds each read's outcome, a Bundle on success or the Exception on error, in call order, so
     * index 0 is the first read and index 1 the second.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server holds two mailboxes, the Nauta client and the relay address, each logging in
        // with its own address as the login.
        mailServer = MailServer.start(NAUTA, NAUTA_PASSWORD, MailRelay.ADDRESS, MailRelay.PASSWORD);
        // Clears the service started at launch so runStartedService meets the reader or sender
        // next, since it asserts the class of the next started service.
        shadowOf(app).clearStartedServices(); // the device service, bound at start
    }

    @After
    public void tearDown() throws Exception {
        mailServer.close();
    }

    private void read(String password) {
        read(password, new Bundle());
    }

    /**
     * Adds the account to the given bundle, so callers can put extra keys such as IMAP_PORT in
     * first; the controller's read starts EmailReaderService, which runStartedService then runs on
     * this thread before idling the main looper so the callback lands.
     */
    private void read(String password, Bundle bundle) {
        bundle.putString("EMAIL", NAUTA);
        bundle.putString("PASSWORD", password);
        EmailController.getInstance(app).read(bundle, new IResultReceiverCallBack<Bundle>() {
            @Override
            public void onSuccess(Bundle data) {
                results.add(data);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        });
        runStartedService(app, EmailReaderService.class);
    }

    /**
     * Opens INBOX read-only, so the check itself changes nothing on the server; the caller must
     * close the returned folder's store.
     */
    private Folder inbox(String address, String password) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(MailRelay.HOST, MailRelay.IMAP_PORT, address, password);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    private int inboxSize() throws Exception {
        Folder inbox = inbox(NAUTA, NAUTA_PASSWORD);
        int size = inbox.getMessageCount();
        inbox.getStore().close();
        return size;
    }

    /** A reply from the relay to the Nauta account, with "sent-id" pending. */
    private MimeMessage reply(String subject) throws Exception {
        // commit writes SEND_IDS synchronously, so sent-id is the pending request before the
        // reader service runs.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("SEND_IDS", "sent-id").commit();
        Properties props = new Properties();
        props.put("mail.smtp.host", MailRelay.HOST);
        props.put("mail.smtp.port", String.valueOf(MailRelay.SMTP_PORT));
        MimeMessage reply = new MimeMessage(Session.getInstance(props));
        reply.setFrom(new InternetAddress(MailRelay.ADDRESS));
        reply.setRecipients(Message.RecipientType.TO, NAUTA);
        reply.setSubject(subject);
        return reply;
    }

    /**
     * A single attachment part with a file name wrapped in a multipart, unlike the setText body
     * used for the plain reply.
     */
    private static MimeMultipart attachment(String text, String fileName) throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText(text);
        attachment.setFileName(fileName);
        attachment.setDisposition(Part.ATTACHMENT);
        return new MimeMultipart(attachment);
    }

    @Test
    public void replyForAnUnknownIdIsLeftAlone() throws Exception {
        MimeMessage reply = reply("other-id");
        reply.setContent(attachment("an answer for another request", "other-id.zip"));
        Transport.send(reply);

        read(NAUTA_PASSWORD);

        // An empty JSON array of ids means nothing was processed; the unmatched mail stays in the
        // inbox (count 1) and the pending id is kept.
        assertEquals("[]", ((Bundle) results.get(0)).getString("ids"));
        assertEquals(1, inboxSize());
        assertEquals("sent-id", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", ""));
    }

    @Test
    public void plainReplyForASentIdIsSkipped() throws Exception {
        MimeMessage reply = reply("sent-id");
        reply.setText("an answer without attachment");
        Transport.send(reply);

        read(NAUTA_PASSWORD);

        // A subject that matches the pending id but has no attachment is not processed and does
        // not clear the pending id.
        assertEquals("[]", ((Bundle) results.get(0)).getString("ids"));
        assertEquals("sent-id", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", ""));
    }

    @Test
    public void replyThatDoesNotOpenStaysInTheInbox() throws Exception {
        // Stores an AES key under PUBLIC_KEY_AES; the attachment is plain text not sealed with it,
        // so opening fails and the reply must stay unprocessed in the inbox.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("PUBLIC_KEY_AES", "AAAAAAAAAAAAAAAAAAAAAA==").commit();
        MimeMessage reply = reply("sent-id");
        reply.setContent(attachment("not sealed with the app's key", "sent-id.zip"));
        Transport.send(reply);

        read(NAUTA_PASSWORD);

        assertEquals("[]", ((Bundle) results.get(0)).getString("ids"));
        assertEquals(1, inboxSize());
    }

    @Test
    public void aLaterReadTakesItsOwnPort() {
        read(NAUTA_PASSWORD);
        Bundle bundle = new Bundle();
        // The second read must use the port from its own bundle rather than one left from the
        // first read, so it fails to connect.
        bundle.putInt("IMAP_PORT", MailRelay.IMAP_PORT + 1); // nothing listens there
        read(NAUTA_PASSWORD, bundle);

        // Index 1 is the second read's outcome, a FunctionalException carrying the
        // error_ready_mail text.
        assertEquals(app.getString(R.string.error_ready_mail), ((FunctionalException) results.get(1)).getString());
    }

    @Test
    public void sentMailKeepsItsBodyBesideTheAttachmentAndClosesTheConnection() throws Exception {
        File file = new File(app.getExternalFilesDir("Attachment"), "id-1.zip");
        Files.write(file.toPath(), "sealed request".getBytes(StandardCharsets.UTF_8));
        Bundle bundle = new Bundle();
        bundle.putString("EMAIL", NAUTA);
        bundle.putString("PASSWORD", NAUTA_PASSWORD);
        bundle.putString("BODY", "the body");
        bundle.putString("ATTACHMENT", file.getPath());
        bundle.putString("FILENAME", "id-1");
        // Runs EmailSendService directly with the extras the sender reads: the account, the BODY
        // text, the ATTACHMENT path, and FILENAME for the attached part's name.
        EmailSendService service = Robolectric.buildIntentService(EmailSendService.class, new Intent(app, EmailSendService.class).putExtras(bundle)).create().handleIntent().get();

        // smtpTransport is read by reflection to show that the connection is closed once
        // handleIntent returns.
        assertFalse(((Transport) ReflectionHelpers.getField(service, "smtpTransport")).isConnected());
        // The mail arrives in the relay's inbox as message 1: part 0 is the body text, part 1 is
        // the attachment named by FILENAME rather than by the file's own name id-1.zip.
        Multipart sent = (Multipart) inbox(MailRelay.ADDRESS, MailRelay.PASSWORD).getMessage(1).getContent();
        assertEquals("the body", sent.getBodyPart(0).getContent());
        assertEquals("id-1", sent.getBodyPart(1).getFileName());
    }

    @Test
    public void wrongPasswordIsAnError() {
        read("wrong");

        // A rejected IMAP login reaches onError as a FunctionalException with the same
        // error_ready_mail text as a failed connection.
        assertEquals(app.getString(R.string.error_ready_mail), ((FunctionalException) results.get(0)).getString());
    }
}
