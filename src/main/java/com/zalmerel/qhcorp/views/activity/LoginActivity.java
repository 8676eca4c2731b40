/*
 * Signs the user in by one of two paths chosen by the REQUEST_BY_NAUTA preference: direct service
 * calls, or the same requests sent as mail through the account from Utils.getNauta, with the
 * replies read back from the mailbox. The direct path chains loginService, getUserInfoService and
 * getUtilitiesService, and each one starts the next only on success. The mail path chains
 * OnAccessTokenEmail, OnUserInfoEmail and OnUtilityEmail through OnSendEmail, OnReadyMail and
 * OnProcessingMail, and an option number marks which reply is awaited. Both paths share one
 * progress dialog and end by opening MainActivity; the mail path also shares the attempts counter
 * across its polls.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.email.EmailController;
import com.zalmerel.email.EmailPreparedTask;
import com.zalmerel.email.IEmailPrepared;
import com.zalmerel.email.broadcast.IResultReceiverCallBack;
import com.zalmerel.email.util.ProcessMail;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Token;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.widget.AppSettingBottomSheet;
import com.zalmerel.qhcorp.views.widget.RecoverPasswordBottomSheet;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keeps the activity as a Context so that lambdas and Utils calls can pass it without
     * qualifying this.
     */
    private final Context context = this;

    private IApplicationController applicationController;
    IControllerManager controllerManager;

    Toolbar toolbarLogIn;
    TextInputLayout emailLabel;
    TextInputLayout passwordLabel;

    EditText email;
    EditText password;
    Button signInButton;

    /**
     * Created in OnLogin for the mail path and in startLogin for the direct path, before any
     * request goes out, so the callbacks that dismiss it find it set.
     */
    AlertDialog dialog = null;
    Toast toast;
    EmailController emailController;

    /**
     * Mailbox poll counter for the mail path. It gives up when attempts equals max, so with max 5 and
     * 5 s between reads the mailbox is read up to six times. That is at least 30 s after the
     * request mail was sent. It is reset whenever a reply is processed, so each stage gets the
     * full budget.
     */
    Integer attempts = 0;
    Integer max = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbarLogIn = (Toolbar) findViewById(R.id.toolbar_log_in);
        setSupportActionBar(toolbarLogIn);
        getSupportActionBar().setTitle("");

        controllerManager = ControllerManager.Instance();
        applicationController = controllerManager.getApplicationController(context);

        emailLabel = (TextInputLayout) findViewById(R.id.email_label);
        passwordLabel = (TextInputLayout) findViewById(R.id.password_label);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        signInButton = (Button) findViewById(R.id.sign_in_button);

        emailController = EmailController.getInstance(this);

    }

    /**
     * Checks the email first and then the password, returning at the first field that
     * Utils.isEmpty reports as empty, so a login starts only when both are filled.
     */
    public void singIn (final View view) {
        if (Utils.isEmpty(this.context, email, emailLabel)) return;
        if (Utils.isEmpty(this.context, password, passwordLabel)) return;
        OnLogin(email.getText().toString(), password.getText().toString());
    }

    /**
     * The preference defaults to false, so the direct path runs unless mail requests were turned
     * on. The mail path needs both parts of the stored mail account; if either is empty, only a
     * toast is shown and no dialog is opened.
     */
    private void OnLogin(String aAccount, String aPassword) {
        Boolean nautas = Preferences.getBooleanPreference(this, Utils.REQUEST_BY_NAUTA, false);
        if (!nautas) {
            startLogin(aAccount, aPassword);
        } else {
            Pair<String,String> nautamanager = Utils.getNauta(this);
            if (nautamanager.first.isEmpty() || nautamanager.second.isEmpty()) {
                Toast.makeText(this, R.string.nauta_verified, Toast.LENGTH_LONG).show();
                return;
            }
            dialog = Utils.createAndShowProgressDialog(this, R.string.logging_in_nauta);
            OnAccessTokenEmail(aAccount, aPassword);
        }
    }

    private void startLogin(final String aAccount, final String aPassword) {
        Utils.setCredentials(this.context, aAccount, aPassword);
        dialog = Utils.createAndShowProgressDialog(this, R.string.logging_in);

        // On success the first result string must parse as a Token; its access token and type are
        // stored before onUserInfo runs, which keeps the dialog open. A parse failure is reported
        // as invalid credentials, and a failed call shows the first result string as its message.
        applicationController.loginService(((success, result, statusCode) -> {
            if (success) {
                try {
                    Gson gson = new Gson();
                    Token token = gson.fromJson(result.get(0), Token.class);
                    Utils.setToken(this, token.access_token);
                    Utils.setTokenType(this, token.token_type);
                    onUserInfo();
                } catch (JsonSyntaxException e) {
                    Utils.Logger(LoginActivity.class.getName(), "Error login: " + e.toString());
                    Utils.showToast(this, toast, getString(R.string.invalid_credentials));
                    dialog.dismiss();
                }
            } else {
                Utils.showToast(this.context, toast, result.get(0));
                dialog.dismiss();
            }
        }), aAccount, aPassword);
    }

    /**
     * Second step of the direct path, run only after the token has been stored. On success the
     * user id becomes the session and the chain moves on to onUtilities; a JSON parse failure only
     * logs and closes the dialog, with no toast.
     */
    private void onUserInfo() {
        applicationController.getUserInfoService((success, result, statusCode) -> {
            if (success) {
                try {
                    Gson gson = new Gson();
                    User userInfo = gson.fromJson(result.get(0), User.class);
                    Utils.setSession(this, userInfo.getId());
                    onUtilities();
                } catch (JsonSyntaxException w) {
                    Utils.Logger(LoginActivity.class.getName(), "Error User Info: " + w.toString());
                    dialog.dismiss();
                }
            } else {
                Utils.showToast(this, toast, getString(R.string.invalid_credentials));
                dialog.dismiss();
            }
        });
    }

    /**
     * Last step of the direct path. On success, finish() takes the login screen off the back
     * stack, so Back from MainActivity does not return here.
     */
    private void onUtilities() {
        applicationController.getUtilitiesService((success, result, statusCode) -> {
            if (success) {
                try {
                    dialog.dismiss();
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (JsonSyntaxException w) {
                    Utils.Logger(LoginActivity.class.getName(), "Error Utilities: " + w.toString());
                    dialog.dismiss();
                }
            } else {
                Utils.showToast(this, toast, getString(R.string.invalid_credentials));
                dialog.dismiss();
            }
        });
    }

    public void recoverPassword(final View view) {
        final RecoverPasswordBottomSheet recoverPasswordBottomSheet = new RecoverPasswordBottomSheet();
        recoverPasswordBottomSheet.show(getSupportFragmentManager(), "RecoverPasswordBottomSheet");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aItems) {
        getMenuInflater().inflate(R.menu.menu_contextual, aItems);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        // Only menu_option is handled here; any other item goes to the default handling.
        final int id = item.getItemId();
        if (id != R.id.menu_option)
            return super.onOptionsItemSelected(item);
        startAppSetting();
        return true;
    }

    private void startAppSetting() {
        final AppSettingBottomSheet appSettingBottomSheet = new AppSettingBottomSheet();
        appSettingBottomSheet.show(getSupportFragmentManager(), "AppSettingBottomSheet");
    }

    /**
     * Each request gets a random UUID, which also names a .gzip file in the app's external
     * Documents directory; both are passed to EmailPreparedTask with the mail account, the stored
     * token, the body, URL and method. Once the task has prepared the bundle, EmailController
     * sends it. The option (0 token, 1 user info, 2 utilities) travels unchanged to
     * OnProcessingMail, which picks the reply handler from it. A failed preparation or a failed
     * send shows its own message and closes the dialog.
     */
    private void OnSendEmail(String aURL, String aMethod, JSONObject aBody, Integer option) {
        final String uuid = UUID.randomUUID().toString();

        File mapper = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uuid + ".gzip");
        String map = mapper.getAbsolutePath();

        final Pair<String,String> nautamanager = Utils.getNauta(this);
        final String token = Utils.getToken(this);

        final EmailPreparedTask emailPreparedTask = new EmailPreparedTask(this, nautamanager.first, nautamanager.second, aBody, aURL, aMethod, token, uuid, map, new IEmailPrepared() {
            @Override
            public void onSuccess(Bundle bundle) {
                final EmailController emailController = EmailController.getInstance(LoginActivity.this);
                emailController.send(bundle, new IResultReceiverCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        Utils.Logger(LoginActivity.class.getName(), "Correo enviado...");
                        Handler handler = new Handler();
                        final Integer finalOption = option;
                        // The first mailbox read comes 5 s after the send succeeds; any later
                        // reads are scheduled by OnProcessingMail.
                        handler.postDelayed(() -> {
                                if (LoginActivity.this != null) {
                                    OnReadyMail(finalOption);
                                }
                        }, 5000);
                    }
                    @Override
                    public void onError(Exception e) {
                        Utils.showToast(getBaseContext(), toast, getString(R.string.verify_account_nauta));
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Utils.showToast(getBaseContext(), toast, getString(R.string.verify_assign_permission_app));
                dialog.dismiss();
            }
        });

        emailPreparedTask.execute();
    }

    /**
     * Builds a password-grant body (username, password, grant_type "password") and posts it to
     * URL_SERVER plus URL_LOGIN as option 0.
     */
    private void OnAccessTokenEmail(String aAccount, String aPassword) {
        String urlServer = getString(R.string.URL_SERVER);
        String aURL = urlServer + getString(R.string.URL_LOGIN);
        String aMethod = "POST";
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", aAccount);
            jsonObject.put("password", aPassword);
            jsonObject.put("grant_type", "password");
        } catch (JSONException exception) {
            Utils.Logger(LoginActivity.class.getName(), "JsonError: " + exception.toString());
            return;
        }
        OnSendEmail(aURL, aMethod, jsonObject, 0);
    }

    /**
     * GET with an empty body; option 2 routes the reply to OnProcessUtilities.
     */
    private void OnUtilityEmail() {
        String urlServer = getString(R.string.URL_SERVER);
        String aURL = urlServer + context.getString(R.string.URL_UTILITIES);
        String aMethod = "GET";
        OnSendEmail(aURL, aMethod, new JSONObject(), 2);
    }

    /**
     * GET with an empty body; option 1 routes the reply to OnProcessUserInfo.
     */
    private void OnUserInfoEmail() {
        String urlServer = getString(R.string.URL_SERVER);
        String aURL = urlServer + context.getString(R.string.URL_USER_INFO);
        String aMethod = "GET";
        OnSendEmail(aURL, aMethod, new JSONObject(), 1);
    }

    /**
     * Reads the mailbox with the stored account under the keys EMAIL and PASSWORD. A read error
     * logs and closes the dialog without a toast, which ends the mail path.
     */
    private void OnReadyMail(final Integer option) {
        final Bundle pBundle = new Bundle();
        Pair<String,String> nautamanager = Utils.getNauta(this);
        pBundle.putString("EMAIL",nautamanager.first);
        pBundle.putString("PASSWORD", nautamanager.second);
        emailController.read(pBundle, new IResultReceiverCallBack() {
            @Override
            public void onSuccess(Object o) {
                OnProcessingMail(o, option);
            }

            @Override
            public void onError(final Exception e) {
                Utils.Logger(LoginActivity.class.getName(), e.getMessage());
                dialog.dismiss();
            }
        });
    }

    /**
     * The read result is a Bundle whose "ids" entry is a JSON array of strings, each string a
     * ProcessMail in JSON. Only the first entry is handled: with two messages in the list, the
     * first is dispatched by option and the method returns at once. An empty list means no reply
     * yet and leads to another poll.
     */
    void OnProcessingMail(Object o, final Integer option) {
        Utils.Logger(LoginActivity.class.getName(), "Ok");
        Bundle readResult = (Bundle)o;
        String idsJson = readResult.getString("ids");
        Utils.Logger(LoginActivity.class.getName(), "ids: " + idsJson);
        Gson gson = new Gson();
        Type list = new TypeToken<ArrayList<String>>() {
        }.getType();
        try {
            ArrayList<String> ids = gson.fromJson(idsJson, list);
            if (!ids.isEmpty()) {
                for (String id : ids) {
                    ProcessMail processMail = gson.fromJson(id, ProcessMail.class);
                    if (option == 0) {
                        OnProcessAccessToken(processMail);
                        return;
                    }
                    else if (option == 1) {
                        OnProcessUserInfo(processMail);
                        return;
                    }
                    else if (option == 2) {
                        OnProcessUtilities(processMail);
                        return;
                    }
                }
            } else {
                // No reply yet: poll the mailbox again until the attempt limit is reached
                if (attempts == max) {
                    // Resets the counter so a later login gets the full budget, then clearSession
                    // blanks the stored token and removes the stored session.
                    attempts = 0;
                    clearSession();
                    dialog.dismiss();
                    Utils.showToast(this, toast, getString(R.string.nauta_off));
                } else {
                    attempts++;
                    final Integer finalOption = option;
                    new Handler().postDelayed(()-> {
                        OnReadyMail(finalOption);
                    }, 5000);
                }
            }
        }
        catch (JsonSyntaxException w) {
            Utils.Logger(LoginActivity.class.getName(), w.toString());
            clearSession();
            dialog.dismiss();
            Utils.showToast(this, toast, getString(R.string.invalid_credentials));
        }
    }

    /**
     * The controller decides from the reply body whether the utilities load succeeded. The counter
     * is reset before the branch, so either outcome leaves it at zero.
     */
    private void OnProcessUtilities(ProcessMail processMail) {
        Utils.Logger(LoginActivity.class.getName(), "Utilities: " + processMail.body);
        applicationController.processUtilitiesResponse(processMail.body, (success, result, statusCode) -> {
            attempts = 0;
            if (success) {
                dialog.dismiss();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                clearSession();
                dialog.dismiss();
                Utils.showToast(this, toast, getString(R.string.invalid_credentials));
            }
        });
    }

    /**
     * The controller checks the body first, and only on success is the same body parsed as a User
     * for its id, after which the utilities request goes out as option 2. On failure the token and
     * its type are blanked, but unlike clearSession the stored session id is left as it is.
     */
    private void OnProcessUserInfo(ProcessMail processMail) throws JsonSyntaxException {
        Gson gson = new Gson();
        Utils.Logger(LoginActivity.class.getName(), "UserInfo: " + processMail.body);
        applicationController.processUserInfoResponse(processMail.body, ((success, result, statusCode) -> {
            attempts = 0;
            if (success) {
                User userInfo = gson.fromJson(processMail.body, User.class);
                Utils.setSession(this, userInfo.getId());
                OnUtilityEmail();
            } else {
                Utils.setToken(this,"");
                Utils.setTokenType(this, "");
                dialog.dismiss();
                Utils.showToast(this, toast, getString(R.string.invalid_credentials));
            }
        }));
    }

    /**
     * The token is stored before OnUserInfoEmail runs, so OnSendEmail's Utils.getToken picks up
     * the new token. The counter is reset after that request starts, but the next read is only
     * posted through a delayed handler, so it still sees zero.
     */
    private void OnProcessAccessToken(final ProcessMail aResponse) throws JsonSyntaxException {
        Gson gson = new Gson();
        Token token = gson.fromJson(aResponse.body, Token.class);
        Utils.setToken(this, token.access_token);
        Utils.setTokenType(this, token.token_type);
        Utils.Logger(LoginActivity.class.getName(), "Login: token received");
        OnUserInfoEmail();
        attempts = 0;
    }

    /**
     * Blanks the token and its type, then asks the controller to remove the session stored under
     * the id that Utils.getSession returns.
     */
    private void clearSession() {
        Utils.setToken(this,"");
        Utils.setTokenType(this, "");
        Long id = Utils.getSession(this);
        applicationController.removeSession(id);
    }

}
