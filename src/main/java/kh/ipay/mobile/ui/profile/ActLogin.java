/*
 * Sign-in screen that checks the typed username and password, sends them to the login service, and
 * on a token reply stores the account and tokens in AccountManager and the app session. After that
 * it refreshes a no-login token and checks lock status. The sign-in button, the keyboard Enter
 * action and the right action-bar icon all go through validateAndLogin. Failed replies become
 * error dialogs, except a 400 containing "invalid_grant", which takes the same refresh and
 * lock-check path with a true flag. onActivityResult picks the flow up again when screens started
 * with request codes 100, 905 or 1010 return OK.
 */
package kh.ipay.mobile.ui.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;
import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.questions.ActUserName;

import api.ResponseListener;

public class ActLogin extends ActCommon {

    private EditText usernameInput, passwordInput;
    private ImageView togglePasswordView;
    /**
     * True while the password is shown as plain text; togglePasswordVisibility flips it, and
     * because it starts false the first tap reveals the password.
     */
    private boolean passwordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // Stops the soft keyboard from opening on its own when the screen first appears.
        hideKeyboardPopupOnStartingUI(findViewById(R.id.coordinatorLayout));
        String signIn = getResources().getString(R.string.sign_in);
        setupActionBar(signIn, R.drawable.back, true, 0, false);

        usernameInput = (EditText) findViewById(R.id.username);

        TextView tvForgetPassword = (TextView) findViewById(R.id.tvForgotPwd);
        TextView btnsignup = (TextView) findViewById(R.id.btnRegister);
        btnsignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the inherited loginRequired flag before leaving for the start screen.
                loginRequired = false;
                openStartScreen();
            }
        });
        passwordInput = (EditText) findViewById(R.id.password);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the id Android passes for the Enter key, so only Enter submits.
                // Returning true consumes the event, while any other editor action returns false
                // and gets the default handling.
                if (id == EditorInfo.IME_NULL) {
                    validateAndLogin();
                    return true;
                }
                return false;
            }
        });

        TextView mEmailSignInButton = (TextView) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndLogin();
            }
        });
        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActLogin.this, ActUserName.class);
                startActivity(intent);
            }
        });

        togglePasswordView = (ImageView) findViewById(R.id.togglePW);
        togglePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
    }

    /**
     * The checks run in order and only the first failure is reported: an empty username, then an
     * empty password, then a username equal to "admin" in any letter case, which shows the
     * auth-failed dialog without sending a request. Only input that passes every check reaches
     * loginWithCredentials.
     */
    private void validateAndLogin() {
        // Clears inline errors from an earlier attempt so a corrected field does not keep its old
        // message.
        usernameInput.setError(null);
        passwordInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(getString(R.string.username_required));
            focusView = usernameInput;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.password_required));
            focusView = passwordInput;
            cancel = true;
        } else if (username.equalsIgnoreCase("admin")) {
            showError(getString(R.string.error), getString(R.string.error_auth_failed), DialogType.ERROR, getString(R.string.close));
            focusView = usernameInput;
            cancel = true;
        }

        // focusView is never null here, because every branch that sets cancel also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        } else {
            loginWithCredentials(username, password);
        }
    }

    /**
     * Refreshes the no-login token and then runs checkLockStatus with a false flag. The refresh's
     * body and status are ignored, so the lock check runs even if the refresh fails.
     */
    final void proceedWithUsername(final String username) {
        refreshNoLoginToken(new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpResponse) {
                checkLockStatus(username, false);
            }
        });
    }

    private void togglePasswordVisibility() {

        if (passwordVisible) {
            togglePasswordView.setImageDrawable(getDrawable(R.drawable.ic_pw_hide));
            togglePasswordView.setPadding(dpToPx(0), dpToPx(10), dpToPx(0), dpToPx(0));
            // Setting a password input type can switch the field to a monospace font, so the
            // typeface is set back to sans-serif and the masking transformation is put back.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setTypeface(Typeface.SANS_SERIF);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordVisible = false;
        } else {
            togglePasswordView.setImageDrawable(getDrawable(R.drawable.ic_pw_show));
            // The visible-password icon gets 3dp of horizontal padding, while the hidden icon gets
            // none; both get 10dp on top.
            togglePasswordView.setPadding(dpToPx(3), dpToPx(10), dpToPx(3), dpToPx(0));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordVisible = true;
        }

        // Moves the cursor back after the last character, since changing the input type can move
        // it.
        passwordInput.setSelection(passwordInput.getText().length());
    }


    /*
    Method for simple login
    */
    public void loginWithCredentials(final String username, String password) {
        // The progress indicator stays up until the login callback fires, and the callback hides
        // it first on every path.
        showProgress(true);
        app.getLoginService(this).login(username, password, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpResponse) {
                showProgress(false);

                // These defaults are shown for any status that has no case below (for example 500
                // shows the generic server error) and for a 400 that matches neither substring.
                String title = getString(R.string.error);
                String message = getString(R.string.error_server);
                switch (httpResponse) {
                    case 200:

                        // Sets a fixed login flag on the session as soon as a 200 arrives, before
                        // the body is checked for a token.
                        app.getSession().setLoginFlag("try_me_not");
                        JsonMapper mapper = new JsonMapper();
                        IsLoginSuccess isLoginSuccess = mapper.fromJson(response, IsLoginSuccess.class);
                        if (isLoginSuccess.getAccess_token() != null) {
                            //Create Account
                            Account account = new Account(username, DeviceInfo.ACCOUNT_TYPE);
                            AccountManager accountManager = app.getAccountManager(getApplicationContext());
                            // Adds the device account with no password and no user data, then
                            // stores the access token as its auth token and the refresh token as
                            // user data.
                            accountManager.addAccountExplicitly(account, null, null);

                            accountManager.setAuthToken(account, DeviceInfo.AUTH_TOKEN_TYPE, isLoginSuccess.getAccess_token());
                            accountManager.setUserData(account, "refresh_token", isLoginSuccess.getRefresh_token());

                            app.getSession().setAccessToken(isLoginSuccess.getAccess_token());
                            app.getSession().setRefreshToken(isLoginSuccess.getRefresh_token());
                            app.getSession().setLoginName(username);
                            app.getSession().setLoggedIn(true);

                            // If the signed-in name differs, ignoring case, from the username held
                            // in the session, clearSession runs after the new tokens and flags
                            // have been set.
                            if (!username.equalsIgnoreCase(app.getSession().getUsername()))
                                app.getSession().clearSession();

                            proceedWithUsername(username);
                            return;
                        } else {
                            // A 200 without an access token is parsed again as a wrapper whose
                            // responseObject holds the error. Error code "504" opens the
                            // connection dialog with request code 504, which onActivityResult
                            // ignores; any other code shows the server's message if it has one, or
                            // otherwise the device-registration text.
                            IpayResponseObject ipayresponse = mapper.fromJson(response, IpayResponseObject.class);
                            IpayError error = mapper.fromJson(ipayresponse.getResponseObject().toString(), IpayError.class);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                return;
                            } else {
                                if (error.getErrorMessage() != null)
                                    showError(getString(R.string.err_device_register), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                else
                                    showError(getString(R.string.error), getString(R.string.err_device_register), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                        }
                    // The 400 body is searched for plain substrings, and "Authentication" is
                    // checked first, so a body that contains both words shows the auth failure.
                    case 400:
                        if (response.contains("Authentication")) {
                            title = getString(R.string.error);
                            message = getString(R.string.error_auth_failed);
                        } else if (response.contains("invalid_grant")) {
                            // For "invalid_grant" no dialog is shown; the token is refreshed and
                            // checkLockStatus runs with a true flag.
                            refreshNoLoginToken(new ResponseListener() {
                                @Override
                                public void onRequestComplete(String response, int httpResponse) {
                                    checkLockStatus(username, true);
                                }
                            });
                            return;
                        } else {
                            title = getString(R.string.error);
                            message = getString(R.string.error_server);
                        }
                        break;
                    default:

                }
                // Reached only for a 400 that is not "invalid_grant" and for any status other than
                // 200 or 400.
                showError(title, message, DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * The left icon opens the main screen and the right icon submits the form the same way the
     * button does. Every click is reported as handled.
     */
    public boolean actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.ivActionBarLeft:
                openMainScreen();
                break;
            case R.id.ivActionBarRight:
                validateAndLogin();
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1010 with OK opens SMS verification and passes the username that is in the field at
        // that moment.
        if (requestCode == 1010) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(this, ActRegisterSmsVerification.class);
                i.putExtra("username", usernameInput.getText().toString());
                startActivity(i);
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            // Code 100 with OK saves the session's current login name and continues the flow with
            // it. Code 905 with OK continues with the username text in the field.
            app.getSession().saveLoginName(app.getSession().getLoginName());
            proceedWithUsername(app.getSession().getLoginName());
        } else if (requestCode == 504) {
            // nothing to do after the network message
        } else if (requestCode == 905 && resultCode == RESULT_OK) {
            proceedWithUsername(usernameInput.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen in a new task instead of finishing, so this
        // screen stays on the back stack.
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_HOME);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
    }
}
