/*
 * Lets a signed-in user pick two security questions and give answers for them. onCreate refreshes
 * a no-login token and only then loads the question sets. The first two sets fill two spinners,
 * each headed by a "select" placeholder at position 0. The spinner listeners record the chosen
 * position and question text in fields that submitAnswers checks and saveChallenges sends along
 * with the session username. On success a dialog with nextRequestCode leads, through
 * onActivityResult, to openHomeOrPending and finish. The "later" handler goes to openHomeOrPending
 * without saving.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.AppServices;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.questions.ChallengeQuestion;
import kh.ipay.mobile.models.questions.Question;
import kh.ipay.mobile.models.questions.QuestionSet;
import kh.ipay.mobile.models.questions.SetUserChallengeRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import api.ResponseListener;

public class ActSecQuestions extends ActCommon
{
	/**
	 * Spinner position of the first question; 0 is the placeholder and means nothing chosen.
	 */
	private int selectedQuestion1Index;

	private int selectedQuestion2Index = 0;

	private String question1Text;

	private String question2Text;

	private String answer1;

	private String answer2;

	EditText answer1Field;

	EditText answer2Field;

	Spinner question1Spinner;

	Spinner question2Spinner;

	/**
	 * Set id recorded while filling spinner 1; it is overwritten per question, so it ends up as
	 * the last question's set id. questionSetId2 works the same way for spinner 2.
	 */
	private String questionSetId1;

	private String questionSetId2;

	/**
	 * Request code of the success dialog, matched in onActivityResult.
	 */
	private int nextRequestCode = 1;

	public boolean actionBarClick(View view) {
		if (view.getId() == R.id.ivActionBarLeft) {
			finish();
		}
		return true;
	}

	public void clickLater(View view) {
		openHomeOrPending();
	}

	public void clickSubmit(View view) {
		submitAnswers();
	}

	/**
	 * Missing questions are reported in dialogs and missing answers as field errors, in the order
	 * question 1, answer 1, question 2, answer 2. Answers are not trimmed, so an answer of only
	 * spaces passes isEmpty.
	 */
	private void submitAnswers() {
		answer1 = answer1Field.getText().toString();
		answer2 = answer2Field.getText().toString();

		if (selectedQuestion1Index == 0) {
			showError(getString(R.string.error), getString(R.string.que1_required), DialogType.ERROR,
					getString(R.string.close));
		} else if (answer1.isEmpty()) {
			answer1Field.setError(getString(R.string.ans1_required));
		} else if (selectedQuestion2Index == 0) {
			showError(getString(R.string.error), getString(R.string.que2_required), DialogType.ERROR,
					getString(R.string.close));
		} else if (answer2.isEmpty()) {
			answer2Field.setError(getString(R.string.ans2_required));
		} else {
			// The session's token type selects which save URL is used.
			saveChallenges(AppServices.getSession().getTokenType());
		}
	}

	/**
	 * Needs at least two sets: get(i) throws for fewer, and since this runs inside
	 * loadQuestionSets' try block, that lands in its catch as a load error. Sets beyond the second
	 * are ignored.
	 */
	private void populateSpinners(List<QuestionSet> questionSets) {
		final List<String> question1List = new ArrayList<String>();

		final List<String> question2List = new ArrayList<String>();
		// Both lists start with the placeholder, so spinner position n maps to question n-1 of its
		// set.
		question1List.add(getResources().getString(R.string.select));
		question2List.add(getResources().getString(R.string.select));

		// the first two sets feed the first and the second spinner
		for (int i = 0; i < 2; i++) {

			QuestionSet questionSet = questionSets.get(i);
			List<Question> questionlist = questionSet.getQuestionlist();

			for (Question question : questionlist) {

				String questionSetId = question.getQuestionSetId();
				if (i == 0) {
					questionSetId1 = questionSetId;
					question1List.add(question.getQuestion());
				} else {
					questionSetId2 = questionSetId;
					question2List.add(question.getQuestion());
				}
			}
		}

		ArrayAdapter<String> question1Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				question1List);

		question1Adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		question1Spinner.setAdapter(question1Adapter);
		question1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 stores the placeholder text, which submitAnswers rejects through the
				// index check.
				selectedQuestion1Index = position;
				question1Text = question1List.get(position);
				answer1Field.requestFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ArrayAdapter<String> question2Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				question2List);

		question2Adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		question2Spinner.setAdapter(question2Adapter);
		question2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedQuestion2Index = position;
				question2Text = question2List.get(position);
				// Focus moves to the second answer only if the first answer already has non-blank
				// text after trimming.
				if (!answer1Field.getEditableText().toString().trim().isEmpty()) {
					answer2Field.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Passes null as the request object; the reply is an array of question sets wrapped in an
	 * IpayResponseArray.
	 */
	public void loadQuestionSets() {

		String challengeQuestionsUrl = AppServices.getSession().getChallengeQuestionsUrl();

		String deviceId = AppServices.getSession().getDeviceId();

		showProgress(true);
		AppServices.getApiClient(this).getChallengeQuestions(null, challengeQuestionsUrl, deviceId, new ResponseListener() {
					@Override
					public void onRequestComplete(String response, int statusCode) {
						if (statusCode == 200) {
							Gson mapper = new Gson();
							try {
								IpayResponseArray ipayResponse = mapper.fromJson(response,
										IpayResponseArray.class);
								ArrayList<QuestionSet> questionSets = new ArrayList<QuestionSet>();
								// The wrapped response object is re-serialized to text, parsed as
								// a JSONArray, and each element is decoded separately with Gson.
								JSONArray responseObject = new JSONArray(ipayResponse.getResponseObject()
										.toString());
								for (int i = 0; i < responseObject.length(); i++) {
									QuestionSet questionSet = mapper.fromJson(responseObject.get(i).toString(),
											QuestionSet.class);
									questionSets.add(questionSet);
								}
								populateSpinners(questionSets);
							} catch (Exception e) {
								e.printStackTrace();
								IpayError ipayError = null;
								try {
									// not a list response: read it as an error object
									IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
									String responseText = ipayResponse.getResponseObject().toString();
									ipayError = mapper.fromJson(responseText, IpayError.class);
								} catch (Exception parseException) {
									parseException.printStackTrace();
								}
								// Each check is null-guarded because the fallback parse may have
								// failed and left ipayError null. A 504 gets request code 504,
								// which onActivityResult turns into finish().
								if (ipayError != null && ipayError.getErrorCode() != null
										&& ipayError.getErrorCode().equalsIgnoreCase("504"))
									showErrorIfSessionActive(getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION, 504, getString(R.string.close));
								else if (ipayError != null && ipayError.getErrorMessage() != null) {
									showError(getString(R.string.error), ipayError.getErrorMessage(),
											DialogType.ERROR, getString(R.string.close));
								} else {
									showError(getString(R.string.error), getString(R.string.error_server),
											DialogType.ERROR, getString(R.string.close));
								}
							}

						} else {
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
						// Runs after both the success and error paths, so progress is always
						// cleared once a reply arrives.
						showProgress(false);
					}
				});
	}

	/**
	 * Takes the device id from DeviceInfo, while loadQuestionSets takes it from the session. Both
	 * challenges carry their spinner's set id, orders "0" and "1", and primary and verified set to
	 * false.
	 */
	private void saveChallenges(int type) {
		showProgress(true);
		String securityAnswersUrl = AppServices.getSession().getSecurityAnswersUrl(type);

		String deviceId = DeviceInfo.getDeviceId(this);

		ChallengeQuestion challenge1 = new ChallengeQuestion();
		challenge1.setAnswer(answer1);
		challenge1.setQuestion(question1Text);
		challenge1.setId(questionSetId1);
		challenge1.setOrder("0");
		challenge1.setPrimary(false);
		challenge1.setVerified(false);

		ChallengeQuestion challenge2 = new ChallengeQuestion();
		challenge2.setAnswer(answer2);
		challenge2.setQuestion(question2Text);
		challenge2.setId(questionSetId2);
		challenge2.setOrder("1");
		challenge2.setPrimary(false);
		challenge2.setVerified(false);

		List<ChallengeQuestion> challengeQuestionList = new ArrayList<ChallengeQuestion>();
		challengeQuestionList.add(challenge1);
		challengeQuestionList.add(challenge2);

		SetUserChallengeRequest setUserChallengeRequest = new SetUserChallengeRequest();
		setUserChallengeRequest.setChallenges(challengeQuestionList);
		setUserChallengeRequest.setUsername(AppServices.getSession().getUsername());

		AppServices.getApiClient(this).setUserChallenges(setUserChallengeRequest, securityAnswersUrl, deviceId, new
				ResponseListener() {
					@Override
					public void onRequestComplete(String response, int statusCode) {
						if (statusCode == 200) {
							Gson mapper = new Gson();
							IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
							// Response code "000" means saved; the dialog's nextRequestCode drives
							// navigation in onActivityResult.
							if (ipayResponse.getResponseCode().equals("000")) {
								showErrorIfSessionActive(getString(R.string.success),
										getString(R.string.questions_add_success), DialogType.SUCCESS,
										nextRequestCode, getString(R.string.err_continue));
							} else {
								String responseText = ipayResponse.getResponseObject().toString();
								IpayError ipayError = mapper.fromJson(responseText, IpayError.class);
								// This connection dialog uses request code 0, which
								// onActivityResult does not match, so closing it leaves the screen
								// open.
								if (ipayError.getErrorCode().equalsIgnoreCase("504"))
									showErrorIfSessionActive(getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION, 0, getString(R.string.close));
								else if (ipayError.getErrorMessage() != null) {
									showError(getString(R.string.error), ipayError.getErrorMessage(),
											DialogType.ERROR, getString(R.string.close));
								} else {
									showError(getString(R.string.error), getString(R.string.error_server),
											DialogType.ERROR, getString(R.string.close));
								}
							}

						} else {
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
						showProgress(false);
					}
				}, RequestPriority.NORMAL);

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After success the next screen opens and this one finishes, so back does not return here.
		if (requestCode == nextRequestCode) {
			openHomeOrPending();
			finish();
		} else if (requestCode == 504) {
			// 504 is the request code of the connection error dialog
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(getResources().getString(R.string.sec_questions), R.drawable.back,
				true, 0, false);
		setContentView(R.layout.act_sec_questions);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_sec_questions));
		answer1Field = (EditText) findViewById(R.id.etAns1);
		answer2Field = (EditText) findViewById(R.id.etAns2);
		question1Spinner = (Spinner) findViewById(R.id.spnQue1);
		question2Spinner = (Spinner) findViewById(R.id.spnQue2);

		// The token refresh's response and status are not checked; question loading starts as soon
		// as it completes.
		refreshNoLoginToken(new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				loadQuestionSets();
			}
		});

	}


}
