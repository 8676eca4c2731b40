/*
 * Packages an HTTP request description into an encrypted file that can be mailed. The constructor
 * loads a Base64 AES key from the app's private preferences, creating it on first use, and also
 * loads the RSA key stored under "pk". In the background, the url, method, Authorization header
 * and JSON body are serialized to JSON and encrypted with the AES key. The result is paired with
 * the AES key encrypted under RSA and written to the directory path. On success the callback gets
 * a bundle that names the account, the attachment path and the subject; on failure the file is
 * deleted and onError is called.
 */
package com.zalmerel.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.zalmerel.email.util.AESEncryption;
import com.zalmerel.email.util.RSAEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailPreparedTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private String url;
    private String method;
    private JSONObject body;
    private String header;
    private String uuid;
    private String aes;
    private String directory;
    private String email;
    private String pass;
    private String rsa;
    private IEmailPrepared iEmailPrepared;

    public EmailPreparedTask(Context context, String email, String pass, JSONObject body, String url, String method, String header, String uuid, String directory, IEmailPrepared iEmailPrepared) {
        this.context = context;
        this.body = body;
        this.url = url;
        this.method = method;
        this.header = header;
        this.uuid = uuid;
        this.directory = directory;
        this.email = email;
        this.pass = pass;
        this.iEmailPrepared = iEmailPrepared;
        // Runs on the constructing thread, so the preferences are read, and possibly written,
        // before execute is called.
        initKeyGenerator();
    }

    private void initKeyGenerator() {

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);

        // A key is generated only when none is stored, so every task reuses the same AES key
        // across runs.
        if (sharedPreferences.getString("PUBLIC_KEY_AES", "").isEmpty()) {
            try {
                Key key = AESEncryption.key();
                String AES_KEY = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PUBLIC_KEY_AES", AES_KEY);
                // commit writes synchronously, so the read just below sees the new key.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If key generation failed, aes stays empty and validation later stops the task.
        this.aes = sharedPreferences.getString("PUBLIC_KEY_AES", "");
        // The RSA key is only read here. If "pk" is absent, the task fails validation.
        this.rsa = sharedPreferences.getString("pk", "");
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        // Returning false still reaches onPostExecute, which deletes any file at directory and
        // calls onError.
        if (!validation()) return false;

        JSONObject params = new JSONObject(parameters());

        String data = params.toString();

        try {

            byte[] decodedKey = Base64.decode(aes, Base64.DEFAULT);
            // Rebuilds the key from its Base64 form. On the next lines it is the stored Base64
            // string, not the raw key bytes, that gets RSA-encrypted.
            SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            
            String dataAesEncryption = AESEncryption.encrypt(data, originalKey);
            String keyEncryptionAESvsRSA = RSAEncryption.encryptRSAToString(aes, rsa);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", dataAesEncryption);
            jsonObject.put("key",keyEncryptionAESvsRSA);
            // The written payload has the shape {"data": AES ciphertext, "key": RSA-encrypted key
            // string}.
            dataAesEncryption = jsonObject.toString();
            Log.e("dataAesEncryption", dataAesEncryption);

            File file = new File(directory);
            Log.e("Directory",directory);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream this way replaces any existing content rather than appending to
            // it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(dataAesEncryption.getBytes());
                fos.flush();
            }

        } catch (IOException ex) {
            Log.e(EmailPreparedTask.class.getName() + " - e", ex.toString());
            return false;
        } catch (Exception e) {
            Log.e(EmailPreparedTask.class.getName() + " - e1", e.toString());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        
        if (aBoolean) {
            Log.e("EmailPreparedTask",directory);
            Bundle bundle = new Bundle();
            bundle.putString("EMAIL", email);
            bundle.putString("PASSWORD", this.pass);
            bundle.putString("ATTACHMENT", directory);
            bundle.putString("SUBJECT", uuid);
            // The uuid serves as both the mail subject and the attachment file name.
            bundle.putString("FILENAME", uuid);
            Log.e("EmailPreparedTask +++ ",bundle.getString("ATTACHMENT"));
            if (iEmailPrepared != null) iEmailPrepared.onSuccess(bundle);

        } else {
            File file = new File(directory);
            if (file.exists()) file.delete();
            // onError receives null rather than the caught exception, so callers learn only that
            // preparation failed.
            if (iEmailPrepared != null) iEmailPrepared.onError(null);
            Log.e("EmailPreparedTask", "No");
        }
    }

    /**
     * Every checked field must be non-empty. Because header must be non-empty here, the blank
     * check in parameters only drops a header made entirely of whitespace.
     */
    private boolean validation() {
        if (directory.isEmpty())
            return false;
        if (rsa.isEmpty())
            return false;
        if (aes.isEmpty())
            return false;
        if (url.isEmpty())
            return false;
        if (method.isEmpty())
            return false;
        if (header.isEmpty())
            return false;
        return true;
    }

    /**
     * The map becomes the JSON plaintext, for example {"url": ..., "method": "POST", "headers":
     * {"Authorization": ...}, "json": {...}}.
     */
    private HashMap<String, Object> parameters() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("method", method);

        if (!header.trim().isEmpty()) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("Authorization", header);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map.put("headers", jsonObject);
        }

        map.put("json", body);
        return map;
    }
}
