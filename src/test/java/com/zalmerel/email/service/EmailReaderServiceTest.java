package com.zalmerel.email.service;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.zalmerel.email.EmailController;
import com.zalmerel.email.MailServer;
import com.zalmerel.email.R;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.email.exception.FunctionalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.MailRelay;

import static com.zalmerel.email.MailTestSupport.NAUTA;
import static com.zalmerel.email.MailTestSupport.NAUTA_PASSWORD;
import static com.zalmerel.email.MailTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailReaderServiceTest {

    private Application app;
    private AutoCloseable mailServer;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mailServer = MailServer.start(NAUTA, NAUTA_PASSWORD, MailRelay.ADDRESS, MailRelay.PASSWORD);
        shadowOf(app).clearStartedServices(); // the device service, bound at start
    }

    @After
    public void tearDown() throws Exception {
        mailServer.close();
    }

    private void read(String password) {
        Bundle bundle = new Bundle();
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

    private int inboxSize() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(MailRelay.HOST, MailRelay.IMAP_PORT, NAUTA, NAUTA_PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        int size = inbox.getMessageCount();
        store.close();
        return size;
    }

    @Test
    public void replyForAnUnknownIdIsLeftAlone() throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("SEND_IDS", "sent-id").commit();
        Properties props = new Properties();
        props.put("mail.smtp.host", MailRelay.HOST);
        props.put("mail.smtp.port", String.valueOf(MailRelay.SMTP_PORT));
        MimeMessage reply = new MimeMessage(Session.getInstance(props));
        reply.setFrom(new InternetAddress(MailRelay.ADDRESS));
        reply.setRecipients(Message.RecipientType.TO, NAUTA);
        reply.setSubject("other-id");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("an answer for another request");
        attachment.setFileName("other-id.zip");
        attachment.setDisposition(Part.ATTACHMENT);
        reply.setContent(new MimeMultipart(attachment));
        Transport.send(reply);

        read(NAUTA_PASSWORD);

        assertEquals("[]", ((Bundle) results.get(0)).getString("ids"));
        assertEquals(1, inboxSize());
        assertEquals("sent-id", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", ""));
    }

    @Test
    public void wrongPasswordIsAnError() {
        read("wrong");

        assertEquals(app.getString(R.string.error_ready_mail), ((FunctionalException) results.get(0)).getString());
    }
}
