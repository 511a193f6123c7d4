/*
 * Shows the user's favourites and scheduled payments as two tabs over one fragment container.
 * onCreate picks the starting tab by whether a "schedule" extra exists, and each tab click
 * restyles both buttons and swaps in a new FavouriteFragment or ScheduledPaymentFragment.
 * showingFavourites records the active tab, so tapping the tab already shown does nothing.
 */
package kh.ipay.mobile.ui.favourite;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.schedule.ScheduledPaymentFragment;

import favourite.FavouriteFragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActMyFavourites extends ActCommon {
    private Button favouriteTab, scheduleTab;
    /**
     * True while the favourites tab is shown; the click listeners read it to skip a switch to the
     * current tab.
     */
    private boolean showingFavourites = true;
    private ImageView backButton;

    // making inactive the button
    private void applyInactiveStyle(Button button) {
        button.setTextColor(getResources().getColor(R.color.dark_grey));
        if (button == favouriteTab) {
            button.setBackground(getResources().getDrawable(R.drawable.ipay_contact));
        } else if (button == scheduleTab) {
            button.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact));
        }
    }

    // making active the button
    private void applyActiveStyle(Button button) {
        button.setTextColor(getResources().getColor(R.color.white));
        if (button == favouriteTab) {
            button.setBackground(getResources().getDrawable(R.drawable.ipay_contact_select));
        } else if (button == scheduleTab) {
            button.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact_select));
        }
    }

    /**
     * replace drops whatever fragment the container held, so each switch starts a fresh fragment.
     */
    protected void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frag_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The back icon in the layout also routes here, so both ways end the activity.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_favourites);
        favouriteTab = findViewById(R.id.btnFav);
        scheduleTab = findViewById(R.id.btnSchedule);
        backButton = findViewById(R.id.ivBack);
        // Only the presence of "schedule" matters; its value is never read.
        if (getIntent().hasExtra("schedule")) {
            applyActiveStyle(scheduleTab);
            applyInactiveStyle(favouriteTab);
            showingFavourites = false;
            Fragment fragment = new ScheduledPaymentFragment();
            showFragment(fragment);
        } else {
            applyActiveStyle(favouriteTab);
            applyInactiveStyle(scheduleTab);
            showingFavourites = true;
            Fragment fragment = new FavouriteFragment();
            showFragment(fragment);
        }
        favouriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps a tap on the active tab from rebuilding its fragment; the flag is updated
                // after the swap.
                if (!showingFavourites) {
                    applyActiveStyle(favouriteTab);
                    applyInactiveStyle(scheduleTab);
                    Fragment fragment = new FavouriteFragment();
                    showFragment(fragment);
                    showingFavourites = true;
                }
            }
        });

        scheduleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard for the schedule tab, which is active when showingFavourites is
                // false.
                if (showingFavourites) {
                    applyActiveStyle(scheduleTab);
                    applyInactiveStyle(favouriteTab);
                    Fragment fragment = new ScheduledPaymentFragment();
                    showFragment(fragment);
                    showingFavourites = false;
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
