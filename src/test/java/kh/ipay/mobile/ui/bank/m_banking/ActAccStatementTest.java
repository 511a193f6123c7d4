/*
 * Drives the account-statement flow under Robolectric against the backend started by Harness. A
 * customer signs in, a deposit is recorded on the second account, and each test walks from the
 * m-banking hub through the account list to the statement screen. The first test then asks for the
 * month's PDF, does the download manager's part with download(), and checks the saved file. The
 * second checks that a savings-scheme account shows its rows with no PDF menu. Backend state is
 * changed before any screen opens, so the screens load the changed data.
 */
package kh.ipay.mobile.ui.bank.m_banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.util.Pair;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;

/** D4: an account's balance and statement, and the month's statement PDF shown in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ActAccStatementTest {

    /**
     * Checks the balance row, the statement row for the recorded deposit, and that choosing the
     * statement from the menu saves a PDF that holds that deposit.
     */
    @Test
    public void theCustomerSeesTheStatementAndOpensTheMonthsPdf() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = Harness.signInCustomer(backend);
        State.Account aba = dara.accounts.get(1);
        // The balance is raised by the same 300 that the recorded deposit carries, so the balance
        // and the statement row agree.
        aba.balance += 300;
        backend.state.record(dara, aba, "DEPOSIT", "Salary", "Employer", "USD", 300, 0);
        // The host creates the manifest's file provider, which hands the PDF to the viewer.
        Harness.resetFileProvider();
        // FileProvider refuses to attach unless grantUriPermissions is true, so the ProviderInfo
        // must set it before create().
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "kh.ipay.mobile.provider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);

        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "My accounts"));
        ActMyBankAccounts accounts = Harness.follow(ActMyBankAccounts.class);
        ListView list = accounts.findViewById(R.id.lvAccList);
        // The account list loads asynchronously; waiting for both rows keeps getView(1) from
        // reading an adapter that is not filled yet.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The second row is expected to be the account credited above, so its balance includes the
        // added 300.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("USD 1,500.00", ((TextView) row.findViewById(R.id.tvBalance)).getText().toString());
        row.findViewById(R.id.btnHistory).performClick();

        ActAccStatement statement = Harness.follow(ActAccStatement.class);
        RecyclerView rows = statement.findViewById(R.id.lvStatement);
        // Exactly one statement row is expected: the single deposit recorded above.
        Harness.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // RecyclerView creates its child views only during layout, so without measure and layout
        // getChildAt(0) would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Salary", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDescription)).getText().toString());
        // The DEPOSIT record is shown with the credit marker CR.
        assertEquals("CR", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTransType)).getText().toString());

        // Menu → statement → OK downloads this month's PDF.
        statement.findViewById(R.id.menu).performClick();
        // Lets the main looper run, so the popup opened by the click exists before it is looked
        // up.
        Harness.idle(0);
        // The popup's content view may wrap its list in other views, so find() searches it for the
        // first ListView.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Item 0 is the statement entry; the OK click after it must enqueue the single request
        // that download() completes.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        statement.findViewById(R.id.btnOk).performClick();
        download(statement);

        assertEquals(View.VISIBLE, statement.findViewById(R.id.lytPdf).getVisibility());
        // A content description on the PDF view is taken as the sign that the viewer has been
        // handed the saved file.
        Harness.await(() -> statement.findViewById(R.id.pdfview).getContentDescription() != null);
        // The month's statement, saved where the viewer reads it. (The viewer stand-in itself can't
        // read it back here: closing the descriptor needs --add-opens java.base/java.io on this JVM.)
        File[] saved = statement.getExternalFilesDir(null).listFiles();
        // Only the downloaded statement should be in the app's external files directory.
        assertEquals(1, saved.length);
        // ISO-8859-1 maps every byte to one char, so binary PDF content becomes a searchable
        // string with no decoding failure.
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // The PDF text must carry both 000111222 and the description of the deposit recorded
        // above.
        assertTrue(pdf.contains("000111222") && pdf.contains("Salary"));
    }

    @Test
    public void aSavingsSchemeAccountShowsItsMiniStatementOnly() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = Harness.signInCustomer(backend);
        State.Account aba = dara.accounts.get(1);
        // Marking the account as a savings scheme is what the screen must react to by hiding the
        // PDF menu.
        aba.savingsScheme = true;
        backend.state.record(dara, aba, "DEPOSIT", "Interest", "ABA Bank", "USD", 4.25, 0);

        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "My accounts"));
        ActMyBankAccounts accounts = Harness.follow(ActMyBankAccounts.class);
        ListView list = accounts.findViewById(R.id.lvAccList);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnHistory).performClick();

        ActAccStatement statement = Harness.follow(ActAccStatement.class);
        RecyclerView rows = statement.findViewById(R.id.lvStatement);
        Harness.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // With the menu gone, this account offers no route to the PDF download.
        assertEquals(View.GONE, statement.findViewById(R.id.menu).getVisibility());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Interest", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDescription)).getText().toString());
        // For this row, tvBalance is expected to show the deposit's 4.25 with its currency.
        assertEquals("USD 4.25", ((TextView) rows.getChildAt(0).findViewById(R.id.tvBalance)).getText().toString());
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null when the tree has
     * none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Does the download manager's part: fetches the request with its headers, then says it is done. */
    private static void download(ActAccStatement screen) throws Exception {
        // Robolectric's DownloadManager records enqueued requests without fetching them, so this
        // helper does the fetch itself.
        DownloadManager manager = (DownloadManager) screen.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = org.robolectric.shadow.api.Shadow.extract(manager);
        // The statement click must have enqueued exactly one request.
        assertEquals(1, downloads.getRequestCount());
        // Ids are scanned upward from 0 until a request is found; the assertion above ensures that
        // one exists.
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // The request's headers are copied onto the connection, so the backend receives the
        // request the app built, headers included.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        // A 200 response with application/pdf confirms that the server produced a PDF and not an
        // error body.
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        // The body is written to the destination the app set on the request, which is where the
        // screen later reads it.
        File target = new File(request.getDestination().getPath());
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the found id, so the app's receiver can match it to its
        // own download.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the main looper deliver the broadcast and run what it triggers before the caller
        // asserts.
        Harness.idle(100);
    }
}
