package kh.ipay.mobile.ui.bank.m_banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** D4: an account's balance and statement, and the month's statement PDF shown in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ActAccStatementTest {

    @Test
    public void theCustomerSeesTheStatementAndOpensTheMonthsPdf() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = signIn(backend);
        State.Account aba = dara.accounts.get(1);
        aba.balance += 300;
        backend.state.record(dara, aba, "DEPOSIT", "Salary", "Employer", "USD", 300, 0);
        // The host creates the manifest's file provider, which hands the PDF to the viewer.
        Harness.resetFileProvider();
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "kh.ipay.mobile.provider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);

        ActMBanking hub = openHub();
        assertTrue(clickButton(hub.getWindow().getDecorView(), "My accounts"));
        ActMyBankAccounts accounts = Harness.follow(ActMyBankAccounts.class);
        ListView list = accounts.findViewById(R.id.lvAccList);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("USD 1,500.00", ((TextView) row.findViewById(R.id.tvBalance)).getText().toString());
        row.findViewById(R.id.btnHistory).performClick();

        ActAccStatement statement = Harness.follow(ActAccStatement.class);
        RecyclerView rows = statement.findViewById(R.id.lvStatement);
        Harness.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Salary", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDescription)).getText().toString());
        assertEquals("CR", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTransType)).getText().toString());

        // Menu → statement → OK downloads this month's PDF.
        statement.findViewById(R.id.menu).performClick();
        Harness.idle(0);
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        statement.findViewById(R.id.btnOk).performClick();
        download(statement);

        assertEquals(View.VISIBLE, statement.findViewById(R.id.lytPdf).getVisibility());
        Harness.await(() -> statement.findViewById(R.id.pdfview).getContentDescription() != null);
        // The month's statement, saved where the viewer reads it. (The viewer stand-in itself can't
        // read it back here: closing the descriptor needs --add-opens java.base/java.io on this JVM.)
        File[] saved = statement.getExternalFilesDir(null).listFiles();
        assertEquals(1, saved.length);
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("000111222") && pdf.contains("Salary"));
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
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
        DownloadManager manager = (DownloadManager) screen.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = org.robolectric.shadow.api.Shadow.extract(manager);
        assertEquals(1, downloads.getRequestCount());
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        File target = new File(request.getDestination().getPath());
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Harness.idle(100);
    }
    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent intent = Harness.nextStarted(); intent != null; intent = Harness.nextStarted()) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The m-banking hub as home opens it, once home has loaded the customer's accounts. */
    private static ActMBanking openHub() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        Harness.await(() -> app.getSettings().hasAssociatedAccounts());
        Harness.idle(200);
        clickButton(home.getWindow().getDecorView(), "Mobile banking");
        return Harness.follow(ActMBanking.class);
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static State.Customer signIn(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
        return dara;
    }
}
