/*
 * Drives the security-question step of a password reset. onCreate reads the username extra and
 * calls requestQuestions, which fetches a challenge and shows its first two questions. clickNext
 * checks that both answers are non-empty and calls verifyAnswers, which posts them with the
 * challenge key. The fetched UserChallengeResponse is the state shared by those two calls, so
 * verifying does nothing until a fetch has succeeded. A verified reply opens ActNewPassword with
 * the returned username and key and closes this screen, while error dialogs raised with request
 * codes lead onActivityResult to restart or close the activity.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import json.JsonMapper;

import dialog.DialogType;

import network.RequestPriority;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.questions.ChallengeQuestion;
import kh.ipay.mobile.models.questions.UserChallengeResponse;
import kh.ipay.mobile.models.questions.VerifyUserChallengeRequest;
import kh.ipay.mobile.models.questions.VerifyUserChallengeResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActSecQuestionsVerify  extends ActCommon {

    TextView question1View, question2View;
    EditText answer1Input, answer2Input;
    /**
     * Challenge from the last successful fetch; verifyAnswers reuses its key and question list
     * with the answers filled in. It is null before a fetch and after one fails.
     */
    private UserChallengeResponse challengeResponse;
    /**
     * Request codes given to error dialogs and matched in onActivityResult. They must differ from
     * each other and from 504, which the connection dialogs use, or onActivityResult cannot tell
     * the cases apart.
     */
    protected int retryRequestCode = 1, closeRequestCode = 2;
    /**
     * Set from the launching intent's extra in onCreate, sent with the verify request, and put
     * back on the intent when retrying.
     */
    private String username;


    /**
     * Requests the user's security questions and shows them.
     * @param username the user whose questions are loaded
     */
    public void requestQuestions(String username) {
        String questionsUrl = app.getConfig().getSecurityQuestionsUrl(username);
        final String accessToken = app.getConfig().getAccessToken();
        showProgress(true);
        app.getApiClient(this).sendRequest(null, questionsUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseBody, int responseCode) {
                // Only a 200 status is parsed; any other status gets the generic server error
                // without the body being read.
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        app.getConfig().setMarker("try_me_not");
                        // The body is an envelope whose response object is turned back into a
                        // string and parsed a second time as the specific model type.
                        IpayResponseObject ipayResponse = mapper.fromJson(responseBody, IpayResponseObject.class);
                        String conversionStr = ipayResponse.getResponseObject().toString();
                        challengeResponse = mapper.fromJson(conversionStr, UserChallengeResponse.class);
                        // Assumes at least two questions; a shorter list throws inside the try and
                        // is handled like an error response.
                        question1View.setText(challengeResponse.getQuestions().get(0).getQuestion());
                        question2View.setText(challengeResponse.getQuestions().get(1).getQuestion());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Cleared so that verifyAnswers stays a no-op after a failed load.
                        challengeResponse = null;
                        IpayError ipayError = null;
                        // Re-parses the same envelope as an error object; if that also fails,
                        // ipayError stays null and the generic server error is shown.
                        try {
                            IpayResponseObject ipayResponse = mapper.fromJson(responseBody, IpayResponseObject.class);
                            String conversionStr = ipayResponse.getResponseObject().toString();
                            ipayError = mapper.fromJson(conversionStr, IpayError.class);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Error code 504 gets the connection dialog with request code 504, and
                        // other server messages use closeRequestCode, so in both cases
                        // onActivityResult finishes the screen; the fallback uses plain showError
                        // and leaves the screen open.
                        if (ipayError != null && "504".equalsIgnoreCase(ipayError.getErrorCode())) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError != null && ipayError.getErrorMessage() != null) {
                            showErrorIfSessionActive(getString(R.string.error),ipayError.getErrorMessage(), DialogType.ERROR, closeRequestCode, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
                // Runs on every path, after any dialog has been shown.
                showProgress(false);
            }
        });
    }

    /**
     * Sends the user's answers to the security questions for verification.
     * @param answerStr1 answer to the first question
     * @param answerStr2 answer to the second question
     */
    public void verifyAnswers(final String answerStr1, final String answerStr2) {
        // There is nothing to answer until requestQuestions has stored a challenge.
        if (challengeResponse == null) {
            return;
        }
        final VerifyUserChallengeRequest request = new VerifyUserChallengeRequest();
        request.setUsername(username);
        request.setConfirmation(challengeResponse.getKey());
        // Answers are written into the fetched question objects and that same list is sent, so
        // each answer travels with its question. This needs at least two questions, as in
        // requestQuestions.
        challengeResponse.getQuestions().get(0).setAnswer(answerStr1);
        challengeResponse.getQuestions().get(1).setAnswer(answerStr2);
        request.setAnswers(challengeResponse.getQuestions());

        final String verifyAnswersUrl = app.getConfig().getVerifyAnswersUrl();
        showProgress(true);
        app.getApiClient(this).sendRequestWithPriority(request, verifyAnswersUrl, app.getConfig().getAccessToken(), new ResponseListener() {
            @Override
            public void onRequestComplete(String responseBody, int responseCode) {

                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject ipayResponse = null;
                    try {
                        ipayResponse = mapper.fromJson(responseBody, IpayResponseObject.class);
                        VerifyUserChallengeResponse response = mapper.fromJson(ipayResponse.getResponseObject().toString(), VerifyUserChallengeResponse.class);
                        // On success the username and key from the response, not the local ones,
                        // are passed on, and finish closes this screen so that going back does not
                        // return here.
                        if (response.isVerified()) {
                            Intent navigateIntent = new Intent(ActSecQuestionsVerify.this,
                                    ActNewPassword.class);
                            navigateIntent.putExtra("username", response.getUsername());
                            navigateIntent.putExtra("key", response.getKey());
                            startActivity(navigateIntent);
                            finish();
                        } else {
                            // Wrong answers use retryRequestCode, which makes onActivityResult
                            // relaunch this screen and fetch fresh questions.
                            showErrorIfSessionActive(getString(R.string.error), getString(R.string.invalid_answers), DialogType.ERROR, retryRequestCode, getString(R.string.close));
                        }
                    } catch (Exception e) {
                        // If the envelope parse itself failed, ipayResponse is still null, so the
                        // call below throws and the generic server error is shown.
                        IpayError ipayError = null;
                        try {
                            ipayError = mapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (ipayError != null && "504".equalsIgnoreCase(ipayError.getErrorCode())) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError != null && ipayError.getErrorMessage() != null) {
                            // Unlike the load path, a server message here keeps the screen open so
                            // the user can change the answers.
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
                showProgress(false);
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * The back arrow in the action bar closes the screen; the method returns true for any view.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(getResources().getString(R.string.forgot_password), R.drawable.back,
                true, 0, false);
        setContentView(R.layout.act_sec_questions_verify);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_sec_questions_verify));
        answer1Input = (EditText) findViewById(R.id.etAns1);
        answer2Input = (EditText) findViewById(R.id.etAns2);
        question1View = (TextView) findViewById(R.id.tvQue1);
        question2View = (TextView) findViewById(R.id.tvQue2);
        Intent intent = getIntent();
        // Without a username extra no questions are fetched and challengeResponse stays null, so
        // Next has no effect.
        if (intent.hasExtra("username")) {
            username = intent.getStringExtra("username");
            requestQuestions(username);
        }
    }

    public void clickNext(View view){
        String answer1 = answer1Input.getText().toString();
        String answer2 = answer2Input.getText().toString();
        // Answer 1 is checked first, so only one field shows an error at a time.
        if(answer1.isEmpty()){
            answer1Input.setError(getString(R.string.ans1_required));
        } else if (answer2.isEmpty()){
            answer2Input.setError(getString(R.string.ans2_required));
        } else {
            verifyAnswers(answer1, answer2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                 Intent data) {

        // Retry reuses the launching intent with the username added again, so the new instance
        // runs onCreate and loads questions again; resultCode and data are ignored.
        if (requestCode == retryRequestCode) {
            Intent intent = getIntent();
            finish();
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (requestCode == closeRequestCode || requestCode == 504) {
           finish();
        }
    }
}
