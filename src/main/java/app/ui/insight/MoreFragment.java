/*
 * Builds a scrolling list entirely in code and adds one text row per action; rows appear in the
 * order addRow is called. Each row pairs a string label with an Action that calls one ActHomeTabs
 * handler and passes the tapped row as the view argument. The host activity is looked up on every
 * click, not stored, so the fragment holds no activity reference.
 */
package app.ui.insight;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/**
 * The "More" tab of the home screen (page 4 of ActHomeTabs): a list of the remaining services and
 * account actions. Each row runs the matching ActHomeTabs handler, as a button with that
 * onClick would.
 */
public class MoreFragment extends Fragment {

    /** One row: its label and the ActHomeTabs handler it runs. */
    private interface Action {
        /**
         * row is the tapped view, given to the handler as the argument an XML onClick would pass.
         */
        void run(ActHomeTabs host, View row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);

        // The order of these calls is the on-screen order, from top to bottom.
        addRow(list, R.string.settings, new Action() {
            public void run(ActHomeTabs host, View row) { host.loadSettings(row); }
        });
        addRow(list, R.string.my_favourites, new Action() {
            public void run(ActHomeTabs host, View row) { host.myFavClick(row); }
        });
        addRow(list, R.string.refer_friend, new Action() {
            public void run(ActHomeTabs host, View row) { host.loadReferFriend(row); }
        });
        addRow(list, R.string.insurance, new Action() {
            public void run(ActHomeTabs host, View row) { host.loadInsurance(row); }
        });
        addRow(list, R.string.ipay_market, new Action() {
            public void run(ActHomeTabs host, View row) { host.loadIpayMarket(row); }
        });
        addRow(list, R.string.feedback, new Action() {
            public void run(ActHomeTabs host, View row) { host.feedbackClick(row); }
        });
        addRow(list, R.string.logout, new Action() {
            public void run(ActHomeTabs host, View row) { host.clickLogout(row); }
        });
        return scroll;
    }

    private void addRow(LinearLayout list, int label, final Action action) {
        TextView row = new TextView(list.getContext());
        // 16dp of padding is converted to pixels for the screen density. The 16sp text size also
        // scales with the user's font setting.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(label);
        TypedValue ripple = new TypedValue();
        // Gives the row the theme's touch feedback when the theme defines one; otherwise the row
        // has no background.
        if (list.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            row.setBackgroundResource(ripple.resourceId);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null after detach, and the check also fails under any other host.
                // In both cases the click is ignored instead of the cast throwing.
                if (getActivity() instanceof ActHomeTabs) {
                    action.run((ActHomeTabs) getActivity(), v);
                }
            }
        });
        // MATCH_PARENT width makes the whole width of the row clickable, not just its text.
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
