/*
 * Shows a merchant's about page with operating hours, description, opening date, website,
 * speciality, card acceptance and photos, all read from the fragment's argument Bundle.
 * onCreateView casts the host activity, binds views, populates from the arguments and only then
 * attaches listeners, because populating already uses the views and the activity and may call
 * updateOperatingHours. The expanded flag, flipped by the arrow icon, switches
 * updateOperatingHours between a single line for today and a full weekly list built by
 * OperatingTimeAdapter. Taps on a photo or on See all start other screens and pass the merchant's
 * name, logo, id and image list as extras.
 */
package merchant.hours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.profile.MerchantImage;
import kh.ipay.mobile.models.merchant.profile.OperatingTime;
import kh.ipay.mobile.ui.merchant.profile.ActAllMerchantImages;
import kh.ipay.mobile.ui.merchant.profile.ActMerchantProfileMain;
import kh.ipay.mobile.ui.merchant.profile.ActViewMerchantImage;

public class OperatingTimesFragment extends Fragment {

    /**
     * Time strings are split and rejoined on this separator, so stored times are expected as hour,
     * colon, minute.
     */
    private final String separator = ":";
    /**
     * Starts true, so the first updateOperatingHours call shows only today's line. Each arrow tap
     * flips the flag before redrawing.
     */
    private boolean expanded = true;
    private String merchantName;
    private String merchantLogo;

    /**
     * Stays null when the arguments lack the "operatingTime" key, and the arrow's click handler
     * relies on that null to ignore taps.
     */
    private ArrayList<OperatingTime> operatingTimes;
    /**
     * The full image list from the arguments. The grid shows a trimmed copy, while both tap
     * handlers pass this full list on.
     */
    private ArrayList<MerchantImage> merchantImages;
    /**
     * Set to -1 when the argument is absent.
     */
    private int merchantId;

    private LinearLayout opTimesLayout;
    private LinearLayout currentDayLayout;
    private TextView opTimesText;
    private TextView currentDayText;
    private TextView currentDayTimeText;
    private ImageView expandIcon;
    private ListView operatingTimesList;

    private TextView descriptionText;
    private TextView opSinceText;
    private TextView websiteText;
    private TextView specialityText;
    private LinearLayout cardsLayout;
    private LinearLayout cardTypesLayout;
    private LinearLayout photosLayout;
    private TextView seeAllButton;
    private GridView photosGrid;

    private ActMerchantProfileMain profileActivity;

    public OperatingTimesFragment() {
    }


    /**
     * Turns a 24-hour "HH:mm" string into 12-hour text with AM or PM. Example: "14:30" splits into
     * 14 and 30, which gives PM and hour 2, formatted as "02:30 PM"; "09:05" stays "09:05 AM".
     * Hour 12 stays 12 with PM, and hour 0 stays "00" with AM. A missing minute part, non-numeric
     * text or null input falls into the catch and returns a fixed not-available message instead of
     * throwing.
     */
    private String formatTime(String time, String separator) {
        try {
            int hour = Integer.parseInt(time.split(separator)[0]);
            int minute = Integer.parseInt(time.split(separator)[1]);
            String meridian = hour < 12 ? "AM" : "PM";
            hour = hour > 12 ? hour - 12 : hour;
            return String.format(Locale.ENGLISH, "%02d%s%02d %s", hour, separator, minute, meridian);
        } catch (Exception e) {
            return "Business Hours Not Available";
        }
    }

    /**
     * Must run before populateArguments and setListeners, because both dereference these fields.
     */
    private void bindViews(View view) {
        opTimesLayout = (LinearLayout) view.findViewById(R.id.lytOpTimes);
        currentDayLayout = (LinearLayout) view.findViewById(R.id.lytCurrentDay);
        currentDayText = (TextView) view.findViewById(R.id.tvCurrentDay);
        currentDayTimeText = (TextView) view.findViewById(R.id.tvCurrentDayTime);
        expandIcon = (ImageView) view.findViewById(R.id.ivCollapseExpand);
        operatingTimesList = (ListView) view.findViewById(R.id.lvOperatingTimes);
        opTimesText = (TextView) view.findViewById(R.id.tvOpTimes);

        descriptionText = (TextView) view.findViewById(R.id.tvDescription);
        opSinceText = (TextView) view.findViewById(R.id.tvOpSince);
        websiteText = (TextView) view.findViewById(R.id.tvWebsite);
        specialityText = (TextView) view.findViewById(R.id.tvSpeciality);
        seeAllButton = (TextView) view.findViewById(R.id.btnSeeAll);

        cardsLayout = (LinearLayout) view.findViewById(R.id.lytCards);
        cardTypesLayout = (LinearLayout) view.findViewById(R.id.lytCardsTypes);

        photosLayout = (LinearLayout) view.findViewById(R.id.lytPhotos);
        photosGrid = (GridView) view.findViewById(R.id.gvPhotos);
    }

    /**
     * The Bundle is read only later, in onCreateView, so it must already carry the keys that
     * populateArguments looks up.
     */
    public static OperatingTimesFragment newInstance(Bundle params) {
        OperatingTimesFragment fragment = new OperatingTimesFragment();
        fragment.setArguments(params);
        return fragment;
    }

    private void setListeners() {

        // The toggle does nothing until an operating-time list has been read. The icon shows the
        // down arrow while expanded is true.
        expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operatingTimes == null) {
                    return;
                }
                expanded = !expanded;
                expandIcon.setImageResource(expanded ? R.drawable.ico_arrow_down : R.drawable.ico_arrow_up);
                updateOperatingHours();
            }
        });

        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profileActivity.isEmptyTextView(websiteText)){
                    String url = profileActivity.getTextViewValue(websiteText);
                    if (!url.startsWith("http://") && !url.startsWith("https://")){
                        url = "http://" + url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full, untrimmed image list.
                Intent intent = new Intent(profileActivity, ActAllMerchantImages.class);
                intent.putParcelableArrayListExtra("photos", merchantImages);
                intent.putExtra("merchantName", merchantName);
                intent.putExtra("merchantLogo", merchantLogo);
                intent.putExtra("merchantId", merchantId);

                startActivity(intent);
            }
        });

    }

    /**
     * Does nothing when no argument Bundle is set, leaving every view at its layout default. For
     * hours, a present key with a null or empty list shows the not-available message in red, and a
     * non-empty list shows today's line. When the hours key is absent, a "selectedBranch" value of
     * "N" in any case shows the prompt to pick a branch instead.
     */
    private void populateArguments() {
        if (getArguments() != null) {
            merchantName = getArguments().getString("merchantName");
            merchantLogo = getArguments().getString("logoImagePath");
            merchantId = getArguments().getInt("merchantId", -1);

            if(getArguments().containsKey("operatingTime")) {
                operatingTimes = getArguments().getParcelableArrayList("operatingTime");
                if(operatingTimes == null || operatingTimes.size() == 0) {
                    // sanity check in case nothing has been set to the parcelable
                    opTimesText.setText(getString(R.string.msg_business_hours_not_available));
                    opTimesText.setTextColor(getResources().getColor(R.color.light_red));
                } else {
                    // Today's line is made visible before updateOperatingHours fills it, since
                    // expanded starts true.
                    currentDayLayout.setVisibility(View.VISIBLE);
                    updateOperatingHours();
                }
            } else if(getArguments().containsKey("selectedBranch") && getArguments().getString("selectedBranch").equalsIgnoreCase("N")) {
                opTimesText.setText(getString(R.string.msg_select_branch_to_view_op_times));
                opTimesText.setTextColor(getResources().getColor(R.color.light_red));
            }

            // populate merchant profile fields
            descriptionText.setText(getArguments().getString("description"));
            opSinceText.setText(getArguments().getString("opSince"));
            websiteText.setText(getArguments().getString("website"));
            specialityText.setText(getArguments().getString("whatspecial"));

            // Any value other than exactly "Y", including a missing key, hides the section.
            boolean showCards = "Y".equals(getArguments().getString("cardAcceptance"));
            cardsLayout.setVisibility(showCards ? View.VISIBLE : View.GONE);

            if(showCards) {
                getArguments().getParcelableArrayList("cards");
            }

            boolean showPhotos = "Y".equals(getArguments().getString("imageAvailability"));
            photosLayout.setVisibility(showPhotos ? View.VISIBLE : View.GONE);

            // The photo grid is filled whenever a list is present, even when imageAvailability has
            // hidden its layout.
            merchantImages = getArguments().getParcelableArrayList("photos");
            if (merchantImages != null) {


                ArrayList<MerchantImage> photos = new ArrayList<>(merchantImages);
                // Only the first three images go into the grid's copy, and clearing the sublist
                // trims the copy, not merchantImages. Example: five images give a three-cell grid
                // and a visible See-all button.
                if (photos.size() > 3) {
                    seeAllButton.setVisibility(View.VISIBLE);
                    photos.subList(3, photos.size()).clear();
                } else {
                    seeAllButton.setVisibility(View.GONE);
                }
                MerchantImageAdapter mia = new MerchantImageAdapter(profileActivity,
                        photos, new MerchantImageClickListener() {
                    @Override
                    public void onImageClick(MerchantImage merchantImage, int pos) {
                        Intent intent = new Intent(profileActivity, ActViewMerchantImage.class);
                        intent.putExtra("merchantImage", merchantImage);
                        intent.putExtra("merchantName", merchantName);
                        intent.putExtra("merchantLogo", merchantLogo);
                        // The viewer receives a 1-based position and the full count, so tapping
                        // the second cell with five images sends position 2 of 5.
                        intent.putExtra("merchantImageCount", merchantImages.size());
                        intent.putExtra("merchantImagePosition", pos + 1);
                        intent.putExtra("merchantId", merchantId);
                        intent.putParcelableArrayListExtra("photos", merchantImages);
                        startActivity(intent);
                    }
                });
                photosGrid.setAdapter(mia);
            }
        }
    }

    /**
     * Requires operatingTimes to be non-null, which both callers ensure before calling.
     */
    private void updateOperatingHours() {
        if (expanded) {
            // Today is found by matching the English full weekday name from "EEEE" against each
            // entry's day, ignoring case. The first match marked "Y" fills the day and its
            // formatted hours and stops the loop, while a match not marked "Y" lets the search
            // continue. If no working match is found, the closed-today text is shown and the time
            // is hidden.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("EEEE", Locale.ENGLISH);
            Date dateNow = new Date();
            String d = dateFormat.format(dateNow);
            boolean isWorkingDay = false;

            for (OperatingTime ot : operatingTimes) {
                if (ot.getDay().equalsIgnoreCase(d)) {
                    if ("Y".equals(ot.getIsWorkingDay())) {
                        isWorkingDay = true;
                        String openTime = ot.getOpenTime();
                        String closeTime = ot.getCloseTime();

                        currentDayText.setText(ot.getDay());
                        currentDayTimeText.setText(String.format("%s - %s", formatTime(openTime, separator), formatTime(closeTime, separator)));

                        currentDayText.setVisibility(View.VISIBLE);
                        currentDayTimeText.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            if (!isWorkingDay) {
                currentDayText.setText(getString(R.string.closed_today));
                currentDayText.setVisibility(View.VISIBLE);
                currentDayTimeText.setVisibility(View.INVISIBLE);
            }

            profileActivity.animateViewCollapse(opTimesLayout);
        }
        else {
            // Lists every entry, sizes the list view through the activity and hides today's line,
            // which the weekly list replaces.
            OperatingTimeAdapter adapter =
                    new OperatingTimeAdapter(profileActivity, R.layout.operating_time_item, operatingTimes);


            operatingTimesList.setAdapter(adapter);
            profileActivity.setListViewHeight(operatingTimesList);
            opTimesText.setText(getString(R.string.msg_operating_hours_may_change));
            opTimesText.setTextColor(getResources().getColor(R.color.black));
            profileActivity.animateViewExpand(opTimesLayout);

            currentDayText.setVisibility(View.INVISIBLE);
            currentDayTimeText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_about_us, container, false);

        // The cast comes first because populateArguments and the listeners call methods of
        // ActMerchantProfileMain. Any other host activity makes it throw ClassCastException.
        profileActivity = (ActMerchantProfileMain) getActivity();
        bindViews(rootView);
        populateArguments();
        setListeners();
        return rootView;
    }

    /**
     * Builds one row per OperatingTime, with the day name and either the formatted hours or a
     * closed label, and reuses rows that are already inflated.
     */
    class OperatingTimeAdapter extends ArrayAdapter {

        private final int layoutResId;

        private final Context context;

        private ArrayList<OperatingTime> items = new ArrayList<>();

        public OperatingTimeAdapter(Context context, final int layoutResId, ArrayList<OperatingTime> objects) {
            super(context, layoutResId, objects);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            OperatingTimeHolder holder;

            // A row is inflated only when no recycled view is given. Its two TextViews are cached
            // in a holder stored as the view's tag, so recycled rows skip findViewById. The
            // context is cast to Activity for its inflater, so the adapter must be built with an
            // Activity.
            if (row == null) {
                final LayoutInflater layoutInflater
                        = ((Activity) context).getLayoutInflater();
                row = layoutInflater.inflate(layoutResId, parent, false);

                holder = new OperatingTimeHolder();
                holder.day = (TextView) row.findViewById(R.id.tvDay);
                holder.time = (TextView) row.findViewById(R.id.tvTime);

                row.setTag(holder);
            } else
                holder = (OperatingTimeHolder) row.getTag();

            String openTime = items.get(position).getOpenTime();
            String closeTime = items.get(position).getCloseTime();

            holder.day.setText(items.get(position).getDay());
            // Only "Y" days show hours. Any other value, including null, shows the branch-closed
            // text.
            if ("Y".equals(items.get(position).getIsWorkingDay())) {
                try {
                    holder.time.setText(String.format("%s - %s", formatTime(openTime, separator), formatTime(closeTime, separator)));
                } catch (Exception e) {
                    holder.time.setText("");
                }
            } else {
                holder.time.setText(getString(R.string.branch_closed));
            }

            return row;
        }

        class OperatingTimeHolder {
            TextView day;
            TextView time;
        }
    }

}
