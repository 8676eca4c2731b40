/*
 * Checks the sealed file EmailPreparedTask writes for a mail request, and the answer layout the
 * app reads back. The test runs the task against AppServer and waits for its callback. It then
 * opens the file by hand: the server's private key unwraps the AES key, and that key opens the
 * request JSON. Last, it seals an answer with the same key and checks that AESEncryption.decrypt
 * opens it, so both directions use one AES key and an IV-first layout.
 */
package com.zalmerel.email;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmerel.email.util.AESEncryption;
import com.zalmerel.qhcorp.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AppServer;

import static com.zalmerel.email.MailTestSupport.NAUTA;
import static com.zalmerel.email.MailTestSupport.NAUTA_PASSWORD;
import static com.zalmerel.email.MailTestSupport.fetchPk;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmailPreparedTaskTest {

    @After
    public void tearDown() {
        // Stops the AppServer the test started; as an @After step it runs even when an assertion
        // fails.
        AppServer.stop();
    }

    /** The request opens with the server's private key; the AES key in it opens the answer with the app's AESEncryption. */
    @Test
    public void requestOpensWithTheServersKeyAndItsKeyOpensTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage mounted, getExternalFilesDir returns the Attachment directory the task
        // writes into rather than null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppServer server = AppServer.start();
        // The request's AES key is found by decrypting with the server's private key, so the app
        // must hold the matching public key before the task runs.
        fetchPk(app);
        File file = new File(app.getExternalFilesDir("Attachment"), "id-1.zip");
        String url = AppServer.BASE_URL + "api/v1/payments/";
        List<Bundle> prepared = new ArrayList<>();
        new EmailPreparedTask(app, NAUTA, NAUTA_PASSWORD, new JSONObject().put("amount", "1.00"), url, "POST", "bearer abc", "id-1", file.getPath(), new IEmailPrepared() {
            @Override
            public void onSuccess(Bundle bundle) {
                prepared.add(bundle);
            }

            @Override
            public void onError(Exception e) {
            }
        }).execute();
        // execute runs the task off the test thread; until idles the main looper so onSuccess can
        // run and fill the list, and fails after 20 seconds.
        TestSupport.until(() -> !prepared.isEmpty());
        assertEquals("id-1", prepared.get(0).getString("SUBJECT"));

        JsonObject envelope = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivateKey());
        // The key field is Base64 of the RSA-sealed AES key, which is itself Base64 text; trim
        // drops surrounding whitespace such as a line ending before that text is decoded.
        String aesText = new String(rsa.doFinal(Base64.getDecoder().decode(envelope.get("key").getAsString())), StandardCharsets.UTF_8).trim();
        SecretKey key = new SecretKeySpec(Base64.getDecoder().decode(aesText), "AES");
        byte[] data = Base64.getDecoder().decode(envelope.get("data").getAsString());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The data field is one buffer: its first 16 bytes are the CBC IV and the rest is
        // ciphertext, so a 48-byte buffer gives a 16-byte IV and 32 bytes to decrypt.
        aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
        JsonObject request = new JsonParser().parse(new String(aes.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(url, request.get("url").getAsString());
        assertEquals("POST", request.get("method").getAsString());
        assertEquals("bearer abc", request.getAsJsonObject("headers").get("Authorization").getAsString());
        assertEquals("1.00", request.getAsJsonObject("json").get("amount").getAsString());

        // Seals an answer in the same layout with a fresh random 16-byte IV before the ciphertext,
        // then Base64 with a trailing newline, which decrypt must accept.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = aes.doFinal("{\"response\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        byte[] answer = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, answer, 16, sealed.length);
        assertEquals("{\"response\":\"ok\"}", AESEncryption.decrypt(Base64.getEncoder().encodeToString(answer) + "\n", key));
    }
}
