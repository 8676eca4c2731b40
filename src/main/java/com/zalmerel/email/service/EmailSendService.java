/*
 * Sends one SMTP mail per intent, carrying a plain-text body and an optional file, and records an
 * id that the reader service later matches against reply subjects. onHandleIntent builds a session
 * and transport through authentication, checks the EMAIL and PASSWORD extras, connects, and
 * assembles a mixed multipart message sent to one hard-coded recipient. After a successful send,
 * addSendId stores the FILENAME extra, or the date fallback, in SEND_IDS and deletes the local
 * attachment. Results reach the optional ResultReceiver, and the transport is closed in the
 * finally block once sending has started.
 */
package com.zalmerel.email.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;
import com.zalmerel.email.R;
import com.zalmerel.email.exception.FunctionalException;
import com.zalmerel.email.util.Constant;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class EmailSendService extends IntentService {

    public static final String ACTION = "com.zalmerel.email.service.EmailSendService";

    private ResultReceiver resultReceiver;
    private Bundle bundle;
    /**
     * Built by authentication for each intent; SMTPMessage needs it when the message is created.
     */
    private Session smtpSession;
    /**
     * Connected inside the try and closed in its finally, so a connection never outlives one
     * intent.
     */
    private SMTPTransport smtpTransport;

    public EmailSendService(){
        super(EmailSendService.class.getName());
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.bundle = intent.getExtras();
        this.resultReceiver = intent.getParcelableExtra("receiver");
        if(this.bundle != null){
            if(authentication()){
                if(!isAttributes("EMAIL")){
                    Log.e("EmailSendService", "user no found");
                    sendNotification(createBundleException(500, getString(R.string.user_no_found), "User no found"), Activity.RESULT_CANCELED);
                    return;
                }

                if(!isAttributes("PASSWORD")){
                    Log.e("EmailSendService", "password no found");
                    sendNotification(createBundleException(500, getString(R.string.password_no_found), "Password no found"), Activity.RESULT_CANCELED);
                    return;
                }

                String user = bundle.getString("EMAIL");
                String password = bundle.getString("PASSWORD");

                try {
                    // Login happens here, so bad credentials surface as MessagingException in the
                    // first catch.
                    smtpTransport.connect(user, password);

                    Multipart multiPart;
                    MimeBodyPart textPart, filePart = null;

                    SMTPMessage message = new SMTPMessage(smtpSession);
                    message.setFrom(new InternetAddress(user, user));
                    // Computed once so the subject, the attachment name and the recorded id all
                    // share the same fallback value when their extras are missing. The body
                    // fallback calls new Date() again and may differ.
                    String date = new Date().toString();
                    message.setSubject(isAttributes("SUBJECT") ? bundle.getString("SUBJECT") : date);

                    textPart = new MimeBodyPart();
                    String body = (isAttributes("BODY") ? bundle.getString("BODY") : new Date().toString());
                    textPart.setText(body, "UTF-8", "plain");
                    textPart.setDisposition(Part.INLINE);
                    textPart.setHeader("CONTENT_TRANSFERT_ENCODING", "7bit");

                    // A missing file does not fail the send: the mail goes out without an
                    // attachment, and the id is still recorded afterwards.
                    if(bundle.containsKey("ATTACHMENT")) {
                        File attachmentFile = new File(bundle.getString("ATTACHMENT"));
                        if (attachmentFile.exists()) {

                            DataSource source = new FileDataSource(bundle.getString("ATTACHMENT"));
                            filePart = new MimeBodyPart();
                            filePart.setDataHandler(new DataHandler(source));
                            filePart.setDisposition(Part.ATTACHMENT);
                            // This name matters beyond the mail: addSendId stores the same value,
                            // and the reader service matches reply subjects against it.
                            filePart.setFileName(bundle.containsKey("FILENAME") ? bundle.getString("FILENAME") : date);

                        }
                    }

                    // The text part always comes first, followed by the file part only when one
                    // was built.
                    multiPart = new MimeMultipart("mixed");
                    multiPart.addBodyPart(textPart);
                    if (filePart != null) multiPart.addBodyPart(filePart);
                    message.setContent(multiPart);
                    // Without a NONCE extra the header is still sent, with an empty value.
                    message.setHeader("Nonce", isAttributes("NONCE") ? bundle.getString("NONCE") : "");

                    // The recipients given here are the only ones used; the message sets no To
                    // header.
                    smtpTransport.sendMessage(message, new Address[] { new InternetAddress("CLOUDMAILIN_INBOX_ID@cloudmailin.net") });

                    // The file name doubles as the id matched later against incoming subjects
                    addSendId(bundle.containsKey("FILENAME") ? bundle.getString("FILENAME") : date);

                    // Reached only after the send and the id bookkeeping both completed without
                    // throwing.
                    sendNotification(createBundleSuccess(200, getString(R.string.send_to_email)), Activity.RESULT_OK);

                } catch (MessagingException e) {
                    Log.e("EmailSendService - MessagingException", e.toString());
                    sendNotification(createBundleException(500, getString(R.string.error_sending_mail), e.toString()), Activity.RESULT_CANCELED);
                }catch (UnsupportedEncodingException e) {
                    Log.e("EmailSendService - UnsupportedEncodingException", e.toString());
                    sendNotification(createBundleException(500, getString(R.string.error_sending_mail), e.toString()), Activity.RESULT_CANCELED);
                }catch (Exception e) {
                    Log.e("EmailSendService - Exception", e.toString());
                    sendNotification(createBundleException(500, getString(R.string.error_sending_mail), e.toString()), Activity.RESULT_CANCELED);
                } finally {
                    try {
                        // Closes the transport after success and every handled failure; an error
                        // while closing is only logged.
                        smtpTransport.close();
                    } catch (MessagingException e) {
                        Log.e("EmailSendService - close", e.toString());
                    }
                }
            }else{
                Log.e("EmailSendService", "authentication error");
                sendNotification(createBundleException(500, getString(R.string.authentication_error), "Authentication error"), Activity.RESULT_CANCELED);
            }
        }else{
            Log.e("EmailSendService", "invalid parameters");
            sendNotification(createBundleException(500, getString(R.string.invalid_parameters), "Ïnvalid parameters"), Activity.RESULT_CANCELED);
        }
    }

    /**
     * Appends id to SEND_IDS unless it is already there. An empty preference splits into one empty
     * token, which is discarded so the result is "x" rather than ",x". With "a" stored, adding "b"
     * gives "a,b", and adding "a" again leaves it unchanged. The local file is deleted only after
     * the id is saved.
     */
    private void addSendId(String id){
        SharedPreferences prefs = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE);
        String resultIds = prefs.getString("SEND_IDS", "");
        String[] ids = resultIds.split(",");
        ArrayList<String> array_ids = new ArrayList<>(Arrays.asList(ids));

        if(ids.length == 1 && ids[0].isEmpty()){
            array_ids = new ArrayList<>();
        }

        if(array_ids.indexOf(id) == -1){
            array_ids.add(id);
        }

        String newResultIds = TextUtils.join(",", array_ids);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SEND_IDS", newResultIds);
        ed.commit();

        removeFileLocal();
    }

    /**
     * Deletes the sent attachment from local storage; absent keys or files are ignored.
     */
    private void removeFileLocal(){
        if(bundle.containsKey("ATTACHMENT")){
            File file = new File(bundle.getString("ATTACHMENT"));
            if(file.exists()){
                file.delete();
            }
        }
    }

    /**
     * Builds SMTP properties from optional extras, falling back to a built-in host, authentication
     * on, and defaults from Constant. Numeric and boolean extras must be stored with those types.
     * Returns false only when no transport exists for the protocol name.
     */
    private boolean authentication(){
        Properties props = new Properties();

        props.put("mail.smtp.host", (isAttributes("SMTP_NAUTA") ? bundle.getString("SMTP_NAUTA") : "smtp.nauta.cu"));
        props.put("mail.smtp.auth", (isAttributes("AUTHENTICATION") ? bundle.getBoolean("AUTHENTICATION") : true));
        props.put("mail.smtp.port", (isAttributes("SMTP_PORT") ? bundle.getInt("SMTP_PORT") : Constant.DEFAULT_SMTP_PORT));
        props.put("mail.smtp.timeout", (isAttributes("TIMEOUT") ? bundle.getInt("TIMEOUT") : Constant.DEFAULT_TIMEOUT.intValue()));
        props.put("mail.smtp.connectiontimeout", (isAttributes("CONNECTION_TIMEOUT") ? bundle.getInt("CONNECTION_TIMEOUT") : Constant.DEFAULT_CONNECTION_TIMEOUT.intValue()));

        smtpSession = Session.getInstance(props);

        try {
            smtpTransport = (SMTPTransport) smtpSession.getTransport(isAttributes("SMTP_PROTOCOL") ? bundle.getString("SMTP_PROTOCOL") : "smtp");
            return true;
        } catch (NoSuchProviderException e) {
            Log.e("authentication", e.getMessage());
        }
        return false;
    }

    /**
     * Tests only for the key's presence; a key put with a null value still counts as present.
     */
    private Boolean isAttributes(String attribute){
        if(bundle != null){
            if(bundle.containsKey(attribute)){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Unlike the reader service, no "ids" payload is returned; only the code and a localized
     * message are sent.
     */
    private Bundle createBundleSuccess(int code, String message){
        Bundle resultData = new Bundle();
        resultData.putInt("code", code);
        resultData.putString("message", message);
        return resultData;
    }

    /**
     * "message" carries the detailed text, while the localized string is wrapped in the serialized
     * FunctionalException.
     */
    private Bundle createBundleException(int code, String message, String exception){
        Bundle resultData = new Bundle();
        resultData.putInt("code", code);
        resultData.putString("message", exception);
        resultData.putSerializable("exception", new FunctionalException(message));
        return resultData;
    }

    /**
     * Without a receiver in the intent, results are silently discarded.
     */
    private void sendNotification(Bundle params, int result){
        if(this.resultReceiver != null){
            this.resultReceiver.send(result, params);
        }
    }
}
