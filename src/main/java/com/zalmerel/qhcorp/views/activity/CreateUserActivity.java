/*
 * Sign-up form. onCreate looks up the nine inputs and their labels by id and sets the toolbar's
 * back arrow, and createUser validates the inputs and builds a User for startCreateUser.
 * startCreateUser shows a progress dialog while the application controller's create-user service
 * runs. It then opens the main screen on success, opens login when the answer carries status 403,
 * or shows the first result string on failure.
 */
package com.zalmerel.qhcorp.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.common.Utils;

public class CreateUserActivity extends AppCompatActivity {

    IControllerManager controllerManager;
    private IApplicationController applicationController;
    Toolbar tooblarCreateUser;
    TextInputLayout firstNameLabel;
    TextInputLayout lastNameLabel;
    TextInputLayout emailLabel;
    TextInputLayout emailConfrmLabel;
    TextInputLayout descriptioLabel;
    TextInputLayout phoneNumberLabel;
    TextInputLayout addressLabel;
    TextInputLayout passwordLabel;
    TextInputLayout passwordConfirmLabel;
    EditText firstName;
    EditText lastName;
    EditText email;
    EditText emailConfirm;
    EditText description;
    EditText phoneNumber;
    EditText address;
    EditText password;
    EditText passwordConfirm;
    Toast toast;

    /**
     * The activity itself, kept as a Context for the validation helpers, toasts and intents.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        controllerManager = ControllerManager.Instance();
        // Fetched once here and reused by startCreateUser.
        applicationController = controllerManager.getApplicationController(context);

        tooblarCreateUser = (Toolbar) findViewById(R.id.toolbar_create_user);
        tooblarCreateUser.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted));
        // The back arrow behaves like the system back button.
        tooblarCreateUser.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        firstNameLabel = (TextInputLayout)findViewById(R.id.first_name_label);
        lastNameLabel = (TextInputLayout)findViewById(R.id.last_name_label);
        emailLabel = (TextInputLayout)findViewById(R.id.email_label);
        emailConfrmLabel = (TextInputLayout)findViewById(R.id.email_confirm_label);
        descriptioLabel = (TextInputLayout)findViewById(R.id.description_label);
        phoneNumberLabel = (TextInputLayout)findViewById(R.id.phone_number_label);
        addressLabel = (TextInputLayout)findViewById(R.id.address_label);
        passwordLabel = (TextInputLayout)findViewById(R.id.password_label);
        passwordConfirmLabel = (TextInputLayout)findViewById(R.id.confirm_password_label);

        firstName = (EditText)findViewById(R.id.first_name);
        lastName = (EditText)findViewById(R.id.last_name);
        email = (EditText)findViewById(R.id.email);
        emailConfirm = (EditText)findViewById(R.id.email_confirm);
        description = (EditText)findViewById(R.id.description);
        phoneNumber = (EditText)findViewById(R.id.phone_number);
        address = (EditText)findViewById(R.id.address);
        password = (EditText)findViewById(R.id.password);
        // Each input is paired with its label in createUser's checks, so the inputs and labels
        // must come from the same layout.
        passwordConfirm = (EditText)findViewById(R.id.confirm_password);
    }

    /**
     * Takes a View, so it can serve as a click handler, and it does nothing unless every check
     * below passes.
     */
    public void createUser(View v) {
        // The checks run in order and && stops at the first failure, so each field is checked only
        // after all earlier ones pass. The email match is tested only once both email fields are
        // filled, and the password match only after both passwords are.
        if (
                !Utils.isEmpty(context, firstName, firstNameLabel) &&
                        !Utils.isEmpty(context, lastName, lastNameLabel) &&
                        !Utils.isEmpty(context, email, emailLabel) &&
                        !Utils.isEmpty(context, emailConfirm, emailConfrmLabel) &&
                        Utils.areEQuals(context, email, emailConfirm, getResources().getString(R.string.email_no_match_error)) &&
                        !Utils.isEmpty(context, description, descriptioLabel) &&
                        !Utils.isEmpty(context, phoneNumber, phoneNumberLabel) &&
                        !Utils.isEmpty(context, address, addressLabel) &&
                        !Utils.isEmpty(context, password, passwordLabel) &&
                        !Utils.isEmpty(context, passwordConfirm, passwordConfirmLabel) &&
                        Utils.areEQuals(context, password, passwordConfirm, getResources().getString(R.string.password_no_match_error))
                ) {
            // Name, last name, email, description, phone, address and password are copied into
            // the user.
            User user = new User();
            user.setName(firstName.getText().toString());
            user.setLastname(lastName.getText().toString());
            user.setUser_email(email.getText().toString());
            user.setDescription(description.getText().toString());
            user.setPhone_number(phoneNumber.getText().toString());
            user.setAddress(address.getText().toString());
            user.setPassword(password.getText().toString());
            // The confirmation fields are not stored; only the first email and password go into
            // the user.
            startCreateUser(user);
        }
    }

    private void startCreateUser(User user) {
        // The dialog stays up until the callback runs and is dismissed in every branch.
        AlertDialog dialog = Utils.createAndShowProgressDialog(this, R.string.creating_user);
        applicationController.createUserService((success, result, statusCode) -> {
            // Status 403 is checked only inside the success branch; it opens login in a new,
            // cleared task with a session-expired message instead of reporting the creation.
            if (success) {
                if (statusCode == 403) {
                    Toast.makeText(this, "Su sesión ha expirado.", Toast.LENGTH_LONG).show();
                    Intent ii = new Intent(this, LoginActivity.class);
                    ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ii);
                    finish();
                } else {
                    Utils.showToast(context, toast, getResources().getString(R.string.user_was_created));
                    // MainActivity opens without finishing this screen, so back returns to the
                    // filled form.
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
            } else {
                // On failure the first result string is shown as the message.
                Utils.showToast(context, toast, result.get(0));
            }
            dialog.dismiss();
        }, user);
    }
}
