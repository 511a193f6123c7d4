/*
 * Shows a five-page image guide with a tab indicator and a start button that acts only once the
 * acceptance checkbox is ticked. onCreate binds the views, fills the image list and builds the
 * slider, then wires the button and the checkbox. The checkbox listener switches the button's
 * enabled state and background. Without the HOME extra the button starts the main screen in a
 * fresh task; with it, the label changes and the button calls the inherited openHomeOrPending
 * instead.
 */
package kh.ipay.mobile.ui.common.userguid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui.ImagePagerAdapter;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.common.ActPrivacyPolicy;

public class ActUserGuide extends ActCommon {

    ViewPager guidePager;
    TabLayout tabIndicator;
    Button getStartedButton;
    CheckBox acceptCheckBox;
    int[] guideImages;

    /**
     * Starts the main screen as the only activity in a new task: the three flags together drop the
     * current back stack, so Back from the main screen does not return to the guide. The try_me
     * extra is set to show for the main screen to read.
     */
    public void launchMainScreen() {

        Intent mainScreen = new Intent(ActUserGuide.this, ActMainScreen.class);
        mainScreen.putExtra("try_me", "show");
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainScreen);
    }

    public void setupSlider() {
        // Each drawable id in guideImages becomes one page. This needs guideImages and both views
        // set first, which is why onCreate calls it only after binding the views and filling the
        // array.
        ImagePagerAdapter imgAdapter = new ImagePagerAdapter(guideImages, getApplicationContext(), R.layout.user_guide_slider);
        guidePager.setAdapter(imgAdapter);
        // Passing true makes the tab dots refresh when the adapter's pages change.
        tabIndicator.setupWithViewPager(guidePager, true);
    }

    public void loadPrivacyPolicy(View view) {
        Intent intent = new Intent(ActUserGuide.this, ActPrivacyPolicy.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.act_user_guide);

        getStartedButton = (Button) findViewById(R.id.btnGetStarted);
        acceptCheckBox = (CheckBox) findViewById(R.id.cBoxAccept);
        guidePager = (ViewPager) findViewById(R.id.viewPager);
        tabIndicator = (TabLayout) findViewById(R.id.indicator);

        guideImages = new int[]{
                R.drawable.ug_1, R.drawable.ug_2, R.drawable.ug_3, R.drawable.ug_4, R.drawable.ug_5

        };

        setupSlider();

        // The HOME extra decides both the label here and the click target below, so the two always
        // agree.
        if (getIntent().hasExtra("HOME")) {
            getStartedButton.setText(getString(R.string.back_to_home));
        } else {
            getStartedButton.setText(getString(R.string.get_started));
        }

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click is ignored while the box is unticked, whatever enabled state the
                // button starts with from the layout.
                if (acceptCheckBox.isChecked()) {

                    if (getIntent().hasExtra("HOME")) {
                        openHomeOrPending();
                    } else {
                        launchMainScreen();
                    }
                }
            }
        });

        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // checkbox checked
                    // enable get started btn
                    getStartedButton.setBackground(getResources().getDrawable(R.drawable.btn_light_blue_selector));
                    getStartedButton.setEnabled(true);
                } else {
                    // unchecked
                    // disable get started btn
                    getStartedButton.setBackground(getResources().getDrawable(R.drawable.background_selected));
                    getStartedButton.setEnabled(false);
                }
            }
        });
    }

}
