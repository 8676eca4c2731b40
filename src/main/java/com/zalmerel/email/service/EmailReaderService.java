/*
 * Reads the IMAP inbox and returns the decrypted replies to mails this app sent earlier.
 * onHandleIntent builds a session and store through authentication, connects with the EMAIL and
 * PASSWORD extras and opens INBOX. addMessage keeps only messages whose subject is listed in the
 * comma-separated SEND_IDS preference, and fetchMessage saves their attachments to app external
 * storage. checkMessage then either hands the collected list to processMessages, which decrypts
 * each first attachment with the stored AES key, flags matched mails for deletion and prunes
 * SEND_IDS, or it reports an empty JSON list. Outcomes go back through the optional ResultReceiver
 * passed in the intent under "receiver".
 */
package com.zalmerel.email.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.zalmerel.email.R;
import com.zalmerel.email.exception.FunctionalException;
import com.zalmerel.email.util.AESEncryption;
import com.zalmerel.email.util.Constant;
import com.zalmerel.email.util.ProcessMail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the per-request
 * fields below are overwritten at the start of each onHandleIntent rather than shared between
 * concurrent runs.
 */
public class EmailReaderService extends IntentService {

    public static final String ACTION = "com.zalmerel.email.service.EmailReaderService";

    /**
     * Taken from each intent; when the caller passed none it is null, and sendNotification then
     * drops every result.
     */
    private ResultReceiver resultReceiver;
    /**
     * Extras of the current intent; authentication and isAttributes read their settings from it,
     * so it must be assigned before either runs.
     */
    private Bundle bundle;
    private Session imapSession;
    /**
     * Created by authentication and connected in onHandleIntent; checkMessage closes it at the end
     * of a run.
     */
    private IMAPStore store;
    /**
     * Opened on INBOX for the current run; the Message objects stored in messages stay usable only
     * while it is open.
     */
    private IMAPFolder inbox;
    private final Object idleLock = new Object();
    /**
     * One map per matched message, filled by fetchMessage; it must be cleared per intent because
     * the same service instance can handle several intents.
     */
    private List<HashMap<String, Object>> messages = new ArrayList<>();

    public EmailReaderService(){
        super(EmailReaderService.class.getName());
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras and receiver are read before any check so that every failure below can still be
        // reported to the caller.
        this.bundle = intent.getExtras();
        this.resultReceiver = intent.getParcelableExtra("receiver");
        messages.clear();
        if(this.bundle != null){
            // authentication only builds the session and store, with no network traffic, so it can
            // run before the credential extras are checked.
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
                try{
                    if (!store.isConnected()) {
                        // The only place a connection is opened; a failed login throws
                        // MessagingException and lands in the catch below.
                        store.connect(user, password);
                    }

                    inbox = (IMAPFolder) store.getFolder("INBOX");
                    // Write access is needed because fetchMessage sets SEEN and processMessages
                    // sets DELETED, and flag changes are rejected on a read-only folder.
                    inbox.open(Folder.READ_WRITE);

                    // All messages in the folder are fetched; filtering by subject happens in
                    // addMessage.
                    Message[] mensajes = inbox.getMessages();
                    addMessage(mensajes);

                    checkMessage();

                } catch (MessagingException e1) {
                    Log.e(EmailReaderService.class.getName() + " - e1", e1.toString());
                    sendNotification(createBundleException(500, getString(R.string.error_ready_mail), e1.toString()), Activity.RESULT_CANCELED);
                    // The store is closed here because checkMessage, which normally closes it, is
                    // never reached after a failure above.
                    try {
                        store.close();
                    } catch (MessagingException e5) {
                        Log.e(EmailReaderService.class.getName() + " - e5", e5.toString());
                    }
                }
            }else{
                Log.e(EmailReaderService.class.getName(), "authentication error");
                sendNotification(createBundleException(500, getString(R.string.authentication_error), "Authentication error"), Activity.RESULT_CANCELED);
            }
        }else{
            Log.e(EmailReaderService.class.getName(), "invalid parameters");
            sendNotification(createBundleException(500, getString(R.string.invalid_parameters), "Invalid parameters"), Activity.RESULT_CANCELED);
        }
    }

    /**
     * True when id equals one whole entry of SEND_IDS; with "a.txt,b.txt" the subject "b.txt"
     * matches but "b" does not. A null subject never matches, because split produces no null
     * entries.
     */
    private boolean isEmailRegister(String id){
        String resultIds = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE).getString("SEND_IDS", "");
        String[] ids = resultIds.split(",");
        ArrayList<String> array_ids = new ArrayList<>(Arrays.asList(ids));
        return array_ids.indexOf(id) == -1 ? false : true;
    }

    /**
     * Failures are caught per message so one bad mail does not stop the loop, but each one sends
     * its own RESULT_CANCELED, so a receiver can get several results for one intent.
     */
    private void addMessage(Message[] mensajes){
        for (Message m : mensajes) {
            try {
                if(isEmailRegister(m.getSubject())){
                    fetchMessage(m);
                }
            } catch (MessagingException e2) {
                Log.e(EmailReaderService.class.getName() + " - e2", e2.toString());
                sendNotification(createBundleException(500, getString(R.string.error_ready_mail), e2.toString()), Activity.RESULT_CANCELED);
            } catch (IOException e21) {
                Log.e(EmailReaderService.class.getName() + " - e21", e21.toString());
                sendNotification(createBundleException(500, getString(R.string.error_ready_mail), e21.toString()), Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * close(true) expunges the folder, which removes the messages processMessages flagged DELETED.
     * With matches, the success result is sent from processMessages before closing; with none,
     * success is sent only after both closes succeed.
     */
    private void checkMessage(){
        if(!messages.isEmpty()){
            Log.e(EmailReaderService.class.getName(), "Processing messages");
            processMessages();

            try {
                inbox.close(true);
                store.close();
            } catch (MessagingException e3) {
                Log.e(EmailReaderService.class.getName() +" - e3", e3.toString());
                sendNotification(createBundleException(500, getString(R.string.error_ready_mail), e3.toString()), Activity.RESULT_CANCELED);
            }
        }else{
            try {
                inbox.close(true);
                store.close();
                sendNotification(createBundleSuccess(200, "En tu buzón no tienes ningun pago.", new Gson().toJson(new ArrayList<ProcessMail>())), Activity.RESULT_OK);
            }catch (MessagingException e4) {
                Log.e(EmailReaderService.class.getName() +" - e4", e4.toString());
                sendNotification(createBundleException(500, getString(R.string.error_ready_mail), e4.toString()), Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * Builds IMAP properties from optional extras, falling back to a built-in host and to defaults
     * from Constant. Numeric and boolean extras must be stored with those types, since Bundle
     * getters return 0 or false for a key holding another type. Returns false only when no store
     * provider exists for the protocol name.
     */
    private boolean authentication(){
        Properties props = new Properties();

        props.put("mail.imap.host", (isAttributes("IMAP_NAUTA") ? bundle.getString("IMAP_NAUTA") : "imap.nauta.cu"));
        props.put("mail.imap.port", (isAttributes("IMAP_PORT") ? bundle.getInt("IMAP_PORT") : Constant.DEFAULT_IMAP_PORT.intValue()));
        props.put("mail.imap.starttls.enable", (isAttributes("STARTTLS_ENABLE") ? bundle.getBoolean("STARTTLS_ENABLE") : Constant.DEFAULT_STARTTLS_ENABLE.booleanValue()));
        props.put("mail.imap.connectiontimeout", (isAttributes("CONNECTION_TIMEOUT") ? bundle.getInt("CONNECTION_TIMEOUT") : Constant.DEFAULT_CONNECTION_TIMEOUT.intValue()));
        props.put("mail.imap.connectionpooltimeout", (isAttributes("CONNECTION_POOL_TIMEOUT") ? bundle.getInt("CONNECTION_POOL_TIMEOUT") : Constant.DEFAULT_CONNECTION_POOL_TIMEOUT.intValue()));
        props.put("mail.imap.timeout", (isAttributes("TIMEOUT") ? bundle.getInt("TIMEOUT") : Constant.DEFAULT_TIMEOUT.intValue()));
        props.put("mail.imap.compress.enable", (isAttributes("COMPRESS_ENABLE") ? bundle.getBoolean("COMPRESS_ENABLE") : Constant.DEFAULT_COMPRESS_ENABLE.booleanValue()));

        // getInstance creates a fresh session from these properties on every call instead of
        // reusing a shared default one.
        imapSession = Session.getInstance(props);

        try {
            store = (IMAPStore) imapSession.getStore(isAttributes("IMAPP_PROTOCOL") ? bundle.getString("IMAPP_PROTOCOL") : "imap");
            return true;
        } catch (MessagingException e) {
            Log.e(EmailReaderService.class.getName(), e.toString());
            return false;
        }
    }

    /**
     * Tests only for the key's presence, so a key put with a null value still counts as present.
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
     * Re-reads SEND_IDS and, for each collected message, decrypts its attachment; only a non-empty
     * result counts as processed. Example: SEND_IDS "a,b,c", messages with subjects b and c where
     * c fails to decrypt: one ProcessMail for b is returned, SEND_IDS becomes "a,c", and c's mail
     * stays in the inbox for a later run.
     */
    private void processMessages(){
        SharedPreferences prefs = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE);
        String resultIds = prefs.getString("SEND_IDS", "");
        String[] ids = resultIds.split(",");
        ArrayList<String> array_ids = new ArrayList<>(Arrays.asList(ids));
        ArrayList<String> array_process = new ArrayList<>();
        for (HashMap<String, Object> message : messages) {
            // The subject is non-null here because addMessage fetched only messages whose subject
            // matched. Once an id is removed, a second message with the same subject gets -1 and
            // is skipped.
            int index = array_ids.indexOf(message.get("subject").toString());
            if(index != -1){
                String body = OnDecrypt(message.get("attachment"));
                // An empty body covers a missing file and any read or decryption failure from
                // OnDecrypt; such messages are left pending.
                if(!body.isEmpty()){

                    ProcessMail processMail = new ProcessMail();
                    processMail.id = array_ids.get(index);
                    processMail.body = body;
                    
                    array_process.add(new Gson().toJson(processMail));
                    // Processed ids are no longer pending, nor their mails on the server
                    array_ids.remove(index);
                    try {
                        ((Message) message.get("message")).setFlag(Flags.Flag.DELETED, true);
                    } catch (MessagingException e6) {
                        Log.e(EmailReaderService.class.getName() + " - e6", e6.toString());
                    }
                }
            }
        }

        // The pruned list is written with commit, synchronously, before the result is sent, so a
        // later run does not match the same ids again.
        String newResultIds = TextUtils.join(",", array_ids);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SEND_IDS", newResultIds);
        ed.commit();

        // array_process already holds JSON strings, so "ids" is a JSON array of strings, each of
        // which is itself a serialized ProcessMail.
        sendNotification(createBundleSuccess(200, "Se han procesados " + array_process.size() + " correos.", new Gson().toJson(array_process)), Activity.RESULT_OK);
    }

    /**
     * The argument is the comma-joined path string from getMultipartContentMessage. For a message
     * without saved attachments it is empty, split yields a single empty token, that path does not
     * exist, and an empty string comes back. Any exception while reading or decrypting also yields
     * an empty string.
     */
    private String OnDecrypt(Object filename){
        // Only the first attachment path is decrypted
        String[] token = ((String)filename).split(",");
        if(token.length > 0){

            String path = token[0];

            File source = new File(path);
            if(source.exists()){
                String body = "";
                try {

                    body = OnReadFromFile(source.getAbsolutePath());

                    // The AES key is kept Base64-encoded in the app's private preferences under
                    // PUBLIC_KEY_AES and is rebuilt into a SecretKeySpec before each decryption.
                    String aes = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE).getString("PUBLIC_KEY_AES", "");
                    byte[] aesKeys = android.util.Base64.decode(aes, android.util.Base64.DEFAULT);
                    SecretKey originalKey = new SecretKeySpec(aesKeys , 0, aesKeys.length, "AES");

                    return AESEncryption.decrypt(body, originalKey);

                } catch (Exception e) {
                    body = e.getMessage();
                    return "";
                }
            }else{
                return "";
            }
        }else{
            return "";
        }
    }

    /**
     * Reads the file line by line and appends '\n' after every line, the last one included, so
     * "ab\r\ncd" becomes "ab\ncd\n". An unreadable or missing file gives an empty string.
     */
    public static String OnReadFromFile(String filePath) {

        File fl = new File(filePath);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(fl));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            // On read errors the text read so far is returned
        }

        return text.toString();
    }

    /**
     * Records a matched message into messages and saves its attachments through
     * getMultipartContentMessage. The Message itself is kept under "message" so processMessages
     * can flag it for deletion later. getContent is called several times across the helpers.
     */
    public void fetchMessage(Message message) throws MessagingException, IOException {
        Log.e(EmailReaderService.class.getName(), "################################");
        Log.e(EmailReaderService.class.getName(), "Asunto: " + message.getSubject());
        Log.e(EmailReaderService.class.getName(), "From: " + message.getFrom()[0].toString());
        Log.e(EmailReaderService.class.getName(), "Tamaño: " + String.valueOf(message.getSize()));

        HashMap<String, Object> m = new HashMap<>();
        m.put("subject", message.getSubject());
        m.put("from", message.getFrom()[0].toString());
        m.put("size", message.getSize());
        m.put("multipart", isMultipartMessage(message));
        m.put("body", getContentMessage(message));
        m.put("attachment", getMultipartContentMessage(message));
        m.put("message", message);
        messages.add(m);

        Log.e(EmailReaderService.class.getName(), "################################");

        // Mark the fetched message as seen; processMessages deletes it once its reply is read
        Flags flags = new Flags();
        flags.add(Flags.Flag.SEEN);
        message.setFlags(flags, true);
    }

    /**
     * Text messages return their content as a string. For multipart messages, every non-attachment
     * part overwrites the result, so with parts [text, html, attachment] the html part's content
     * is returned. Any other content type gives an empty string.
     */
    private String getContentMessage(Message message) throws IOException, MessagingException {
        String result = "";
        String contentType = message.getContentType();
        if (contentType.contains("text/plain") || contentType.contains("text/html") ) {
            Object content = message.getContent();
            if (content != null) {
                result = content.toString();
            }
        } else if (isMultipartMessage(message)) {
            Multipart multiPart = (Multipart) message.getContent();
            for (int i = 0, n = multiPart.getCount(); i < n; i++) {
                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(i);
                if (!Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    result = part.getContent().toString();
                }
            }
        }
        return result;
    }

    /**
     * Calls getContent, which parses the message body, just to test whether the content is a
     * Multipart.
     */
    private boolean isMultipartMessage(Message message) throws IOException, MessagingException {
        boolean isMultipart = false;

        if (message.getContent() instanceof Multipart) {
            isMultipart = true;
        }

        return  isMultipart;
    }

    /**
     * Saves every part with ATTACHMENT disposition and returns the absolute paths joined with
     * commas, e.g. "/…/Attachment/x.txt". It returns an empty string when the message is not
     * multipart, has no attachments, or external storage is not mounted. Parts with the same file
     * name overwrite one another.
     */
    public Object getMultipartContentMessage(Message message) throws IOException, MessagingException {
        List<String> attachFiles = new ArrayList<>();
        if (!isMultipartMessage(message)) return "";
        Multipart multiPart = (Multipart) message.getContent();

        for (int i = 0, n = multiPart.getCount(); i < n; i++) {
            MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(i);
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && isExternalStorageWritable()) {

                File file = getPathAttachment(part.getFileName());
                part.saveFile(file);
                attachFiles.add(file.getAbsolutePath());
                Log.e("fileName", file.getAbsolutePath());
            }
        }
        return TextUtils.join(",", attachFiles);
    }

    /**
     * The payload is carried under the key "ids"; on the empty-inbox path it is the JSON text of
     * an empty list.
     */
    private Bundle createBundleSuccess(int code, String message, String ids){
        Bundle resultData = new Bundle();
        resultData.putInt("code", code);
        resultData.putString("message", message);
        resultData.putString("ids", ids);
        return resultData;
    }

    /**
     * The detailed text, such as an exception's toString, goes under "message", and the localized
     * string is wrapped in the serialized FunctionalException.
     */
    private Bundle createBundleException(int code, String message, String exception){
        Bundle resultData = new Bundle();
        resultData.putInt("code", code);
        resultData.putString("message", exception);
        resultData.putSerializable("exception", new FunctionalException(message));
        return resultData;
    }

    private void sendNotification(Bundle params, int result){
        if(this.resultReceiver != null){
            this.resultReceiver.send(result, params);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false, so attachments are then skipped.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private File getPathAttachment(String filename){
        // getName strips any directory components from the sender-supplied file name, so the file
        // always lands directly in the app's "Attachment" external files directory.
        File file = new File(getBaseContext().getExternalFilesDir("Attachment"), new File(filename).getName());
        Log.e("getPathAttachment", file.getAbsolutePath());
        return file;
    }
}
