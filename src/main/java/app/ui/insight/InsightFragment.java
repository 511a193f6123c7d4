/*
 * Shows three spending charts (daily totals, utility bills and merchant categories), each as an
 * HTML page with Google Charts script loaded into its own WebView. onCreateView wires three
 * currency buttons and, from the saved default currency, calls selectKhr, selectThb or selectUsd;
 * each of these sets the shared currency field, restyles the buttons and calls loadInsight.
 * loadInsight requests the insight for the account and currency, parses the reply into the insight
 * field and then calls the three render methods, which read insight and currency and rebuild the
 * chart data strings. currency must be set before loadInsight runs, and insight before any render
 * method.
 */
package app.ui.insight;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import device.DeviceInfo;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.insight.CategorySpendings;
import kh.ipay.mobile.models.insight.DailySpending;
import kh.ipay.mobile.models.insight.InsightResponse;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import app.util.AmountFormatter;
import api.ResponseListener;

public class InsightFragment extends Fragment {
    ActHomeTabs activity;
    WebView wvTotalSpendings;
    WebView wvUtilitySpendings;
    WebView wvMerchantSpendings;
    /**
     * Set only in loadInsight's callback; each render method dereferences it, so calling one
     * before a successful load throws NullPointerException.
     */
    InsightResponse insight;
    TextView thisMonthText;
    TextView lastMonthText;
    ScrollView scrollView;
    LinearLayout labelLayout;
    /**
     * Row text for the daily chart, rebuilt from empty on each renderTotalChart call; utilityData
     * and merchantData play the same role for their charts.
     */
    String dailyData = "";
    String utilityData = "";
    String merchantData = "";
    Button usdButton;
    Button khrButton;
    Button thbButton;
    /**
     * Stays null until a select method runs; loadInsight and renderTotalChart call
     * currency.name(), so neither may run before one of them.
     */
    protected CurrencyTypes currency = null;

    @Override
    public void setUserVisibleHint(boolean service) {
        super.setUserVisibleHint(service);
    }

    /**
     * Builds one bar-chart row per category in this month's merchant list and pairs it with the
     * previous month's entry at the same index. The previous list must therefore be at least as
     * long and in the same category order. With no categories, a centred No Data message is shown
     * instead.
     */
    public void renderMerchantChart() {

        // These are the view's current laid-out size; both are 0 before layout.
        int widthInPixels = wvMerchantSpendings.getWidth();
        int heightInPixels = wvMerchantSpendings.getHeight();

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;

        // Converts pixels to dp with 160 dpi as the baseline: 1080 px at 480 dpi is 1080 / 3 = 360
        // dp, later used as CSS pixels for the chart div.
        float widthInDp = widthInPixels / (densityDpi / 160f);
        float heightInDp = heightInPixels / (densityDpi / 160f);

        // Reset first so that a second render, after a currency change, does not append to the
        // previous rows.
        merchantData = "";

        for (int i = 0; i < insight.getMerchantSpendingResponse().getThisMonthResponse().size(); i++){
            String category = ((CategorySpendings) insight.getMerchantSpendingResponse().getThisMonthResponse().get(i)).getCategory();
            String thisMonth = ((CategorySpendings) insight.getMerchantSpendingResponse().getThisMonthResponse().get(i)).getSum();
            String lastMonth = ((CategorySpendings) insight.getMerchantSpendingResponse().getPreviousMonthResponse().get(i)).getSum();
            // Each row is a JavaScript array of label, last month and this month; category Food
            // with sums 12.50 and 30.00 adds ['Food',12.50,30.00], with a trailing comma. The sums
            // go in unquoted, so they must be numeric text for the script to parse.
            merchantData = merchantData.concat("['" + escapeJs(category) + "'," + lastMonth + ","+ thisMonth +"],");
        }

        String myHtml ="";

        if (insight.getMerchantSpendingResponse().getThisMonthResponse().size() > 0) {
            // Drops the comma after the last row; this is only reached when at least one row was
            // added.
            merchantData = merchantData.substring(0, merchantData.length() - 1);

            // The header row names the two series from the last_month and this_month string
            // resources, and the chart div is the dp size minus 15 in width and minus 10 in
            // height: a 360 by 200 dp view gives a 345px by 190px div.
            myHtml = "<html>\n" +
                    "  <head>\n" +
                    "\t<meta content=\"text/html;charset=utf-8\" http-equiv=\"Content-Type\">\n" +
                    "\t<meta content=\"utf-8\" http-equiv=\"encoding\">\n" +
                    "    <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                    "    <script type=\"text/javascript\">\n" +
                    "      google.charts.load('current', {packages: ['corechart', 'bar']});\n" +
                    "\n" +
                    "\t  google.charts.setOnLoadCallback(drawBasic);\n" +
                    "\n" +
                    "\t\tfunction drawBasic() {\n" +
                    "\n" +
                    "\t\t\t  var data = google.visualization.arrayToDataTable([\n" +
                    "\t\t\t\t['Date', '" + getString(R.string.last_month) + "', '" + getString(R.string.this_month) + "'],\n" +
                    merchantData +
                    "\t\t\t  ]);\n" +
                    "\n" +
                    "\t\t\t  var options = {\n" +
                    "\t\t\t\ttitle: '',\n" +
                    "\t\t\t\tchartArea: {width: '60%',height: '60%'},\n" +
                    "\t\t\t\thAxis: {\n" +
                    "\t\t\t\t  title: 'Amount',\n" +
                    "\t\t\t\t  minValue: 0\n" +
                    "\t\t\t\t},\n" +
                    "\t\t\t\tvAxis: {\n" +
                    "\t\t\t\t  title: 'Category'\n" +
                    "\t\t\t\t},\n" +
                    "\t\t\t\tlegend: {position: 'bottom'}\n" +
                    "\t\t\t  };\n" +
                    "\n" +
                    "\t\t\t  var chart = new google.visualization.BarChart(document.getElementById('chart_div'));\n" +
                    "\n" +
                    "\t\t\t  chart.draw(data, options);\n" +
                    "\t\t\t}\n" +
                    "    </script>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <div id=\"chart_div\" style=\"width: " + String.valueOf(Math.round(widthInDp) - 15) + "px; height: " + String.valueOf(Math.round(heightInDp) - 10) + "px;\"></div>\n" +
                    "  </body>\n" +
                    "</html>\n";
        } else {
           // Message-only page, centred with CSS transforms; it has no script and needs no chart
           // data.
           myHtml = "<html>\n" +
                    "<header><title></title></header>\n" +
                    "\n" +
                   "<style>\n" +
                        ".container {\n" +
                           "    position: absolute;\n" +
                           "    top: 50%;\n" +
                           "    left: 50%;\n" +
                           "    -moz-transform: translateX(-50%) translateY(-50%);\n" +
                           "    -webkit-transform: translateX(-50%) translateY(-50%);\n" +
                           "    transform: translateX(-50%) translateY(-50%);\n" +
                        "}\n" +
                        "</style>\n" +
                    "\n" +
                    "<body>\n" +
                        "<div class=\"container\">\n" +
                            "<p>No Data to Display</p>\n"  +
                        "\n" +
                        "</div>\n" +
                   "</body>\n" +
                    "</html>";
        }

        // JavaScript must be on for the chart script to draw; the setting is applied before
        // loadData on every render.
        wvMerchantSpendings.getSettings().setJavaScriptEnabled(true);
        wvMerchantSpendings.requestFocusFromTouch();
        wvMerchantSpendings.loadData(myHtml, "text/html", "UTF-8");

        // Runs after the WebView took focus through requestFocusFromTouch, moving focus back to
        // the label layout.
        labelLayout.requestFocus();
    }

    /**
     * Builds a 31-row line chart in which row n holds day n, the previous month's value and this
     * month's value, taking the i-th list entry as day i+1. The two text views show the currency
     * code followed by the formatted sum of the last entry of each list.
     */
    public void renderTotalChart() {

        dailyData = "";
        for (int i = 0; i < 31; i++) {

            // A day beyond a list's length gets an empty array slot instead of a number: with 30
            // previous entries and 12 current ones, day 13 becomes [13,<sum>,,] and day 31 becomes
            // [31,,,].
            if (i + 1 <= insight.getDailySpendingsResponse().getPreviousMonthDailySpending().size()) {
                dailyData = dailyData.concat("[" + String.valueOf(i + 1) + "," + ((DailySpending) insight.getDailySpendingsResponse().getPreviousMonthDailySpending().get(i)).getSum()  + ",");
            } else {
                dailyData = dailyData.concat("[" + String.valueOf(i + 1) + "," + ",");
            }

            if (i + 1 <= insight.getDailySpendingsResponse().getThisMonthDailySpending().size()) {
                dailyData = dailyData.concat(((DailySpending) insight.getDailySpendingsResponse().getThisMonthDailySpending().get(i)).getSum() + "],");
            } else {
                dailyData = dailyData.concat( ",],");
            }
        }

        // Each total is the sum of the list's last entry; an empty list makes get(size() - 1)
        // throw IndexOutOfBoundsException, which loadInsight's catch absorbs, and then the utility
        // and merchant charts are not drawn.
        String thisMonthTotal = AmountFormatter.format(((DailySpending) insight.getDailySpendingsResponse().getThisMonthDailySpending().get(insight.getDailySpendingsResponse().getThisMonthDailySpending().size() - 1)).getSum());
        String lastMonthTotal = AmountFormatter.format(((DailySpending) insight.getDailySpendingsResponse().getPreviousMonthDailySpending().get(insight.getDailySpendingsResponse().getPreviousMonthDailySpending().size() - 1)).getSum());

        thisMonthText.setText(currency.name() + " " + thisMonthTotal);
        lastMonthText.setText(currency.name() + " " + lastMonthTotal);

        // Always strips exactly one comma: the loop adds 31 rows, so dailyData is never empty
        // here.
        dailyData = dailyData.substring(0, dailyData.length() - 1);

        int widthInPixels = wvTotalSpendings.getWidth();
        int heightInPixels = wvTotalSpendings.getHeight();

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;

        float widthInDp = widthInPixels / (densityDpi / 160f);
        float heightInDp = heightInPixels / (densityDpi / 160f);

        String myHtml = "";

        // The zero test compares formatted text, so it matches only when AmountFormatter renders
        // zero exactly as 0.00. Both totals must be zero for the message page; if either month is
        // nonzero, the line chart is drawn with its vertical axis titled with the currency code,
        // for example Spending (USD).
        if ( thisMonthTotal.equals( "0.00" ) && lastMonthTotal.equals( "0.00" ) )

            myHtml = "<html>\n" +
                        "<header><title></title></header>\n" +
                        "\n" +
                        "<style>\n" +
                            ".container {\n" +
                                "    position: absolute;\n" +
                                "    top: 50%;\n" +
                                "    left: 50%;\n" +
                                "    -moz-transform: translateX(-50%) translateY(-50%);\n" +
                                "    -webkit-transform: translateX(-50%) translateY(-50%);\n" +
                                "    transform: translateX(-50%) translateY(-50%);\n" +
                            "}\n" +
                        "</style>\n" +
                        "\n" +
                        "<body>\n" +
                        "<div class=\"container\">\n" +
                        "<p>No Data to Display</p>\n" +
                        "\n" +
                        "</div>\n" +
                        "</body>\n" +
                        "</html>";
        else
            myHtml = "<html>\n" +
                    "  <head>\n" +
                    "    <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                    "    <script type=\"text/javascript\">\n" +
                    "      google.charts.load('current', {'packages':['corechart']});\n" +
                    "      google.charts.setOnLoadCallback(drawChart);\n" +
                    "\n" +
                    "      function drawChart() {\n" +
                    "        var data = google.visualization.arrayToDataTable([\n" +
                    "          ['Date', '" + getString(R.string.last_month) + "', '" + getString(R.string.this_month) + "'],\n" +
                    dailyData +
                    "        ]);\n" +
                    "\n" +
                    "        var options = {\n" +
                    "          title: '',\n" +
                    "          legend: { position: 'bottom' },\n" +
                    "           vAxes: {\n" +
                    "          // Adds titles to each axis.\n" +
                    "          0: {title: 'Spending (" + currency.name() + ")'}\n" +
                    "        },\n" +
                    "\t\thAxes: {\n" +
                    "          // Adds titles to each axis.\n" +
                    "          0: {title: 'Date'}\n" +
                    "        }" +
                    "        };\n" +
                    "\n" +
                    "        var chart = new google.visualization.LineChart(document.getElementById('curve_chart'));\n" +
                    "\n" +
                    "        chart.draw(data, options);\n" +
                    "      }\n" +
                    "    </script>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <div id=\"curve_chart\" style=\"width: " + String.valueOf(Math.round(widthInDp) - 15) + "px; height: " + String.valueOf(Math.round(heightInDp) - 10) + "px\"></div>\n" +
                    "  </body>\n" +
                    "</html>";

        wvTotalSpendings.getSettings().setJavaScriptEnabled(true);
        wvTotalSpendings.requestFocusFromTouch();
        wvTotalSpendings.loadData(myHtml, "text/html", "UTF-8");
    }

    /**
     * Same row building and page layout as renderMerchantChart, but from the utility bill payment
     * lists and with the chart area 80% high instead of 60%. The previous-month list is read at
     * each index of this month's list, so it must be at least as long.
     */
    public void renderUtilityChart(){

        int widthInPixels = wvUtilitySpendings.getWidth();
        int heightInPixels = wvUtilitySpendings.getHeight();

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;

        float widthInDp = widthInPixels / (densityDpi / 160f);
        float heightInDp = heightInPixels / (densityDpi / 160f);

        // Reset so that re-rendering after a currency change starts from no rows.
        utilityData = "";

        for (int i = 0; i < insight.getUtilityBillPaymentResponse().getThisMonthResponse().size(); i++){
            String category = ((CategorySpendings) insight.getUtilityBillPaymentResponse().getThisMonthResponse().get(i)).getCategory();
            String thisMonth = ((CategorySpendings) insight.getUtilityBillPaymentResponse().getThisMonthResponse().get(i)).getSum();
            String lastMonth = ((CategorySpendings) insight.getUtilityBillPaymentResponse().getPreviousMonthResponse().get(i)).getSum();
            // escapeJs handles only the category label; the two sums are inserted as raw numbers.
            utilityData = utilityData.concat("['" + escapeJs(category) + "'," + lastMonth + ","+ thisMonth +"],");
        }

        String myHtml ="";

        if (insight.getUtilityBillPaymentResponse().getThisMonthResponse().size() > 0) {
            // Removes the trailing comma once at least one row exists.
            utilityData = utilityData.substring(0, utilityData.length() - 1);

            myHtml = "<html>\n" +
                    "  <head>\n" +
                    "\t<meta content=\"text/html;charset=utf-8\" http-equiv=\"Content-Type\">\n" +
                    "\t<meta content=\"utf-8\" http-equiv=\"encoding\">\n" +
                    "    <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                    "    <script type=\"text/javascript\">\n" +
                    "      google.charts.load('current', {packages: ['corechart', 'bar']});\n" +
                    "\n" +
                    "\t  google.charts.setOnLoadCallback(drawBasic);\n" +
                    "\n" +
                    "\t\tfunction drawBasic() {\n" +
                    "\n" +
                    "\t\t\t  var data = google.visualization.arrayToDataTable([\n" +
                    "\t\t\t\t['Date', '" + getString(R.string.last_month) + "', '" + getString(R.string.this_month) + "'],\n" +
                    utilityData +
                    "\t\t\t  ]);\n" +
                    "\n" +
                    "\t\t\t  var options = {\n" +
                    "\t\t\t\ttitle: '',\n" +
                    "\t\t\t\tchartArea: {width: '60%',height: '80%'},\n" +
                    "\t\t\t\thAxis: {\n" +
                    "\t\t\t\t  title: 'Amount',\n" +
                    "\t\t\t\t  minValue: 0\n" +
                    "\t\t\t\t},\n" +
                    "\t\t\t\tvAxis: {\n" +
                    "\t\t\t\t  title: 'Category'\n" +
                    "\t\t\t\t},\n" +
                    "\t\t\t\tlegend: {position: 'bottom'}\n" +
                    "\t\t\t  };\n" +
                    "\n" +
                    "\t\t\t  var chart = new google.visualization.BarChart(document.getElementById('chart_div'));\n" +
                    "\n" +
                    "\t\t\t  chart.draw(data, options);\n" +
                    "\t\t\t}\n" +
                    "    </script>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <div id=\"chart_div\" style=\"width: " + String.valueOf(Math.round(widthInDp) - 15) + "px; height: " + String.valueOf(Math.round(heightInDp) - 10) + "px;\"></div>\n" +
                    "  </body>\n" +
                    "</html>\n";
        } else {
            myHtml = "<html>\n" +
                    "<header><title></title></header>\n" +
                    "\n" +
                    "<style>\n" +
                    ".container {\n" +
                    "    position: absolute;\n" +
                    "    top: 50%;\n" +
                    "    left: 50%;\n" +
                    "    -moz-transform: translateX(-50%) translateY(-50%);\n" +
                    "    -webkit-transform: translateX(-50%) translateY(-50%);\n" +
                    "    transform: translateX(-50%) translateY(-50%);\n" +
                    "}\n" +
                    "</style>\n" +
                    "\n" +
                    "<body>\n" +
                    "<div class=\"container\">\n" +
                    "<p>No Data to Display</p>\n"  +
                    "\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>";
        }

        wvUtilitySpendings.getSettings().setJavaScriptEnabled(true);
        wvUtilitySpendings.requestFocusFromTouch();
        wvUtilitySpendings.loadData(myHtml, "text/html", "UTF-8");
    }

    // Makes server text safe inside a single-quoted JavaScript string in the chart page.
    private static String escapeJs(String text) {
        // A null label becomes the text null inside the quotes rather than throwing.
        if (text == null) {
            return "null";
        }
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Requests the insight for the current account and currency and, on HTTP 200, parses it and
     * renders all three charts; other status codes are ignored, so the charts keep whatever they
     * last showed.
     */
    public void loadInsight(){

        // The URL is the account's insight URL plus a slash and the currency code, for example
        // <insight URL>/KHR.
        String targetURL = activity.app.getPreferences().getInsightUrl(activity.app.getPreferences().getAccountId()) + "/" + currency.name();

        final String headers = DeviceInfo.build(activity);
        activity.app.getHttpClient(activity).sendRequest(null, targetURL, headers, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int httpStatusCode) {
                if (httpStatusCode == 200) {
                    try {
                        Gson mapper = new Gson();
                        // The reply is parsed twice: first as the IpayResponseObject envelope,
                        // then its getResponseObject() content as the InsightResponse.
                        IpayResponseObject obj = mapper.fromJson(result, IpayResponseObject.class);

                        insight = mapper.fromJson(obj.getResponseObject(), InsightResponse.class);
                        // Order matters: an exception in an earlier render skips the later ones,
                        // because all three share one try block.
                        renderTotalChart();
                        renderUtilityChart();
                        renderMerchantChart();

                    } catch (Exception ex) {
                        // Any parse or render failure is only printed; nothing is shown to the
                        // user, and insight may already hold the new value.
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets currency before loadInsight because the request URL and the total labels use it, then
     * highlights the KHR button and resets the others; selectThb and selectUsd follow the same
     * steps for their currencies.
     */
    public void selectKhr(){
        currency = CurrencyTypes.KHR;
        khrButton.setBackgroundResource(R.drawable.btn_grey_clicked);
        thbButton.setBackgroundResource(R.drawable.btn_grey);
        usdButton.setBackgroundResource(R.drawable.btn_grey);
        khrButton.setTextColor(getResources().getColor(R.color.white));
        thbButton.setTextColor(getResources().getColor(R.color.black));
        usdButton.setTextColor(getResources().getColor(R.color.black));
        loadInsight();
    }

    public void selectThb(){
        currency = CurrencyTypes.THB;
        thbButton.setBackgroundResource(R.drawable.btn_grey_clicked);
        usdButton.setBackgroundResource(R.drawable.btn_grey);
        khrButton.setBackgroundResource(R.drawable.btn_grey);
        thbButton.setTextColor(getResources().getColor(R.color.white));
        usdButton.setTextColor(getResources().getColor(R.color.black));
        khrButton.setTextColor(getResources().getColor(R.color.black));
        loadInsight();
    }

    public void selectUsd(){
        currency = CurrencyTypes.USD;
        usdButton.setBackgroundResource(R.drawable.btn_grey_clicked);
        thbButton.setBackgroundResource(R.drawable.btn_grey);
        khrButton.setBackgroundResource(R.drawable.btn_grey);
        usdButton.setTextColor(getResources().getColor(R.color.white));
        thbButton.setTextColor(getResources().getColor(R.color.black));
        khrButton.setTextColor(getResources().getColor(R.color.black));
        loadInsight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        activity = (ActHomeTabs) getActivity();

        // Inflated without attaching to container, since the fragment returns this root from
        // onCreateView and the fragment manager adds it.
        View root = inflater.inflate(
                R.layout.frag_insight, container, false);

        // All view lookups happen before the listeners and the default selection below, because
        // the select methods restyle these buttons.
        wvTotalSpendings = (WebView) root.findViewById(R.id.wvTotalSpendings);
        wvUtilitySpendings = (WebView) root.findViewById(R.id.wvUtilitySpendings);
        wvMerchantSpendings = (WebView) root.findViewById(R.id.wvMerchantSpendings);
        thisMonthText = (TextView) root.findViewById(R.id.tvThisMonth);
        lastMonthText = (TextView) root.findViewById(R.id.tvLastMonth);
        scrollView = (ScrollView) root.findViewById(R.id.mScrollView);
        labelLayout = (LinearLayout) root.findViewById(R.id.lytLabel);
        usdButton = (Button) root.findViewById(R.id.btnCurUsd);
        khrButton  = (Button) root.findViewById(R.id.btnCurKhr);
        thbButton = (Button) root.findViewById(R.id.btnCurThb);

        usdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUsd();
            }
        });

        thbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectThb();
            }
        });

        khrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectKhr();
            }
        });

        // A saved default currency triggers the first load at once; if none is saved, or it
        // matches none of KHR, THB or USD, currency stays null and no request is made until a
        // button is tapped.
        if (activity.app.getPreferences().getDefaultCurrency() != null){
            if (activity.app.getPreferences().getDefaultCurrency().equals(CurrencyTypes.KHR.name()))
                selectKhr();
            else if (activity.app.getPreferences().getDefaultCurrency().equals(CurrencyTypes.THB.name()))
                selectThb();
            else if (activity.app.getPreferences().getDefaultCurrency().equals(CurrencyTypes.USD.name()))
                selectUsd();
        }

        return root;

    }
}
