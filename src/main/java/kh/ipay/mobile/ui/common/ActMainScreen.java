/*
 * Entry screen that offers login, registration, a guest "try me" option and a language choice. The
 * guest option is shown only when the "try_me" extra equals "show", ignoring case, and the stored
 * try-me status is not "try_me_not". It is checked in both onCreate and onResume. Login and
 * register differ only in the inherited loginRequired flag they set before calling
 * openStartScreen. The language buttons save the code, repaint the buttons, then call applyLocale.
 */
package kh.ipay.mobile.ui.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import kh.ipay.mobile.R;

import androidx.core.content.ContextCompat;

public class ActMainScreen extends ActCommon
{
	RelativeLayout loginButton;
	TextView registerButton;
	RelativeLayout guestLayout;
	Button englishButton;
	Button khmerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_to_ipay);

		loginButton = (RelativeLayout) findViewById(R.id.btnLogin);
		registerButton = (TextView) findViewById(R.id.btnRegister);
		guestLayout = (RelativeLayout) findViewById(R.id.btnGuest);
		englishButton = (Button) findViewById(R.id.tvEnglish);
		khmerButton = (Button) findViewById(R.id.tvKhmer);

		String tryMe = getIntent().getStringExtra("try_me");
		if ("show".equalsIgnoreCase(tryMe)) {
			guestLayout.setVisibility(View.VISIBLE);
		} else {
			guestLayout.setVisibility(View.GONE);
		}

		// This check overrides the extra: with "try_me" set to "show" but the status "try_me_not",
		// the guest option stays hidden.
		if (app.getPreferences().getTryMeStatus().equals("try_me_not")) {
			guestLayout.setVisibility(View.GONE);
		}

		updateLanguageButtons();

		loginButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ActMainScreen.this.loginRequired = true;
				openStartScreen();
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ActMainScreen.this.loginRequired = false;
				openStartScreen();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repeated on resume so a try-me status changed on another screen shows when the user
		// returns.
		String tryMe = getIntent().getStringExtra("try_me");
		if ("show".equalsIgnoreCase(tryMe)) {
			guestLayout.setVisibility(View.VISIBLE);
		} else {
			guestLayout.setVisibility(View.GONE);
		}

		if (app.getPreferences().getTryMeStatus().equals("try_me_not")) {
			guestLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the "try_me" status and turns on guest mode before loginAsGuest runs.
	 */
	public void tryMe (View view) {
		app.getPreferences().setTryMeStatus("try_me");
		app.setGuestMode(true);
		loginAsGuest ();
	}

	public void selectEnglish (View view) {
		app.getPreferences().setLanguage("en");
		updateLanguageButtons();
		applyLocale(true);
	}

	public void selectCambodia (View view) {
		app.getPreferences().setLanguage("km");
		updateLanguageButtons();
		applyLocale(true);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

		if(currentLocale != null)
		{
			config.locale = currentLocale;
			Locale.setDefault(currentLocale);
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	private void updateLanguageButtons () {
		String lang = app.getPreferences().getLanguage();
		if (lang.equalsIgnoreCase("en")) {
			englishButton.setBackground(ContextCompat.getDrawable(this,R.drawable.english_select));
			khmerButton.setBackground(ContextCompat.getDrawable(this,R.drawable.khmer));
		} else if (lang.equalsIgnoreCase("si") || lang.equalsIgnoreCase("km")) {
			englishButton.setBackground(ContextCompat.getDrawable(this,R.drawable.english));
			khmerButton.setBackground(ContextCompat.getDrawable(this,R.drawable.khmer_select));
		}
	}
}
