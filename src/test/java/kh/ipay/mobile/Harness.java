package kh.ipay.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSummary;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.util.AppSettings;
import kh.ipay.mobile.util.firebase.FirebaseMessageService;

/**
 * Runs the app against the backend stand-in under Robolectric: starts the stand-in, points the
 * app's base-URL setting at it, lets Volley's answers arrive and follows the screens the app opens.
 */
public final class Harness {

    private Harness() {
    }

    public static Backend startBackend() throws Exception {
        // The host creates the manifest's content providers before any screen starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kh.ipay.mobile.firebaseinitprovider");
        // A phone on a network with internet access.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Backend backend = Backend.start();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppSettings.KEY_API_BASE_URL, backend.getBaseUrl()).commit();
        return backend;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(20);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets what the screens opened meanwhile. */
    public static void drain() {
        idle(500);
        while (nextStarted() != null) {
            idle(0);
        }
    }

    /** Waits for the app to start a screen of the given class and opens it. */
    public static <T extends Activity> T follow(Class<T> screen) {
        return Robolectric.buildActivity(screen, awaitStarted(screen)).setup().get();
    }

    public static Intent awaitStarted(Class<? extends Activity> screen) {
        return awaitStarted(screen.getName());
    }

    /** Waits for the app to start the screen class, or an intent with the action; earlier ones are skipped. */
    public static Intent awaitStarted(String screenOrAction) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (screenOrAction.equals(next.getAction())
                        || next.getComponent() != null && screenOrAction.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the screen to start the target class for a result; earlier ones are skipped. */
    public static Intent startedForResult(Activity screen, Class<?> target) {
        Intent[] started = new Intent[1];
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && target.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Clicks the first view whose text contains the text (case ignored). */
    public static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Clicks the first enabled button with exactly this text; false if there is none. */
    public static boolean clickButton(Activity screen, String text) {
        return clickButton(screen.getWindow().getDecorView(), text);
    }

    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && view.isEnabled() && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Fills in ActLogin's form and submits it. */
    public static void submitLogin(ActLogin login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Types the digits on ActPin's keypad. */
    public static void typePin(ActPin pin, String digits) {
        int[] keys = {R.id.button_security_0, R.id.button_security_1, R.id.button_security_2, R.id.button_security_3,
                R.id.button_security_4, R.id.button_security_5, R.id.button_security_6, R.id.button_security_7,
                R.id.button_security_8, R.id.button_security_9};
        for (char digit : digits.toCharArray()) {
            pin.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** Types the first four characters of the code into the texted-code screen's four boxes. */
    public static void enterCode(Activity screen, String code) {
        int[] boxes = {R.id.pin1Text, R.id.pin2Text, R.id.pin3Text, R.id.pin4Text};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Signs the seeded customer in the way ActLogin does (the token endpoint, then the tokens on
     * the app's account and in the settings) and returns the access token. With profileLoaded, the
     * session is active and the profile was loaded on an earlier visit (checkLockStatus keeps the
     * customer id), so home skips its profile load and device check.
     */
    public static String signIn(Backend backend, boolean profileLoaded) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] reply = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> reply[0] = response);
        await(() -> reply[0] != null);
        IsLoginSuccess tokens = new Gson().fromJson(reply[0], IsLoginSuccess.class);
        Account account = new Account(State.TEST_USER, "kh.loits");
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "kh.loits.ipay", tokens.getAccess_token());
        accounts.setUserData(account, "refresh_token", tokens.getRefresh_token());
        AppSettings settings = app.getSettings();
        settings.setAccessToken(tokens.getAccess_token());
        settings.setRefreshToken(tokens.getRefresh_token());
        settings.setLoginName(State.TEST_USER);
        settings.setLoggedIn(true);
        if (profileLoaded) {
            settings.setSessionState("Active");
            State.Customer customer = backend.state.customers.get(State.TEST_USER);
            settings.setCustomerId(customer.customerId);
            settings.setFirstName(customer.firstName);
            settings.setLastName(customer.lastName);
        }
        return tokens.getAccess_token();
    }

    /**
     * Signs the seeded customer in on ActLogin, as a returning user whose PIN is set on this
     * phone, and opens the home screen the app starts.
     */
    public static ActHomeTabs signInToHome(Backend backend) {
        return signInToHomeController(backend).get();
    }

    /** {@link #signInToHome}, returning the home screen's controller. */
    public static ActivityController<ActHomeTabs> signInToHomeController(Backend backend) {
        AppSettings settings = IPayApplication.getInstance().getSettings();
        settings.setLoginName(State.TEST_USER);
        settings.setPin("1234");
        settings.markPinCreated();
        submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), State.TEST_USER, State.TEST_PASSWORD);
        return startHome(backend, awaitHome());
    }

    /** Pay on the payment screen, Confirm on its summary, then the PIN typed on the PIN screen. */
    public static void payWithPin(ActPayment pay, String pin) {
        // The payer's accounts, which the summary reads, and the purposes each arrive in their own answer.
        await(() -> Boolean.TRUE.equals(ReflectionHelpers.getField(pay, "accountsLoaded")) && !textOf(pay, R.id.etRemark).isEmpty());
        pay.findViewById(R.id.btnPay).performClick();
        ActPaymentSummary summary = follow(ActPaymentSummary.class);
        org.junit.Assert.assertTrue(clickButton(summary, "Confirm"));
        handBack(pay, summary);
        ActPin screen = follow(ActPin.class);
        typePin(screen, pin);
        handBack(pay, screen);
    }

    /** The first view of the type in the tree under the view (itself included), or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the app to start the home screen (the last of those started) and opens it as {@link #startHome}. */
    public static ActHomeTabs followHome(Backend backend) {
        return startHome(backend, awaitHome()).get();
    }

    private static Intent awaitHome() {
        Intent[] home = new Intent[1];
        await(() -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (next.getComponent() != null && ActHomeTabs.class.getName().equals(next.getComponent().getClassName())) {
                    home[0] = next;
                }
            }
            return home[0] != null;
        });
        return home[0];
    }

    /** {@link #signIn} with the profile loaded, returning the seeded customer. */
    public static State.Customer signInCustomer(Backend backend) {
        signIn(backend, true);
        return backend.state.customers.get(State.TEST_USER);
    }

    /** {@link #signInCustomer}, and the customer set this PIN for transactions earlier. */
    public static IPayApplication signInWithPin(Backend backend, String pin) {
        signIn(backend, true);
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        app.getSession().setPin(pin);
        app.getSession().markPinCreated();
        return app;
    }

    /** The m-banking hub as home opens it, once home has loaded the customer's accounts. */
    public static ActMBanking openMBankingHub() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        await(() -> app.getSettings().hasAssociatedAccounts());
        idle(200);
        clickButton(home, "Mobile banking");
        return follow(ActMBanking.class);
    }

    /** Answers the PIN screen the caller asked for with the digits and hands its result back. */
    public static void answerPin(Activity caller, String digits) {
        Intent asked = startedForResult(caller, ActPin.class);
        ActPin screen = Robolectric.buildActivity(ActPin.class, asked).setup().get();
        typePin(screen, digits);
        org.junit.Assert.assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    /** Signs the seeded customer in on ActLogin and waits for home to load the accounts. */
    public static ActHomeTabs openHomeWithAccounts(Backend backend) {
        ActHomeTabs home = signInToHome(backend);
        AppSettings settings = IPayApplication.getInstance().getSettings();
        await(() -> settings.hasVerifiedAccounts() && settings.getUpid() != null);
        return home;
    }

    /** Signs the customer in as ActLogin does, with PIN 2468 set, and opens home. */
    public static ActHomeTabs openHomeAs(Backend backend, String user, String password) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        app.getSession().clearSession();
        IsLoginSuccess login = login(user, password);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(user);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        app.getSession().setPin("2468");
        app.getSession().markPinCreated();
        State.Customer customer = backend.state.customers.get(user);
        app.getSession().setCustomerId(customer.customerId);
        app.getSession().setFirstName(customer.firstName);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        await(() -> app.getSession().hasVerifiedAccounts() && app.getSession().getUpid() != null);
        return home;
    }

    /** The tokens the app's login service gets for the customer. */
    public static IsLoginSuccess login(String user, String password) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(user, password, (response, code) -> body[0] = response);
        await(() -> body[0] != null);
        return new Gson().fromJson(body[0], IsLoginSuccess.class);
    }

    /** The first shown TextView under the view whose text is exactly this, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list item (the nearest clickable ancestor) holding that text. */
    public static void tapText(Activity screen, String text) {
        View view = findText(screen.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The text of the screen's TextView with the id. */
    public static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands the result of a finished screen, started for a result, back to its caller. */
    public static void handBack(Activity caller, Activity screen) {
        org.junit.Assert.assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(50);
    }

    /**
     * Opens the home screen (with the intent, or none) while holding the stand-in's state, as a
     * phone's first frame comes before the network's answers.
     */
    public static ActivityController<ActHomeTabs> startHome(Backend backend, Intent intent) {
        synchronized (backend.state) {
            return Robolectric.buildActivity(ActHomeTabs.class, intent).setup();
        }
    }

    /** A request to the stand-in at the path, with the method and Authorization header, not yet sent. */
    public static HttpURLConnection call(Backend backend, String path, String method, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    /** Hands the push to the app's messaging service as the host does; the phone has a notification sound, which it plays. */
    public static void push(Bundle data) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Lets screens take photos: the user grants the camera, storage and location access they ask for. */
    public static void allowPhotos() throws Exception {
        resetFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** FileProvider caches its roots statically, but each test has its own storage directories. */
    public static void resetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Taps the photo, and the camera writes a picture to the file the screen handed it. */
    public static void takePhoto(Activity screen, int photoView) throws Exception {
        screen.findViewById(photoView).performClick();
        Intent capture = awaitStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        // The file behind the Uri: root "app_files" is the external files directory (res/xml/file_paths.xml).
        List<String> path = output.getPathSegments();
        File file = new File(screen.getExternalFilesDir(null), String.join("/", path.subList(1, path.size())));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Installs the phone's keystore (provider "AndroidKeyStore"), which the host has and Robolectric
     * lacks: the AES keys the app generates there for fingerprint confirmation, kept in memory.
     * Remove it after the test with {@code Security.removeProvider("AndroidKeyStore")}.
     */
    public static void installKeyStore() {
        Security.addProvider(new PhoneKeyStore());
    }

    private static final class PhoneKeyStore extends Provider {
        static final String NAME = "AndroidKeyStore";
        static final Map<String, Key> KEYS = new HashMap<>();

        PhoneKeyStore() {
            super(NAME, 1.0, "the phone's keystore");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator();
                }
            });
        }

        static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(int size, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                return KEYS.get(alias);
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }
        }
    }
}
