package kh.ipay.mobile.ccp.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the selected country as its flag and dialling code ("+855"); tapping it opens a searchable
 * list of countries. The list holds every country, or only those given to
 * {@link #setCustomMasterCountries(String)}. Country names follow the device language.
 */
public class CountryCodePicker extends LinearLayout {

    /** Told after the user picks a country from the list. */
    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    /** ISO 3166 name code and international dialling code of each country. */
    private static final String DIALLING_CODES =
            "AF93,AL355,DZ213,AS1,AD376,AO244,AI1,AG1,AR54,AM374,AW297,AU61,AT43,AZ994,BS1,BH973,BD880,BB1,"
            + "BY375,BE32,BZ501,BJ229,BM1,BT975,BO591,BA387,BW267,BR55,IO246,VG1,BN673,BG359,BF226,BI257,"
            + "KH855,CM237,CA1,CV238,KY1,CF236,TD235,CL56,CN86,CO57,KM269,CG242,CD243,CK682,CR506,CI225,"
            + "HR385,CU53,CW599,CY357,CZ420,DK45,DJ253,DM1,DO1,EC593,EG20,SV503,GQ240,ER291,EE372,SZ268,"
            + "ET251,FK500,FO298,FJ679,FI358,FR33,GF594,PF689,GA241,GM220,GE995,DE49,GH233,GI350,GR30,"
            + "GL299,GD1,GP590,GU1,GT502,GN224,GW245,GY592,HT509,HN504,HK852,HU36,IS354,IN91,ID62,IR98,"
            + "IQ964,IE353,IL972,IT39,JM1,JP81,JO962,KZ7,KE254,KI686,KP850,KR82,XK383,KW965,KG996,LA856,"
            + "LV371,LB961,LS266,LR231,LY218,LI423,LT370,LU352,MO853,MG261,MW265,MY60,MV960,ML223,MT356,"
            + "MH692,MQ596,MR222,MU230,YT262,MX52,FM691,MD373,MC377,MN976,ME382,MS1,MA212,MZ258,MM95,"
            + "NA264,NR674,NP977,NL31,NC687,NZ64,NI505,NE227,NG234,NU683,NF672,MK389,MP1,NO47,OM968,PK92,"
            + "PW680,PS970,PA507,PG675,PY595,PE51,PH63,PL48,PT351,PR1,QA974,RE262,RO40,RU7,RW250,BL590,"
            + "SH290,KN1,LC1,MF590,PM508,VC1,WS685,SM378,ST239,SA966,SN221,RS381,SC248,SL232,SG65,SX1,"
            + "SK421,SI386,SB677,SO252,ZA27,SS211,ES34,LK94,SD249,SR597,SE46,CH41,SY963,TW886,TJ992,"
            + "TZ255,TH66,TL670,TG228,TK690,TO676,TT1,TN216,TR90,TM993,TC1,TV688,UG256,UA380,AE971,GB44,"
            + "US1,UY598,VI1,UZ998,VU678,VA39,VE58,VN84,WF681,EH212,YE967,ZM260,ZW263";
    /** The country chosen for a dialling code that several countries share. */
    private static final String SHARED_CODE_OWNERS = "1US,7RU,39IT,44GB,212MA,262RE,590GP,599CW";

    private static final Map<String, String> ALL_CODES = parse(DIALLING_CODES);
    private static final Map<String, String> CODE_OWNERS = parse(SHARED_CODE_OWNERS);

    private final TextView flagText;
    private final TextView codeText;
    private List<String> masterCountries = new ArrayList<>(ALL_CODES.keySet());
    private String selectedNameCode;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int gap = (int) (6 * getResources().getDisplayMetrics().density);
        flagText = new TextView(context);
        flagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        flagText.setPadding(0, 0, gap, 0);
        codeText = new TextView(context);
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(flagText);
        addView(codeText);
        String localCountry = Locale.getDefault().getCountry();
        select(ALL_CODES.containsKey(localCountry) ? localCountry : masterCountries.get(0));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });
    }

    /** Entries "KH855" become KH -> 855 and entries "1US" become 1 -> US, in order. */
    private static Map<String, String> parse(String table) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : table.split(",")) {
            int split = 0;
            while (split < entry.length() && Character.isDigit(entry.charAt(split))) {
                split++;
            }
            if (split == 0) {
                map.put(entry.substring(0, 2), entry.substring(2));
            } else {
                map.put(entry.substring(0, split), entry.substring(split));
            }
        }
        return map;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    /** Size of the flag, in pixels. */
    public void setFlagSize(int size) {
        flagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** The dialling code without "+", e.g. "855". */
    public String getSelectedCountryCode() {
        return ALL_CODES.get(selectedNameCode);
    }

    /** The ISO name code, e.g. "KH". */
    public String getSelectedCountryNameCode() {
        return selectedNameCode;
    }

    public String getSelectedCountryName() {
        return displayName(selectedNameCode);
    }

    /** Selects a country with this dialling code; unknown codes leave the selection as it is. */
    public void setCountryForPhoneCode(int phoneCode) {
        String code = String.valueOf(phoneCode);
        if (code.equals(getSelectedCountryCode())) {
            return;
        }
        String owner = CODE_OWNERS.get(code);
        if (owner != null && masterCountries.contains(owner)) {
            select(owner);
            return;
        }
        for (String country : masterCountries) {
            if (code.equals(ALL_CODES.get(country))) {
                select(country);
                return;
            }
        }
    }

    /** Selects the country with this ISO name code, in any case; unknown codes are ignored. */
    public void setCountryForNameCode(String nameCode) {
        if (nameCode != null && ALL_CODES.containsKey(nameCode.toUpperCase(Locale.ENGLISH))) {
            select(nameCode.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Limits the list to the given comma-separated ISO name codes, e.g. "KH,TH", in that order.
     * Unknown codes are skipped; if none is known the full list stays. When the selected country
     * is not in the new list, its first country is selected.
     */
    public void setCustomMasterCountries(String nameCodes) {
        List<String> countries = new ArrayList<>();
        if (nameCodes != null) {
            for (String code : nameCodes.split(",")) {
                String upper = code.trim().toUpperCase(Locale.ENGLISH);
                if (ALL_CODES.containsKey(upper) && !countries.contains(upper)) {
                    countries.add(upper);
                }
            }
        }
        masterCountries = countries.isEmpty() ? new ArrayList<>(ALL_CODES.keySet()) : countries;
        if (!masterCountries.contains(selectedNameCode)) {
            select(masterCountries.get(0));
        }
    }

    private void select(String nameCode) {
        selectedNameCode = nameCode;
        flagText.setText(flag(nameCode));
        codeText.setText("+" + ALL_CODES.get(nameCode));
        setContentDescription(displayName(nameCode));
    }

    private static String displayName(String nameCode) {
        return new Locale("", nameCode).getDisplayCountry();
    }

    /** The flag emoji, made of the two regional indicator letters of the name code. */
    private static String flag(String nameCode) {
        StringBuilder flag = new StringBuilder();
        for (int i = 0; i < nameCode.length(); i++) {
            flag.appendCodePoint(0x1F1E6 + nameCode.charAt(i) - 'A');
        }
        return flag.toString();
    }

    private String label(String nameCode) {
        return flag(nameCode) + "  " + displayName(nameCode) + " (+" + ALL_CODES.get(nameCode) + ")";
    }

    private void showCountryList() {
        Context context = getContext();
        final List<String> shown = new ArrayList<>(masterCountries);
        final List<String> labels = new ArrayList<>();
        for (String country : shown) {
            labels.add(label(country));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        content.addView(search, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        content.addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim().toLowerCase(Locale.getDefault());
                shown.clear();
                labels.clear();
                for (String country : masterCountries) {
                    String label = label(country);
                    if (query.isEmpty() || label.toLowerCase(Locale.getDefault()).contains(query)
                            || country.equalsIgnoreCase(query)) {
                        shown.add(country);
                        labels.add(label);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(shown.get(position));
                dialog.dismiss();
                if (listener != null) {
                    listener.onCountrySelected();
                }
            }
        });
        dialog.show();
    }
}
