/*
 * Lets the user switch the app between English ("en") and Khmer ("km"). On open, the stored
 * language decides which icon and tab are highlighted. Each tab click saves the new code, calls
 * applyLocale(true), repaints both tabs and reports the choice through updateFavouriteLanguage.
 * onConfigurationChanged reapplies currentLocale, so a system configuration change keeps the
 * chosen language. Back and the left action-bar icon both go to openHomeOrPending.
 */
package kh.ipay.mobile.ui.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

import kh.ipay.mobile.R;

public class ActLanguageSettings extends ActCommon {

	// member variables
	ImageView englishIcon;
	ImageView khmerIcon;
	LinearLayout englishTab;
	LinearLayout khmerTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_language_settings);
		englishIcon = (ImageView) findViewById(R.id.ivEnglish);
		khmerIcon = (ImageView) findViewById(R.id.ivKhr);
		englishTab = (LinearLayout) findViewById(R.id.tabEnglish);
		khmerTab = (LinearLayout) findViewById(R.id.tabKhr);
		
		setupActionBar(getResources().getString(R.string.language_setting),R.drawable.back, true, 0, false);
		
		String language = app.getPreferences().getLanguage();
		// Any stored value other than "en" or "km" leaves both tabs as the layout defines them.
		if (language.equals("en")) {
			
			englishIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_english_select));
			khmerIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_khmer));
			englishTab.setBackgroundColor(getResources().getColor(R.color.select_lang));
			khmerTab.setBackgroundColor(getResources().getColor(R.color.white));
		} else if (language.equals("km")) {
			
			englishIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_english));
			khmerIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_khmer_select));
			englishTab.setBackgroundColor(getResources().getColor(R.color.white));
			khmerTab.setBackgroundColor(getResources().getColor(R.color.select_lang));
		}
	}
	
	public void onBackPressed () {
		openHomeOrPending();
	}
	
	/**
	 * The preference is saved before applyLocale, and the tabs are repainted directly instead of
	 * being re-read from preferences.
	 */
	public void khremerClick (View v) {
		
		app.getPreferences().setLanguage("km");
		applyLocale(true);
		
		englishIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_english));
		khmerIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_khmer_select));
		englishTab.setBackgroundColor(getResources().getColor(R.color.white));
		khmerTab.setBackgroundColor(getResources().getColor(R.color.select_lang));
		
		updateFavouriteLanguage("km");
	}

	public void englishClick (View v) {
		
		app.getPreferences().setLanguage("en");
		applyLocale(true);
		
		englishIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_english_select));
		khmerIcon.setImageDrawable(this.getDrawable(R.drawable.ic_settings_khmer));
		englishTab.setBackgroundColor(getResources().getColor(R.color.select_lang));
		khmerTab.setBackgroundColor(getResources().getColor(R.color.white));
		
		updateFavouriteLanguage("en");
	}
	
	/**
	 * Returns true for every view; only the left icon triggers navigation.
	 */
	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			openHomeOrPending();
		}
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// While currentLocale is null, the incoming configuration is left untouched.
		if(currentLocale != null) {
			config.locale = currentLocale;
			Locale.setDefault(currentLocale);
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
