/*
 * Robolectric tests of the history tab against the local test backend. Each test signs in through
 * openHistory, which waits for the first load to show an expected number of rows, then drives
 * filters, tabs, paging and detail screens, and waits with Harness.await for the list's adapter to
 * be replaced or to reach a count. The row helper builds rows through the adapter. The download
 * helper carries out a queued download-manager request itself and broadcasts its completion, so
 * that the receipt flow can finish.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.history.ActHistoryDetail;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * The customer opens the history tab, filters it by the account they sent money to, opens
     * that transfer and shares its PDF receipt; then rates a merchant payment, which the server
     * keeps; saves that account as a favourite and filters the history by it.
     */
    @Test
    public void filterOpenShareReceiptAndRate() throws Exception {
        Backend backend = Harness.startBackend();
        // The unfiltered history must show 6 rows first; clearing the filter later waits for the
        // same 6.
        ActHomeTabs home = openHistory(backend, 6);
        ListView list = home.findViewById(R.id.listHistory);

        home.historyFilterIcon.performClick();
        home.findViewById(R.id.rBtnMoneyTransfer).performClick();
        ((EditText) home.findViewById(R.id.etAccNo)).setText("012345678901");
        home.findViewById(R.id.btnFilter).performClick();
        // Waiting for exactly one row confirms both that the filter ran and that the six-row
        // adapter has been replaced.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("- USD 100.00", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        row.performClick();
        ActHistoryDetail transfer = Harness.follow(ActHistoryDetail.class);
        assertEquals("012345678901", ((TextView) transfer.findViewById(R.id.tvToAcc)).getText().toString());

        transfer.findViewById(R.id.btnShare).performClick();
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The test doesn't know the id the share button's request got, so ids are tried upward
        // from 0 until a queued request is found.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        File receipt = download(shadowOf(downloads).getRequest(id), id);
        // The receipt is checked by searching the PDF's bytes for the Tj text operator that draws
        // the amount line.
        assertTrue(new String(Files.readAllBytes(receipt.toPath()), "US-ASCII").contains("(Amount: USD 100.00) Tj"));
        Intent chooser = Harness.nextStarted();
        // Started intents other than the chooser are skipped; the share is expected as
        // ACTION_CHOOSER, whose wrapped EXTRA_INTENT carries the PDF type.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = Harness.nextStarted();
        }
        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        // Clearing brings back all six rows, and row 2 is then expected to be a payment whose
        // detail screen offers a rating.
        home.findViewById(R.id.btnClear).performClick();
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        row(list, 2).performClick();
        ActHistoryDetail payment = Harness.follow(ActHistoryDetail.class);
        View rating = payment.findViewById(R.id.lytRate);
        Harness.await(() -> rating.getVisibility() == View.VISIBLE);
        payment.findViewById(R.id.star4).performClick();
        // Gives the rating request time to reach the backend before the same row is opened again.
        Harness.idle(300);
        row(list, 2).performClick();
        ActHistoryDetail again = Harness.follow(ActHistoryDetail.class);
        // The rating section hidden on reopening shows that the backend kept the rating, not only
        // the screen that was closed.
        Harness.await(() -> again.findViewById(R.id.lytRate).getVisibility() == View.GONE);

        // The favourite is saved through the backend's API with the signed-in user's token, not
        // through the app's screens, so the favourites filter has one to offer.
        HttpURLConnection save = Harness.call(backend, "favourites/fund_transfer", "POST",
                "Bearer " + IPayApplication.getInstance().getSettings().getAccessToken());
        save.setDoOutput(true);
        save.getOutputStream().write(("{\"nickname\":\"Rent\",\"payeeBankId\":2,\"payeeAccountNo\":\"012345678901\","
                + "\"beneficiaryName\":\"Sok Chan\"}").getBytes("UTF-8"));
        assertEquals(200, save.getResponseCode());
        home.historyFilterIcon.performClick();
        home.findViewById(R.id.rBtnFav).performClick();
        Spinner favourites = home.findViewById(R.id.spnFilter);
        // Two entries are expected, and selection 1 is the saved favourite, so the list should
        // narrow to its one transfer.
        Harness.await(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 2);
        favourites.setSelection(1);
        home.findViewById(R.id.btnFilter).performClick();
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("- USD 100.00", ((TextView) row(list, 0).findViewById(R.id.tvAmount)).getText().toString());
        backend.stop();
    }

    /** The customer scrolls to the second page, then filters by an account: its transfer shows. */
    @Test
    public void aFilterAppliedAfterPagingStartsFromTheFirstPage() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        // Adds 15 paid rows to the usual 6, giving 21: the first load shows 20, and scrolling
        // should bring in the remaining one.
        for (int i = 0; i < 15; i++) {
            backend.state.record(dara, dara.accounts.get(0), "CUSTOMER_MERCHANT", "Snack", "Brown Coffee", "USD", -1, 0);
        }
        ActHomeTabs home = openHistory(backend, 20);
        ListView list = home.findViewById(R.id.listHistory);
        // Scrolling to the last loaded row asks for the next page; a count of 21 shows that it
        // arrived.
        list.setSelection(19);
        Harness.await(() -> list.getAdapter().getCount() == 21);

        // Kept so the test can tell when filtering installs a new adapter rather than adding to
        // the paged one.
        ListAdapter paged = list.getAdapter();
        home.historyFilterIcon.performClick();
        // Waits for the favourites spinner to fill, so the filter is applied with the dialog fully
        // loaded.
        Harness.await(() -> ((Spinner) home.findViewById(R.id.spnFilter)).getAdapter() != null);
        home.findViewById(R.id.rBtnMoneyTransfer).performClick();
        ((EditText) home.findViewById(R.id.etAccNo)).setText("012345678901");
        home.findViewById(R.id.btnFilter).performClick();
        Harness.await(() -> list.getAdapter() != paged);
        // A single transfer row shows that the filtered query began from the first page, not from
        // the paged position.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("- USD 100.00", ((TextView) row(list, 0).findViewById(R.id.tvAmount)).getText().toString());
        backend.stop();
    }

    /** The customer taps Received and, before it has loaded, Paid: only the paid rows show, once each. */
    @Test
    public void aTabTappedBeforeTheLastOneLoadedShowsOnlyItsOwnRows() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = openHistory(backend, 6);
        ListView list = home.findViewById(R.id.listHistory);

        home.findViewById(R.id.tabReceived).performClick();
        // This second tap comes while the Received request may still be pending.
        home.findViewById(R.id.tabPaid).performClick();
        // Waits for at least five rows and then idles, so a late Received reply has time to
        // arrive; exactly five rows afterwards shows that nothing was added twice or mixed in.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
        Harness.idle(300);
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // Paid amounts are shown with a leading "- ", so every row must start with it.
            assertTrue(((TextView) row(list, i).findViewById(R.id.tvAmount)).getText().toString().startsWith("- "));
        }
        backend.stop();
    }

    /** The customer opens the filter and picks a from date before their favourites have arrived: the list reloads. */
    @Test
    public void aDatePickedBeforeTheFavouritesArriveReloadsTheList() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = openHistory(backend, 6);
        ListView list = home.findViewById(R.id.listHistory);

        ListAdapter before = list.getAdapter();
        // While this lock on the backend's state is held, the favourites reply is held back, so
        // the date is picked before it arrives.
        synchronized (backend.state) {
            // The favourites are slow to come.
            home.historyFilterIcon.performClick();
            home.findViewById(R.id.etFromDate).performClick();
            // Runs the pending fragment transaction, so the picker can be found at once by its
            // "datePicker" tag.
            home.getFragmentManager().executePendingTransactions();
            DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
            picker.updateDate(2015, 0, 1);
            // Confirming the picked date is what starts the reload, while the favourites are still
            // on their way.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idle(100);
        }
        // Once the lock is released, the list must get a new adapter with all six rows, and the
        // favourites must still arrive after it.
        Harness.await(() -> list.getAdapter() != before);
        assertEquals(6, list.getAdapter().getCount());
        Harness.await(() -> ((Spinner) home.findViewById(R.id.spnFilter)).getAdapter() != null);
        backend.stop();
    }

    /** The from field shows the oldest row's day year first, the form that the date picker reads back. */
    @Test
    public void theFromDateShowsTheOldestRowsDayYearFirst() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = openHistory(backend, 6);
        // Starts from Long.MAX_VALUE so that any transaction time is smaller; the loop keeps the
        // oldest time of the test customer's rows.
        long oldest = Long.MAX_VALUE;
        for (State.Transaction transaction : backend.state.customers.get(State.TEST_USER).transactions) {
            oldest = Math.min(oldest, transaction.time);
        }
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(oldest)),
                ((TextView) home.findViewById(R.id.etFromDate)).getText().toString());
        backend.stop();
    }

    /** A paid, approved row that names no transaction method is listed, without Pay again. */
    @Test
    public void aPaidRowWithoutAMethodIsListedWithoutPayAgain() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        // Records a paid row of 5 USD with a null transaction method; it is expected as the first
        // row, which makes seven rows in all.
        backend.state.record(dara, dara.accounts.get(0), null, "Top-up", "Cash", "USD", -5, 0);
        ListView list = openHistory(backend, 7).findViewById(R.id.listHistory);
        // INVISIBLE rather than GONE: the button is hidden but still takes its space in the row.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.btnPayAgain).getVisibility());
        backend.stop();
    }

    /** Signs in and opens the history tab once its first load has shown the given number of rows. */
    private static ActHomeTabs openHistory(Backend backend, int rows) {
        ActHomeTabs home = Harness.signInToHome(backend);
        ListView list = home.findViewById(R.id.listHistory);
        // Waits for the list's first adapter before switching tabs; the count is checked after the
        // switch.
        Harness.await(() -> list.getAdapter() != null);
        // Page 1 of the home pager holds the history list.
        home.viewPager.setCurrentItem(1);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return home;
    }

    /** The list's row at a position, made as the list makes it. */
    private static View row(ListView list, int position) {
        // With a null convertView the adapter inflates a fresh row, so rows can be read and
        // clicked without the list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The download manager's part: fetches the request with its headers, then says it's done. */
    private static File download(DownloadManager.Request request, long id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        // Sends the headers the app put on the queued request, so the backend gets the same
        // request.
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        assertEquals(200, connection.getResponseCode());
        File file = new File(shadowOf(request).getDestination().getPath());
        // Creates the destination's folders, which may not exist yet.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING lets the copy overwrite a file already at the destination.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The broadcast carries the request's id so the app's receiver can match it; the short
        // idle lets that receiver run before the file is returned.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Harness.idle(100);
        return file;
    }
}
