/*
 * Collects an optional code and two required consents, then moves on to the first registration
 * step. Editing the code field clears any earlier verdict. Touching the parent view, or pressing
 * start while text is present, first calls refreshNoLoginToken and then validateCode, which asks
 * the server about the code and shows a tick or error mark. The flags codeTouched, codeValid and
 * startPressed are shared by the listeners and the server callback: startPressed makes the
 * callback open ActRegisterStepOne once the reply arrives, and codeValid decides whether the code
 * is passed along as the "code" extra. The terms and privacy pages open in an overlay WebView.
 */
package kh.ipay.mobile.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import json.JsonMapper;

import dialog.DialogType;

import api.ResponseListener;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepOne;

public class ActIntroduceCode extends ActCommon {

	// Member Variables
	RelativeLayout webViewContainer;
	ImageView closeButton;
	View parentView;
	EditText codeInput;
	CheckBox termsCheckBox;
	CheckBox privacyCheckBox;
	TextView termsLink;
	TextView privacyLink;
	Button startButton;
	WebView webView;
	ImageView validateIcon;
	TextView invalidText;
	ImageView showHideButton;
	LinearLayout codeLayout;
	/**
	 * Set by editing or touching the field and cleared when an outside touch starts validation, so
	 * outside touches send at most one request per edit.
	 */
	boolean codeTouched = false;
	/**
	 * Becomes true only after a 200 reply whose response code is "000"; every edit sets it back to
	 * false.
	 */
	boolean codeValid = false;
	/**
	 * Set when start is pressed and the code still needs checking; the validateCode callback reads
	 * it to continue straight to registration.
	 */
	boolean startPressed = false;
	/**
	 * Tracks whether codeLayout is shown; only the show/hide button changes it.
	 */
	boolean codeExpanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_introduce_code);
		parentView = findViewById(R.id.parent);
		hideKeyboard(this);
		codeInput = (EditText) findViewById(R.id.etCode);
		termsCheckBox = (CheckBox) findViewById(R.id.cBoxTandC);
		privacyCheckBox = (CheckBox) findViewById(R.id.cBoxPrivacy);
		termsLink = (TextView) findViewById(R.id.linkTandC);
		privacyLink = (TextView) findViewById(R.id.linkPrivacy);
		startButton = (Button) findViewById(R.id.btnStart);
		webView = (WebView) findViewById(R.id.webview);
		webViewContainer = (RelativeLayout) findViewById(R.id.lytWebView);
		closeButton = (ImageView) findViewById(R.id.btnClose);
		validateIcon = (ImageView) findViewById(R.id.ivValidate);
		invalidText = (TextView) findViewById(R.id.tvInvalid);
		showHideButton = (ImageView) findViewById(R.id.btnShowHide);
		codeLayout = (LinearLayout) findViewById(R.id.lytCode);

		showHideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsing hides the code section; expanding shows it and also hides the
				// invalid-code message left from an earlier check.
				if (codeExpanded) {
					showHideButton.setImageDrawable(getDrawable(R.drawable.down));
					codeLayout.setVisibility(View.GONE);
					codeExpanded = false;
				} else {
					showHideButton.setImageDrawable(getDrawable(R.drawable.uo));
					codeLayout.setVisibility(View.VISIBLE);
					codeExpanded = true;
					invalidText.setVisibility(View.GONE);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webViewContainer.setVisibility(View.GONE);
			}
		});

		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An edited code has not been checked yet
				validateIcon.setVisibility(View.GONE);
				codeValid = false;
				// Marking the field as touched lets the next touch outside it trigger a new
				// validation.
				codeTouched = true;
			}
		});

		codeInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch after a check hides the mark. Returning false leaves the
				// EditText to handle the touch as usual, for focus and cursor.
				if (!codeTouched) {
					validateIcon.setVisibility(View.GONE);
					codeTouched = true;
				}
				return false;
			}
		});

		// The outside-touch listener goes on the container found as R.id.parent, unless that view
		// is itself an EditText.
		if (! (parentView instanceof EditText))
		{
			parentView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching outside the code field validates the entered code
					if (codeTouched && !codeInput.getText().toString().isEmpty()) {
						// Clearing the flag before the request means further outside touches send
						// nothing until the code is edited again. An empty field never triggers a
						// request.
						codeTouched = false;
						runOnUiThread(new Runnable() {
							public void run() {
								refreshNoLoginToken(new ResponseListener() {
									
									@Override
									public void onRequestComplete(String output, int httpResponseCode) {
										// validateCode runs whatever the refresh returns; it then
										// reads the stored session token itself.
										validateCode();
									}
								});
							}
						});
						
					}
					return false;
				}
			});
		}

		termsLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPage("file:///android_asset/terms.html");
			}
		});

		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The privacy page URL comes from preferences, while the terms page is a bundled
				// asset.
				showPage(app.getPreferences().getPrivacyPolicyUrl());
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Terms are checked before privacy, and each missing consent shows its own error.
				// Only with both boxes ticked does the flow go on.
				if (!termsCheckBox.isChecked()) {
					showError(getString(R.string.error), "Accept tems and Conditions", DialogType.ERROR, getString(R.string.close));
				} else if (!privacyCheckBox.isChecked()) {
					showError(getString(R.string.error), "Read privacy Policy", DialogType.ERROR, getString(R.string.close));
				} else
				{
					startPressed = true;
					// A hidden icon means there is no verdict since the last edit or touch. For
					// example, if the user types a code and presses start, a validation request is
					// sent and its callback opens registration. If the field is empty,
					// registration opens at once without the extra.
					if (validateIcon.getVisibility() == View.GONE) {
						// if a code was entered but not yet validated - should validate code if it has been entered
						if (!codeInput.getText().toString().isEmpty()) {
							runOnUiThread(new Runnable() {
								public void run() {
									refreshNoLoginToken(new ResponseListener() {
										
										@Override
										public void onRequestComplete(String output, int httpResponseCode) {
											validateCode();
										}
									});
								}
							});
							
						} else {
							// No code entered - move on
							startPressed = false;
							Intent intent = new Intent(ActIntroduceCode.this, ActRegisterStepOne.class);
							
							if (codeValid) {
								intent.putExtra("code", codeInput.getText().toString());
							}
							startActivity(intent);
						}
					} else {
						// code has already been validated - move on
						startPressed = false;

						Intent intent = new Intent(ActIntroduceCode.this, ActRegisterStepOne.class);
						
						if (codeValid) {
							intent.putExtra("code", codeInput.getText().toString());
						}
						startActivity(intent);
					}
				}
			}
		});


		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both checkbox listeners apply the same rule: start is enabled, with the step-one
				// background, only while both boxes are checked.
				if (isChecked && privacyCheckBox.isChecked()) {
					startButton.setEnabled(true);
					startButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
				} else {
					startButton.setEnabled(false);
					startButton.setBackground(getDrawable(R.drawable.btn_connection_error));
				}
			}
		});

		privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && termsCheckBox.isChecked()) {
					startButton.setEnabled(true);
					startButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
				} else {
					startButton.setEnabled(false);
					startButton.setBackground(getDrawable(R.drawable.btn_connection_error));
				}
			}
		});
	}


	/**
	 * Shows the overlay and loads the given URL into it; the close button only hides the container
	 * again.
	 */
	public void showPage (String url) {
		webViewContainer.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	/**
	 * The code text is appended directly to the validation URL from preferences and sent with the
	 * stored session token. The reply drives the mark, codeValid, and any pending move to
	 * registration.
	 */
	private void validateCode() {

		// Call server to get details of code
		String method = app.getPreferences().getCodeValidationUrl() + codeInput.getText();
		String sessionToken = app.getPreferences().getSessionToken();
		showProgress(true);
		app.getApiClient(this).sendRequest(null, method, sessionToken,
				new ResponseListener() {

					@Override
					public void onRequestComplete(String output,
							int httpResponseCode) {
						// The progress indicator is hidden before any branch, so every outcome
						// ends with it off, including non-200 replies, which only show the generic
						// server error.
						showProgress(false);
						// Check for error or success
						if (httpResponseCode == 200) {
							JsonMapper mapper = new JsonMapper();
							// The icon is made visible for any 200 reply, before the body is
							// parsed.
							validateIcon.setVisibility(View.VISIBLE);
							try {
								// Check for success message
								IpayResponseObject ipayResponse = mapper.fromJson(
										output, IpayResponseObject.class);
								// "000" is the only response code treated as valid; any other code
								// marks the code invalid and shows invalidText. A parse failure or
								// a null code lands in the catch block.
								if (ipayResponse.getResponseCode()
										.equalsIgnoreCase("000")) {
									codeValid = true;
									validateIcon.setImageDrawable(getResources().getDrawable(R.drawable.tick_mark));
									invalidText.setVisibility(View.GONE);
									
								} else {
									codeValid = false;
									validateIcon.setImageDrawable(getResources().getDrawable(R.drawable.error_mark));
									invalidText.setVisibility(View.VISIBLE);
								}

								if (startPressed) {
									startPressed = false;
									// This runs only when start triggered the check. The check is
									// recorded, and codeValid decides whether the code rides
									// along.
									app.getPreferences().setCodeChecked();
									Intent intent = new Intent(ActIntroduceCode.this, ActRegisterStepOne.class);
									
									if (codeValid) {
										intent.putExtra("code", codeInput.getText().toString());
									}
									startActivity(intent);							
								}

							} catch (Exception e) {
								// Parse error and check for code
								e.printStackTrace();
								// The body is parsed again to pull an IpayError out of
								// responseObject. Error code "504" shows the connection dialog;
								// otherwise the server's message or a generic one is shown.
								IpayError error = null;
								try {
									IpayResponseObject ipayResponse = mapper.fromJson(
											output, IpayResponseObject.class);
									error = mapper.fromJson(ipayResponse
											.getResponseObject().toString(),
											IpayError.class);
								} catch (Exception parseException) {
									parseException.printStackTrace();
								}
								if (error != null && "504".equalsIgnoreCase(error.getErrorCode())) {
									
									showErrorIfSessionActive(getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION, 
											504, getString(R.string.close));
									
								} else {
									// All other errors
									if (error != null && error.getErrorMessage() != null) {
										showError(getString(R.string.error),
												error.getErrorMessage(),
												DialogType.ERROR,
												getString(R.string.close));
									} else {
										showError(getString(R.string.error),
												getString(R.string.error_server),
												DialogType.ERROR,
												getString(R.string.close));
									}
								}
								// Every path through the catch block records the check as failed.
								app.getPreferences().setCodeCheckFailed();
							}
						} else {
							// All other errors
							showError(getString(R.string.error),
									getString(R.string.error_server),
									DialogType.ERROR,
									getString(R.string.close));
						}
					}
				});
	}

}
