/*
 * Wraps one private SharedPreferences file as a key-value store for tokens, sign-in and session
 * state, customer and account data, PIN and fingerprint flags, registration drafts and counters,
 * and builds the server URLs from it. Each getter reads one key with a fixed default and each
 * setter writes one key through apply(), so a later read in the same process sees the new value at
 * once while the disk write happens in the background. Many public methods only forward to another
 * getter or setter, so several names share one key. URLs come from url(), which joins baseUrl()
 * with a path constant from Endpoints, and caller values pass through encode(). Clearing happens
 * at three levels: clearSession and clearLoginData remove fixed key groups, while clearData
 * removes every key outside KEPT_KEYS.
 */
package kh.ipay.mobile.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import device.DeviceInfo;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.util.security.MyDevice;

/**
 * The app's one settings and session store, kept in SharedPreferences. The application hands it
 * out under many names (getSession, getSettings, getPrefs, getPreferences, getConfig, getUrls,
 * getEndpoints, session(), settings(), ...; and AppContext / ApiClient / AppServices statically).
 *
 * It keeps the tokens, the signed-in user and customer, device data, the PIN / fingerprint and
 * try-me flags, the session state, the fields of an unfinished registration and a few counters.
 *
 * It also makes every server URL: the configurable base URL (preference "api_base_url", default
 * R.string.api_base_url) followed by one of the fixed paths in {@link Endpoints}.
 */
public class AppSettings {

    /**
     * File name passed to getSharedPreferences in the constructor. Renaming it opens an empty
     * store, which drops every kept key, the local device id included.
     */
    public static final String PREFS_NAME = "ipay_settings";
    /** Preference key of the server base URL. */
    public static final String KEY_API_BASE_URL = "api_base_url";

    /**
     * Returned by getUserType when the GUEST_USER flag is off. The number also ends up inside URLs
     * (getNewDeviceCheckUrl, getUtilityListUrl, getMerchantRangeUrl) and in getUserTypeParam, so
     * changing it changes what the server receives.
     */
    public static final int USER_TYPE_CUSTOMER = 1;
    /**
     * Returned by getUserType while the GUEST_USER flag is on, and by every guest-type getter
     * below, whatever the current state.
     */
    public static final int USER_TYPE_GUEST = 2;
    /**
     * getTokenType yields this while getAccessToken is non-null. getSecurityAnswersUrl picks the
     * plain questions URL only for this value.
     */
    public static final int TOKEN_TYPE_LOGIN = 1;
    /**
     * getTokenType yields this when no access token is found, whether or not a no-login token is
     * stored.
     */
    public static final int TOKEN_TYPE_NO_LOGIN = 2;
    /**
     * Returned by defaultUserId. getCustomerId also defaults to 0, so a missing customer id reads
     * the same as this constant.
     */
    public static final int NO_CUSTOMER = 0;
    /**
     * A string literal, so it is already interned. getUserName interns the stored name, which
     * makes getUserName() == getTryMeUserName() true exactly when the stored name has these
     * characters.
     */
    public static final String GUEST_USERNAME = "guestuser";
    /**
     * A literal and so interned. getLoginType interns the stored try-me state, so comparing it
     * with == against getTryMeLoginType() gives value equality.
     */
    public static final String TRY_ME = "try_me";
    /**
     * Date pattern with a 12-hour clock and an AM/PM marker. Returned by getLocale, getDateFormat
     * and dateFormat alike.
     */
    public static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";
    /** Token-endpoint client credentials, unless the "client_id" / "client_secret" settings differ. */
    public static final String DEFAULT_CLIENT_ID = "ipay-mobile";
    /**
     * Read by getClientSecret only while no "client_secret" preference exists.
     */
    public static final String DEFAULT_CLIENT_SECRET = "ipay-mobile";

    /**
     * Same string as the public KEY_API_BASE_URL, so code that writes the public key reaches the
     * value baseUrl() reads. KEPT_KEYS lists it, so clearData keeps it.
     */
    private static final String API_BASE_URL = KEY_API_BASE_URL;
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    /**
     * Only a fallback: getAccessToken prefers the token cached on the account in AccountManager
     * and reads this key only when there is none.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    /**
     * Listed in KEPT_KEYS and in no removal group. It survives sign-out, markLoggedOut and
     * clearData, so getAuthToken can still fall back to it after the user signs out.
     */
    private static final String NO_LOGIN_TOKEN = "no_login_token";
    /**
     * Read only inside getUserId. Removed by markLoggedOut and clearLoginData, but not by
     * clearSession.
     */
    private static final String LOGGED_IN = "logged_in";
    private static final String LOGIN_NAME = "login_name";
    private static final String USERNAME = "username";
    /**
     * Not in any key group, so only clearData removes it.
     */
    private static final String LAST_USERNAME = "last_username";
    private static final String GUEST_USER = "guest_user";
    private static final String TRY_ME_STATE = "try_me_state";
    /**
     * Read with the default "Inactive", and markLoggedOut writes that same value back.
     */
    private static final String SESSION_STATE = "session_state";
    /**
     * Kept as a string of milliseconds, not as a long, so readers must parse it.
     */
    private static final String PAUSE_TIME = "pause_time";
    /**
     * Filled lazily by getLocalDeviceId. KEPT_KEYS lists it, so the generated id outlives
     * clearData.
     */
    private static final String LOCAL_DEVICE_ID = "local_device_id";
    private static final String DEVICE_ID = "device_id";
    private static final String PUSH_TOKEN = "push_token";
    private static final String PUBLIC_KEY = "public_key";
    private static final String INTEGRITY_TOKEN = "integrity_token";
    /**
     * Written by setIntegrityToken right after the token, from the device clock.
     */
    private static final String INTEGRITY_TOKEN_TIME = "integrity_token_time";
    private static final String LANGUAGE = "language";
    /**
     * Whether this key is present, not just its value, decides getCustomerNo and isProfileLoaded.
     */
    private static final String CUSTOMER_ID = "customer_id";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String NIC = "nic";
    private static final String PHONE = "phone";
    private static final String KYC_STATUS = "kyc_status";
    private static final String DBA_STATUS = "dba_status";
    private static final String PROFILE_PIC = "profile_pic";
    private static final String HAS_ACCOUNTS = "has_accounts";
    private static final String HAS_VERIFIED_ACCOUNT = "has_verified_account";
    private static final String DEFAULT_UPID = "default_upid";
    private static final String DEFAULT_CURRENCY = "default_currency";
    private static final String IPAY_ACCOUNT_ID = "ipay_account_id";
    private static final String PRIMARY_ACCOUNT_ID = "primary_account_id";
    private static final String SELECTED_WALLET_INDEX = "selected_wallet_index";
    /**
     * Holds "salt:hash" in Base64 as written by setPin; pinMatches splits it on the colon.
     */
    private static final String PIN = "pin";
    private static final String PIN_CREATED = "pin_created";
    /**
     * Counter in SECURITY_KEYS, so clearSession resets it to the default 0 while clearLoginData
     * leaves it.
     */
    private static final String PIN_ATTEMPTS = "pin_attempts";
    private static final String PIN_ENABLED = "pin_enabled";
    private static final String PIN_AUTH_ENABLED = "pin_auth_enabled";
    private static final String FINGERPRINT_ENABLED = "fingerprint_enabled";
    private static final String FINGERPRINT_AUTH_ENABLED = "fingerprint_auth_enabled";
    private static final String UNLOCK_DIALOG_TIME = "unlock_dialog_time";
    private static final String NOTIFICATION_COUNT = "notification_count";
    private static final String IAD_OPENED = "iad_opened";
    private static final String PERMISSION_PROMPT = "permission_prompt";
    private static final String CODE_CHECK = "code_check";
    private static final String MERCHANT_RANGE_MIN = "merchant_range_min";
    private static final String MERCHANT_RANGE_MAX = "merchant_range_max";
    private static final String UTILITY_LIST = "utility_list";
    private static final String FAVOURITE_JSON = "favourite_json";
    private static final String PAYMENT_LOGO = "payment_logo";
    private static final String SESSION_DATA = "session_data";
    /**
     * A prefix, not a whole key. saveVerificationStartTime("42", t) stores under
     * "verification_start_42". These keys belong to no group, so only clearData removes them.
     */
    private static final String VERIFICATION_START = "verification_start_";
    /**
     * Single value shared by all verifications, unlike the per-key start times above.
     */
    private static final String VERIFICATION_TIMEOUT = "verification_timeout";
    private static final String DASHBOARD_REFRESH = "dashboard_refresh";
    /**
     * Written by onResponseError and its aliases and removed by resetState. It belongs to no
     * group, so clearData also drops it.
     */
    private static final String LAST_ERROR_TIME = "last_error_time";
    private static final String REG_EMAIL = "reg_email";
    private static final String REG_MOBILE = "reg_mobile";
    private static final String REG_COUNTRY_CODE = "reg_country_code";
    private static final String REG_NIC = "reg_nic";
    private static final String REG_PASSPORT = "reg_passport";
    private static final String REG_PASSWORD = "reg_password";
    private static final String REG_CONFIRM_PASSWORD = "reg_confirm_password";
    private static final String REG_USERNAME = "reg_username";
    private static final String REG_SIGNATURE = "reg_signature";
    private static final String REG_KYC_IMAGE = "reg_kyc_image";
    private static final String REG_NIC_IMAGE = "reg_nic_image";
    private static final String REG_UPLOAD_READY = "reg_upload_ready";

    /**
     * Per-user data removed by both clearLoginData and clearSession. A new customer-scoped key
     * added here is forgotten on sign-out and on a switch of user. USERNAME, LOGIN_NAME and
     * GUEST_USER are removed separately and are not listed here.
     */
    private static final String[] USER_KEYS = {
            CUSTOMER_ID, FIRST_NAME, LAST_NAME, NIC, PHONE, KYC_STATUS, DBA_STATUS, PROFILE_PIC,
            HAS_ACCOUNTS, HAS_VERIFIED_ACCOUNT, DEFAULT_UPID, DEFAULT_CURRENCY, IPAY_ACCOUNT_ID,
            PRIMARY_ACCOUNT_ID, SELECTED_WALLET_INDEX, NOTIFICATION_COUNT, SESSION_DATA,
            FAVOURITE_JSON, PAYMENT_LOGO, DASHBOARD_REFRESH
    };
    /**
     * Removed by clearSession but not by clearLoginData. Plain sign-out therefore keeps the PIN,
     * its flags and the fingerprint choices, while clearSession drops them. Dropping PIN_CREATED
     * makes isPinSet, isPinEnabled and isPinAuthEnabled read false.
     */
    private static final String[] SECURITY_KEYS = {
            PIN, PIN_CREATED, PIN_ENABLED, PIN_AUTH_ENABLED, PIN_ATTEMPTS, FINGERPRINT_ENABLED,
            FINGERPRINT_AUTH_ENABLED, UNLOCK_DIALOG_TIME
    };
    /**
     * Registration drafts, removed only by clearRegistrationData, resetRegistration and clearData.
     * Sign-out and clearSession keep them.
     */
    private static final String[] REG_KEYS = {
            REG_EMAIL, REG_MOBILE, REG_COUNTRY_CODE, REG_NIC, REG_PASSPORT, REG_PASSWORD,
            REG_CONFIRM_PASSWORD, REG_USERNAME, REG_SIGNATURE, REG_KYC_IMAGE, REG_NIC_IMAGE,
            REG_UPLOAD_READY
    };
    /**
     * The only keys clearData leaves: server and client settings, device identity, push and public
     * keys, language, the no-login token and the integrity token with its time. A HashSet gives
     * the contains test in clearData its constant-time lookup.
     */
    private static final Set<String> KEPT_KEYS = new HashSet<>(Arrays.asList(
            API_BASE_URL, CLIENT_ID, CLIENT_SECRET, LOCAL_DEVICE_ID, DEVICE_ID, PUSH_TOKEN,
            PUBLIC_KEY, LANGUAGE, NO_LOGIN_TOKEN, INTEGRITY_TOKEN, INTEGRITY_TOKEN_TIME));

    /**
     * The application context where one exists, so the store does not hold an activity. app()
     * casts this to IPayApplication, which getDeviceId needs when no device id is stored.
     */
    private final Context context;
    /**
     * Opened once per instance. Several AppSettings objects made in one process read the same file
     * and the same in-memory map.
     */
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        // Falls back to the given context only if getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // MODE_PRIVATE limits the file to this app's user id.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- Server and client credentials ----

    /**
     * The server base URL, ending in "/" (preference "api_base_url", default
     * R.string.api_base_url).
     */
    public String getBaseUrl() {
        // Forwards to baseUrl(): the stored preference when non-null and non-empty, else the
        // string resource, with one trailing slash added when missing.
        return baseUrl();
    }

    public String getServerUrl() {
        // Identical to getBaseUrl.
        return baseUrl();
    }

    /** Prefix of the customer lookup; callers append the username. */
    public String getApiBaseUrl() {
        // Returns the customers URL prefix, the same string as getCustomerUrl and its many
        // siblings below.
        return url(Endpoints.CUSTOMERS);
    }

    /**
     * Path segment of the legacy bank-account endpoints (callers append "/bankAccounts/{id}/").
     */
    public String getApiPath() {
        // A path segment only, with no base URL in front.
        return Endpoints.API_PATH;
    }

    /** Client id sent with the token endpoint's basic authentication. */
    public String getClientId() {
        // Returns DEFAULT_CLIENT_ID until a "client_id" preference is written. The key is in
        // KEPT_KEYS, so an override survives clearData.
        return prefs.getString(CLIENT_ID, DEFAULT_CLIENT_ID);
    }

    public String getClientSecret() {
        return prefs.getString(CLIENT_SECRET, DEFAULT_CLIENT_SECRET);
    }

    /** Token endpoint: password, refresh and client-credentials grants. */
    public String getTokenUrl() {
        // Built fresh on each call, so a change to the base URL preference takes effect on the
        // next request.
        return url(Endpoints.TOKEN);
    }

    public String getLoginUrl() {
        // Returns the same URL as getTokenUrl and getNoLoginTokenUrl.
        return url(Endpoints.TOKEN);
    }

    public String getNoLoginTokenUrl() {
        return url(Endpoints.TOKEN);
    }

    public String getLogoutUrl() {
        // The revoke endpoint. Local tokens are removed separately, by markLoggedOut or
        // clearLoginData.
        return url(Endpoints.REVOKE);
    }

    // ---- Tokens ----

    /** The access token: the one on the app's account (AccountManager), else the one kept here. */
    public String getAccessToken() {
        // The account lookup goes through DeviceInfo. When it returns null, only the stored token
        // is consulted.
        Account account = DeviceInfo.getAccount(context);
        if (account != null) {
            // peekAuthToken reads the AccountManager cache without asking the authenticator, so it
            // returns null when no token is cached or the token was invalidated.
            String token = AccountManager.get(context).peekAuthToken(account, DeviceInfo.AUTH_TOKEN_TYPE);
            if (token != null) {
                // While the account holds a token, it wins over anything written with
                // setAccessToken, because that setter only updates the preference copy.
                return token;
            }
        }
        // Null when neither source has a token, which makes getTokenType return
        // TOKEN_TYPE_NO_LOGIN.
        return prefs.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String value) {
        // Writes only the preference. It does not change the token cached on the AccountManager
        // account.
        putString(ACCESS_TOKEN, value);
    }

    /** The bearer token for the next call: the signed-in access token, else the no-login token. */
    public String getAuthToken() {
        String token = getAccessToken();
        // Example: when signed out, getAccessToken is null and the stored no-login token is
        // returned. When that is also absent, the result is null.
        return token != null ? token : getNoLoginToken();
    }

    /** The header of calls made before or after sign-in (ActIntroduceCode): the access token, else the no-login one. */
    public String getSessionToken() {
        // Same value as getAuthToken, so both calls follow the same fallback.
        return getAuthToken();
    }

    /** The guest (try-me) user signs in like any other, so its token is the access token. */
    public String getTryMeToken() {
        // Same source as getAccessToken, AccountManager first, so it is null when the guest has no
        // token.
        return getAccessToken();
    }

    public String getRefreshToken() {
        // Null until set. markLoggedOut and clearLoginData remove it along with the access token.
        return prefs.getString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String value) {
        putString(REFRESH_TOKEN, value);
    }

    /** Client-credentials token for calls made before sign-in. */
    public String getNoLoginToken() {
        // Null until a client-credentials token has been stored.
        return prefs.getString(NO_LOGIN_TOKEN, null);
    }

    public void setNoLoginToken(String value) {
        putString(NO_LOGIN_TOKEN, value);
    }

    /** Header value of the forgotten-password calls, made before sign-in. */
    public String getSck() {
        // getSck, getSessionKey, getSessionId and getPassword all return this same no-login token.
        return getNoLoginToken();
    }

    /** Header value of the registration calls, made before sign-in. */
    public String getSessionKey() {
        return getNoLoginToken();
    }

    /** Header value of the self-unlock call, made before sign-in. */
    public String getSessionId() {
        return getNoLoginToken();
    }

    /** Header value of the country lookup, made during registration. */
    public String getPassword() {
        // Returns the no-login token. The registration password is kept separately and read
        // through getRegPassword.
        return getNoLoginToken();
    }

    /** TOKEN_TYPE_LOGIN once signed in, else TOKEN_TYPE_NO_LOGIN. */
    public int getTokenType() {
        // Decides by the presence of an access token only, through the same AccountManager-first
        // lookup.
        return getAccessToken() != null ? TOKEN_TYPE_LOGIN : TOKEN_TYPE_NO_LOGIN;
    }

    /**
     * Where the security answers go: the customer's own questions, or the ones set during
     * registration.
     */
    public String getSecurityAnswersUrl(int type) {
        // Example: type 1 (TOKEN_TYPE_LOGIN) gives the questions URL unchanged. Type 2, or any
        // other value, appends "/registration".
        return url(Endpoints.SECURITY_QUESTIONS) + (type == TOKEN_TYPE_LOGIN ? "" : "/registration");
    }

    /** Time (ms) the amount verification of a new bank account stays open. */
    public void setExpiryTime(long value) {
        // The only writer of VERIFICATION_TIMEOUT. getVerificationTimeout reads 0 until this is
        // called.
        prefs.edit().putLong(VERIFICATION_TIMEOUT, value).apply();
    }

    public long getVerificationTimeout() {
        return prefs.getLong(VERIFICATION_TIMEOUT, 0);
    }

    /** Start time of an amount verification, kept per key. */
    public void saveVerificationStartTime(String key, long time) {
        // Each key gets its own entry under the VERIFICATION_START prefix, so several
        // verifications can run at once.
        prefs.edit().putLong(VERIFICATION_START + key, time).apply();
    }

    public long getVerificationStartTime(String key) {
        // Returns 0 when nothing was saved under that key.
        return prefs.getLong(VERIFICATION_START + key, 0);
    }

    public String getIntegrityToken() {
        return prefs.getString(INTEGRITY_TOKEN, null);
    }

    /** Keeps the Play Integrity token and the time it was made. */
    public void setIntegrityToken(String value) {
        // The token and its time are written by two separate edits. The time is taken here, when
        // the token is stored, not when it was issued.
        putString(INTEGRITY_TOKEN, value);
        prefs.edit().putLong(INTEGRITY_TOKEN_TIME, System.currentTimeMillis()).apply();
    }

    public long getIntegrityTokenTime() {
        // Returns 0 until the first setIntegrityToken call.
        return prefs.getLong(INTEGRITY_TOKEN_TIME, 0);
    }

    // ---- Sign-in state ----

    public void setLoggedIn(boolean value) {
        // Read only by getUserId, together with the guest flag.
        prefs.edit().putBoolean(LOGGED_IN, value).apply();
    }

    /** The name the user signed in with (a phone number). */
    public String getLoginName() {
        return prefs.getString(LOGIN_NAME, null);
    }

    public void setLoginName(String value) {
        // setLoginName, saveLoginName and the four getters below all share LOGIN_NAME.
        putString(LOGIN_NAME, value);
    }

    public void saveLoginName(String value) {
        setLoginName(value);
    }

    public String getLoginPhone() {
        return getLoginName();
    }

    public String getBankingUserName() {
        return getLoginName();
    }

    public String getLoggedInUser() {
        return getLoginName();
    }

    /** The current user's name: the one stored with setUsername, else the sign-in name. */
    public String getUsername() {
        String name = prefs.getString(USERNAME, null);
        // Falls back to the sign-in name. clearSession removes USERNAME but keeps LOGIN_NAME, so
        // after it this returns the sign-in name.
        return name != null ? name : getLoginName();
    }

    public void setUsername(String value) {
        putString(USERNAME, value);
    }

    /** Interned, so callers may compare it with == to getTryMeUserName(). */
    public String getUserName() {
        // A null name stays null, because intern() is skipped for null.
        return intern(getUsername());
    }

    public String getTryMeUserName() {
        return GUEST_USERNAME;
    }

    public void setLastUsername(String value) {
        // Not in any group, so it survives sign-out and clearSession; only clearData drops it.
        putString(LAST_USERNAME, value);
    }

    /** Marks the signed-in user as the guest (try-me) user. */
    public void setGuestUser(boolean value) {
        // Read by getUserType, getUserId and getTryMeCustomerId. clearLoginData and clearSession
        // both remove it, which turns it back to false.
        prefs.edit().putBoolean(GUEST_USER, value).apply();
    }

    private boolean isGuestUser() {
        return prefs.getBoolean(GUEST_USER, false);
    }

    public int getUserType() {
        // Example: with the flag absent, getBoolean gives false and the type is 1 (customer). With
        // it true, the type is 2 (guest).
        return isGuestUser() ? USER_TYPE_GUEST : USER_TYPE_CUSTOMER;
    }

    public int currentUserType() {
        // Follows the stored flag, unlike the four methods below.
        return getUserType();
    }

    /**
     * getGuestUserType, getTryMeUserType, getTrialUserType and guestUserType return the constant 2
     * whatever the stored state. Compare their result with getUserType() to test the current user.
     */
    public int getGuestUserType() {
        return USER_TYPE_GUEST;
    }

    public int getTryMeUserType() {
        return USER_TYPE_GUEST;
    }

    public int getTrialUserType() {
        return USER_TYPE_GUEST;
    }

    public int guestUserType() {
        return USER_TYPE_GUEST;
    }

    /**
     * Try-me state: "try_me" while trying the app as guest, "try_me_not" after a real sign-in or
     * registration, "try_me_log_out" after the guest logs out.
     */
    public String getTryMeState() {
        // The empty default, before any state is written, is what isUserGuideShown tests with
        // isEmpty().
        return prefs.getString(TRY_ME_STATE, "");
    }

    public void setTryMeState(String value) {
        putString(TRY_ME_STATE, value);
    }

    public String getTryMeStatus() {
        return getTryMeState();
    }

    public void setTryMeStatus(String value) {
        // setTryMeStatus and the five setters below (setLoginFlag, putFlag, setMarker,
        // setRegistrationStatus, setLogin) all write TRY_ME_STATE, so whichever runs last decides
        // the stored value.
        setTryMeState(value);
    }

    public void setLoginFlag(String value) {
        setTryMeState(value);
    }

    public void putFlag(String value) {
        setTryMeState(value);
    }

    public void setMarker(String value) {
        setTryMeState(value);
    }

    public void setRegistrationStatus(String value) {
        setTryMeState(value);
    }

    public void setLogin(String value) {
        setTryMeState(value);
    }

    /** The try-me state a verified registration takes: no longer trying the app. */
    public String getPendingLogin() {
        // A constant literal. It does not read the stored state.
        return "try_me_not";
    }

    /** Interned, so callers may compare it with == to getTryMeLoginType(). */
    public String getLoginType() {
        // Example: with "try_me" stored, intern() returns the same instance as the TRY_ME literal,
        // so getLoginType() == getTryMeLoginType() is true. With "try_me_not" or "", it is false.
        return intern(getTryMeState());
    }

    public String getUserMode() {
        // Same interned value as getLoginType.
        return getLoginType();
    }

    public String getTryMeLoginType() {
        return TRY_ME;
    }

    /** One of the SessionState names (Active, Active_BG, Inactive, SessionOut). */
    public String getSessionState() {
        // Returns "Inactive" until set and again after markLoggedOut. clearData removes the key,
        // which also leads back to "Inactive".
        return prefs.getString(SESSION_STATE, "Inactive");
    }

    public void setSessionState(String value) {
        // Stores the string as given, with no check that it is a SessionState name.
        putString(SESSION_STATE, value);
    }

    /** When the app went to the background, as milliseconds in a string. */
    public String getPauseTime() {
        // Null until the app first records a pause.
        return prefs.getString(PAUSE_TIME, null);
    }

    public void setPauseTime(String value) {
        putString(PAUSE_TIME, value);
    }

    public String getLastActiveTime() {
        return getPauseTime();
    }

    // ---- Device ----

    /** A random id made on first use and kept; MyDevice hashes it into the device id. */
    public String getLocalDeviceId() {
        // Generates the id only on the first call, as a random UUID. Later calls read the stored
        // copy, and KEPT_KEYS keeps it across clearData.
        String id = prefs.getString(LOCAL_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(LOCAL_DEVICE_ID, id);
        }
        return id;
    }

    /** The device id registered with the server (MyDevice.getDeviceID). */
    public String getDeviceId() {
        String id = prefs.getString(DEVICE_ID, null);
        // Only a stored id short-circuits. Otherwise the id is computed through MyDevice on every
        // call and is not written back here. This path needs the context to be IPayApplication, or
        // the cast in app() throws.
        return id != null ? id : MyDevice.getDeviceID(app());
    }

    public void setDeviceId(String value) {
        putString(DEVICE_ID, value);
    }

    public String getPushToken() {
        // Null until a push token is stored. The key is in KEPT_KEYS.
        return prefs.getString(PUSH_TOKEN, null);
    }

    public void setPushToken(String value) {
        putString(PUSH_TOKEN, value);
    }

    public void setPublicKey(String value) {
        // Listed in KEPT_KEYS, so clearData keeps it.
        putString(PUBLIC_KEY, value);
    }

    /** Flags that the home screen should reload (a push message changed something). */
    public void requestDashboardRefresh() {
        // Only ever sets true here. The key is in USER_KEYS, so sign-out and clearSession remove
        // it.
        prefs.edit().putBoolean(DASHBOARD_REFRESH, true).apply();
    }

    // ---- Customer ----

    public int getCustomerId() {
        // 0 when absent, which equals NO_CUSTOMER. Use getCustomerNo or isProfileLoaded to tell an
        // absent id from a stored 0.
        return prefs.getInt(CUSTOMER_ID, 0);
    }

    public void setCustomerId(int value) {
        prefs.edit().putInt(CUSTOMER_ID, value).apply();
    }

    public int userId() {
        return getCustomerId();
    }

    public int defaultUserId() {
        return NO_CUSTOMER;
    }

    /**
     * The signed-in user's name, or null when nobody is signed in. Interned, so callers may
     * compare it with ==.
     */
    public String getUserId() {
        // The || is evaluated before ?:, so the name is returned when either LOGGED_IN or the
        // guest flag is true. Because getUsername falls back to LOGIN_NAME, a signed-in user with
        // no stored username gets the sign-in name.
        return intern(prefs.getBoolean(LOGGED_IN, false) || isGuestUser() ? getUsername() : null);
    }

    /** What getUserId() returns when nobody is signed in. */
    public String getNoUserId() {
        return null;
    }

    /** The guest customer's id while the guest is signed in, else -1 (matches no customer). */
    public int getTryMeCustomerId() {
        // Example: a guest with stored customer id 15 gets 15. A non-guest gets -1, even when a
        // customer id is stored.
        return isGuestUser() ? getCustomerId() : -1;
    }

    public int getGuestMobileNo() {
        // Same value as getTryMeCustomerId.
        return getTryMeCustomerId();
    }

    public String getTryMeUserId() {
        return GUEST_USERNAME;
    }

    /** The customer id as text, or null before a customer is loaded. */
    public String getCustomerNo() {
        // Example: after setCustomerId(0) the result is "0". With the key absent it is null,
        // though getCustomerId would return 0 in both cases.
        return prefs.contains(CUSTOMER_ID) ? String.valueOf(getCustomerId()) : null;
    }

    public boolean isProfileLoaded() {
        // Tests presence only. An empty first name still counts as loaded.
        return prefs.contains(CUSTOMER_ID) && prefs.contains(FIRST_NAME);
    }

    public String getSessionData() {
        return prefs.getString(SESSION_DATA, null);
    }

    public String getFirstName() {
        return prefs.getString(FIRST_NAME, null);
    }

    public void setFirstName(String value) {
        putString(FIRST_NAME, value);
    }

    public String getLastName() {
        return prefs.getString(LAST_NAME, null);
    }

    public void setLastName(String value) {
        putString(LAST_NAME, value);
    }

    public String getFullName() {
        // Missing parts become "", and trim() drops the joining space. Example: first "A", last
        // null gives "A". Both null gives "".
        String first = getFirstName() != null ? getFirstName() : "";
        String last = getLastName() != null ? getLastName() : "";
        return (first + " " + last).trim();
    }

    public String getDisplayName() {
        return getFullName();
    }

    public String getNationalId() {
        // Defaults to "", unlike getPhoneNumber and most getters here, which default to null.
        return prefs.getString(NIC, "");
    }

    public void setNic(String value) {
        putString(NIC, value);
    }

    public String getPhoneNumber() {
        return prefs.getString(PHONE, null);
    }

    public void setPhone(String value) {
        putString(PHONE, value);
    }

    public String getKycStatus() {
        // Defaults to "", so isEkycApproved is false before any status is stored.
        return prefs.getString(KYC_STATUS, "");
    }

    public void setKycStatus(String value) {
        putString(KYC_STATUS, value);
    }

    public void setDbaStatus(String value) {
        putString(DBA_STATUS, value);
    }

    /** KYC status "S" is approved. */
    public boolean isEkycApproved() {
        // The comparison ignores case, so "s" also counts as approved.
        return "S".equalsIgnoreCase(getKycStatus());
    }

    public int getUserStatus() {
        // Returns the user type (1 or 2), not the KYC or DBA status.
        return getUserType();
    }

    /** The status that must register before mobile banking: the guest ("try me") user's. */
    public int getRequiredStatus() {
        // Always 2, because getTryMeUserType returns the constant.
        return getTryMeUserType();
    }

    public String getProfilePic() {
        return prefs.getString(PROFILE_PIC, null);
    }

    public void setProfilePic(String value) {
        putString(PROFILE_PIC, value);
    }

    /** Date format for showing dates to the user. */
    public String getLocale() {
        // Returns the date pattern, the same as getDateFormat; no Locale object is built.
        return DISPLAY_DATE_FORMAT;
    }

    public String getDateFormat() {
        return DISPLAY_DATE_FORMAT;
    }

    public String dateFormat() {
        return DISPLAY_DATE_FORMAT;
    }

    public String getLanguage() {
        // Defaults to "en". KEPT_KEYS lists the key, so the choice survives clearData.
        return prefs.getString(LANGUAGE, "en");
    }

    public void setLanguage(String value) {
        putString(LANGUAGE, value);
    }

    // ---- Bank accounts ----

    public boolean hasAssociatedAccounts() {
        return prefs.getBoolean(HAS_ACCOUNTS, false);
    }

    public boolean hasCustomerAccounts() {
        return hasAssociatedAccounts();
    }

    public void setHasAccounts(boolean value) {
        // setHasAccounts and setHasBankAccounts write the same key.
        prefs.edit().putBoolean(HAS_ACCOUNTS, value).apply();
    }

    public void setHasBankAccounts(boolean value) {
        prefs.edit().putBoolean(HAS_ACCOUNTS, value).apply();
    }

    public boolean hasVerifiedAccounts() {
        return prefs.getBoolean(HAS_VERIFIED_ACCOUNT, false);
    }

    public void setHasVerifiedAccount(boolean value) {
        prefs.edit().putBoolean(HAS_VERIFIED_ACCOUNT, value).apply();
    }

    /** A receive QR needs a verified default account. */
    public boolean hasValidQr() {
        // Needs both conditions. clearDefaultUpid or clearAccounts makes it false even while the
        // verified flag stays.
        return hasVerifiedAccounts() && getUpid() != null;
    }

    /** The default account's UPID (payer of payments). */
    public String getUpid() {
        // Null until set. getUpId, getUserUpid, getCustomerUpid, getPayer, getPayerId and
        // getDefaultAccount all return this.
        return prefs.getString(DEFAULT_UPID, null);
    }

    public void setDefaultUpid(String value) {
        putString(DEFAULT_UPID, value);
    }

    public void clearDefaultUpid() {
        prefs.edit().remove(DEFAULT_UPID).apply();
    }

    public String getUpId() {
        return getUpid();
    }

    public String getUserUpid() {
        return getUpid();
    }

    public String getCustomerUpid() {
        return getUpid();
    }

    public String getPayer() {
        return getUpid();
    }

    public String getPayerId() {
        return getUpid();
    }

    public String getDefaultAccount() {
        return getUpid();
    }

    public String getDefaultCurrency() {
        return prefs.getString(DEFAULT_CURRENCY, null);
    }

    public void setDefaultCurrency(String value) {
        putString(DEFAULT_CURRENCY, value);
    }

    public void clearDefaultCurrency() {
        prefs.edit().remove(DEFAULT_CURRENCY).apply();
    }

    public void clearAccounts() {
        // Removes the six account keys in one edit. SELECTED_WALLET_INDEX stays, as do the
        // customer details.
        remove(HAS_ACCOUNTS, HAS_VERIFIED_ACCOUNT, DEFAULT_UPID, DEFAULT_CURRENCY, IPAY_ACCOUNT_ID, PRIMARY_ACCOUNT_ID);
    }

    public int getIpayAccountId() {
        return prefs.getInt(IPAY_ACCOUNT_ID, 0);
    }

    public void setIpayAccountId(int value) {
        prefs.edit().putInt(IPAY_ACCOUNT_ID, value).apply();
    }

    /** The primary iPay account id. */
    public int getAccountId() {
        // Reads PRIMARY_ACCOUNT_ID, not IPAY_ACCOUNT_ID. Both default to 0.
        return prefs.getInt(PRIMARY_ACCOUNT_ID, 0);
    }

    public void setPrimaryAccountId(int value) {
        prefs.edit().putInt(PRIMARY_ACCOUNT_ID, value).apply();
    }

    public int getSelectedWalletIndex() {
        // 0 until set; USER_KEYS includes it, so sign-out resets it.
        return prefs.getInt(SELECTED_WALLET_INDEX, 0);
    }

    // ---- PIN and fingerprint ----

    /** Whether the PIN is the stored one; "0000" until one is set. Only a salted hash is kept. */
    public boolean pinMatches(String pin) {
        String stored = prefs.getString(PIN, null);
        // With no stored hash, only that default PIN is accepted.
        if (stored == null) return "0000".equals(pin);
        // Example: "c2FsdA==:aGFzaA==" splits into salt and hash. A value with no colon, or with
        // more than one, gives a length other than 2, and the check returns false.
        String[] saltAndHash = stored.split(":");
        // The stored salt is decoded and reused, so the same PIN hashes to the same bytes.
        // MessageDigest.isEqual compares whole arrays, so differing lengths also fail.
        return saltAndHash.length == 2 && MessageDigest.isEqual(Base64.decode(saltAndHash[1], Base64.NO_WRAP),
                hashPin(pin, Base64.decode(saltAndHash[0], Base64.NO_WRAP)));
    }

    /** Stores the PIN as "salt:hash" (Base64), never in plain. */
    public void setPin(String value) {
        // A new 16-byte salt on every call, so storing the same PIN twice gives different strings
        // while pinMatches still accepts it.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Writes only the hash. isPinSet reads PIN_CREATED, which markPinCreated sets separately,
        // so both calls are needed before the PIN flags read true.
        putString(PIN, Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(hashPin(value, salt), Base64.NO_WRAP));
    }

    /**
     * Callers must pass a non-null PIN, since toCharArray on null throws a NullPointerException.
     */
    private static byte[] hashPin(String pin, byte[] salt) {
        try {
            // Uses 10000 iterations and a 256-bit (32-byte) output. Neither the algorithm nor
            // these numbers are stored with the hash, so changing any of them makes every stored
            // PIN stop matching.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Raised only when the platform lacks the algorithm or rejects the key spec. It is
            // rethrown unchecked, so callers of setPin and pinMatches see it as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public void markPinCreated() {
        prefs.edit().putBoolean(PIN_CREATED, true).apply();
    }

    /** Whether a PIN has been created. */
    public boolean isPinSet() {
        // Reads the flag, not whether a hash exists.
        return prefs.getBoolean(PIN_CREATED, false);
    }

    /** PIN unlocks the app when it is opened again (on once a PIN exists, unless switched off). */
    public boolean isPinEnabled() {
        // Example: PIN_CREATED true and PIN_ENABLED absent gives true, since the default is true.
        // PIN_CREATED false gives false whatever PIN_ENABLED holds.
        return isPinSet() && prefs.getBoolean(PIN_ENABLED, true);
    }

    public void setPinEnabled(boolean value) {
        prefs.edit().putBoolean(PIN_ENABLED, value).apply();
    }

    /** PIN confirms transactions (on once a PIN exists, unless switched off). */
    public boolean isPinAuthEnabled() {
        // Same rule as isPinEnabled, but with its own switch.
        return isPinSet() && prefs.getBoolean(PIN_AUTH_ENABLED, true);
    }

    public void setPinAuthEnabled(boolean value) {
        prefs.edit().putBoolean(PIN_AUTH_ENABLED, value).apply();
    }

    public boolean isAppSettingsAuthEnabled() {
        return isPinAuthEnabled();
    }

    /** Fingerprint unlocks the app. */
    public boolean isFingerprintEnabled() {
        // Independent of the PIN flags. Defaults to false.
        return prefs.getBoolean(FINGERPRINT_ENABLED, false);
    }

    public void setFingerprintEnabled(boolean value) {
        prefs.edit().putBoolean(FINGERPRINT_ENABLED, value).apply();
    }

    public boolean isQuickLoginSet() {
        // Same flag as isFingerprintEnabled.
        return isFingerprintEnabled();
    }

    /** Fingerprint confirms transactions. */
    public boolean isFingerprintAuthEnabled() {
        return prefs.getBoolean(FINGERPRINT_AUTH_ENABLED, false);
    }

    public void setFingerprintAuthEnabled(boolean value) {
        prefs.edit().putBoolean(FINGERPRINT_AUTH_ENABLED, value).apply();
    }

    public boolean isFingerprintSet() {
        // Reads the transaction flag, not the unlock flag.
        return isFingerprintAuthEnabled();
    }

    public int getPinAttemptCount() {
        return prefs.getInt(PIN_ATTEMPTS, 0);
    }

    public void setPinAttemptCount(int value) {
        prefs.edit().putInt(PIN_ATTEMPTS, value).apply();
    }

    public void incrementPinAttemptCount() {
        // Reads and then writes in two steps, so two concurrent calls can both write the same
        // count.
        prefs.edit().putInt(PIN_ATTEMPTS, getPinAttemptCount() + 1).apply();
    }

    public void resetUnlockDialogTimer() {
        // Stores the current device time in milliseconds. The key is in SECURITY_KEYS, so
        // clearSession removes it.
        prefs.edit().putLong(UNLOCK_DIALOG_TIME, System.currentTimeMillis()).apply();
    }

    public void markLoggedOut() {
        // Lighter than clearLoginData: the sign-in name, username, guest flag and USER_KEYS stay.
        // The session state is set back to "Inactive" in a second edit.
        remove(ACCESS_TOKEN, REFRESH_TOKEN, LOGGED_IN);
        putString(SESSION_STATE, "Inactive");
    }

    // ---- Other flags and counters ----

    /** The guide counts as seen once someone has signed in or tried the app as guest. */
    public boolean isUserGuideShown() {
        // Example: a fresh install with no names and an empty try-me state gives false. Any
        // sign-in name, username or try-me value gives true.
        return prefs.contains(LOGIN_NAME) || prefs.contains(USERNAME) || !getTryMeState().isEmpty();
    }

    public void markIAdOpened() {
        prefs.edit().putBoolean(IAD_OPENED, true).apply();
    }

    /** "not_displayed" until the permission screen has been shown. */
    public String getContactPermissionStatus() {
        // Defaults to "not_displayed". setPermissionGranted changes it to "displayed".
        return prefs.getString(PERMISSION_PROMPT, "not_displayed");
    }

    public String getPermissionDialogStatus() {
        return getContactPermissionStatus();
    }

    public String getPermissionPromptState() {
        return getContactPermissionStatus();
    }

    public void setPermissionGranted() {
        // Writes "displayed" whatever the user answered. The value records only that the prompt
        // was shown.
        putString(PERMISSION_PROMPT, "displayed");
    }

    public void setCodeChecked() {
        // setCodeChecked and setCodeCheckFailed overwrite the same key.
        putString(CODE_CHECK, "checked");
    }

    public void setCodeCheckFailed() {
        putString(CODE_CHECK, "failed");
    }

    public int getNotificationCount() {
        return prefs.getInt(NOTIFICATION_COUNT, 0);
    }

    public void setNotificationCount(String value) {
        // The text is parsed with parseInt. Example: " 5 " gives 5, while "abc" or null gives 0.
        prefs.edit().putInt(NOTIFICATION_COUNT, parseInt(value)).apply();
    }

    /** Nearby-merchant search range in km, as the server sends it. */
    public void setMerchantSearchRangeMin(String value) {
        // Stored as the raw string. Parsing happens only on read.
        putString(MERCHANT_RANGE_MIN, value);
    }

    public void setMerchantSearchRangeMax(String value) {
        putString(MERCHANT_RANGE_MAX, value);
    }

    public float getMinNearbyDistance() {
        // Example: "2.5" gives 2.5. A missing or unparsable value gives 1.
        return parseFloat(prefs.getString(MERCHANT_RANGE_MIN, null), 1f);
    }

    public float getMaxNearbyDistance() {
        // Same parsing as the minimum, with 10 as the fallback.
        return parseFloat(prefs.getString(MERCHANT_RANGE_MAX, null), 10f);
    }

    public float getMinDistance() {
        return getMinNearbyDistance();
    }

    public float getMaxDistance() {
        return getMaxNearbyDistance();
    }

    public void setUtilityList(String value) {
        putString(UTILITY_LIST, value);
    }

    public String getFavouriteJson() {
        // Defaults to "[]", an empty JSON array, so callers can parse it before anything is saved.
        return prefs.getString(FAVOURITE_JSON, "[]");
    }

    public void saveFavouriteJson(String value) {
        putString(FAVOURITE_JSON, value);
    }

    public void setPaymentLogo(String value) {
        putString(PAYMENT_LOGO, value);
    }

    // ---- Registration (kept between the registration steps) ----

    public String getEmail() {
        // The registration getters and setters below use the REG_KEYS entries, which survive
        // sign-out and clearSession.
        return prefs.getString(REG_EMAIL, null);
    }

    public void setEmail(String value) {
        putString(REG_EMAIL, value);
    }

    public String getMobileNumber() {
        return prefs.getString(REG_MOBILE, null);
    }

    public void setMobileNumber(String value) {
        putString(REG_MOBILE, value);
    }

    public String getCountryCode() {
        return prefs.getString(REG_COUNTRY_CODE, null);
    }

    public void setCountryCode(String value) {
        putString(REG_COUNTRY_CODE, value);
    }

    public String getRegNic() {
        return prefs.getString(REG_NIC, null);
    }

    public void setRegNic(String value) {
        putString(REG_NIC, value);
    }

    public String getRegPassport() {
        return prefs.getString(REG_PASSPORT, null);
    }

    public void setRegPassport(String value) {
        putString(REG_PASSPORT, value);
    }

    public String getRegPassword() {
        return prefs.getString(REG_PASSWORD, null);
    }

    public void setRegPassword(String value) {
        putString(REG_PASSWORD, value);
    }

    public String getRegConfirmPassword() {
        return prefs.getString(REG_CONFIRM_PASSWORD, null);
    }

    public void setRegConfirmPassword(String value) {
        putString(REG_CONFIRM_PASSWORD, value);
    }

    public String getRegUsername() {
        return prefs.getString(REG_USERNAME, null);
    }

    public void setRegUsername(String value) {
        putString(REG_USERNAME, value);
    }

    /** The signature drawn during KYC, Base64. */
    public void setSignatureImage(String value) {
        putString(REG_SIGNATURE, value);
    }

    /** The KYC photo kept during registration (Base64), null until taken. */
    public String getKycImage() {
        // Null until a photo has been stored under this key.
        return prefs.getString(REG_KYC_IMAGE, null);
    }

    public String getNicImage() {
        return prefs.getString(REG_NIC_IMAGE, null);
    }

    /** Marks the registration data as complete and ready to send. */
    public void prepareUpload() {
        // Sets a flag in REG_KEYS, which clearRegistrationData removes again.
        prefs.edit().putBoolean(REG_UPLOAD_READY, true).apply();
    }

    public void clearRegistrationData() {
        // Removes every REG_KEYS entry in one edit.
        remove(REG_KEYS);
    }

    public void resetRegistration() {
        clearRegistrationData();
    }

    // ---- Clearing ----

    /** Sign-out: forgets the tokens and the signed-in user. */
    public void clearLoginData() {
        // Two edits run in turn: first the tokens and sign-in identity, then USER_KEYS.
        // SECURITY_KEYS and the no-login token stay, so the PIN setup outlives sign-out.
        remove(ACCESS_TOKEN, REFRESH_TOKEN, LOGGED_IN, LOGIN_NAME, USERNAME, GUEST_USER);
        // Applied separately from the previous removal, so the two groups leave in two writes.
        remove(USER_KEYS);
    }

    /**
     * Forgets the previous user (name, customer data, PIN); the tokens and sign-in name just set
     * stay.
     */
    public void clearSession() {
        // Three separate edits. The tokens, LOGGED_IN and LOGIN_NAME stay, so getUsername falls
        // back to the sign-in name afterwards.
        remove(USER_KEYS);
        remove(SECURITY_KEYS);
        remove(USERNAME, GUEST_USER);
    }

    public void clear() {
        // clear, reset and resetLoginState run clearSession and nothing more, not clearData.
        clearSession();
    }

    public void reset() {
        clearSession();
    }

    public void resetLoginState() {
        clearSession();
    }

    /** Forgets the last failed reply before a new request. */
    public void resetState() {
        // Removes only the error time that onResponseError and its aliases write.
        remove(LAST_ERROR_TIME);
    }

    /** Forgets everything except the server settings, the device id and the language. */
    public void clearData() {
        SharedPreferences.Editor editor = prefs.edit();
        // getAll() returns a snapshot of the map. All removals go into one editor and are applied
        // together, so the prefixed verification keys and every group are dropped in one write.
        for (String key : prefs.getAll().keySet()) {
            if (!KEPT_KEYS.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Notes when a reply last failed. */
    public void onResponseError() {
        // Stores the current device time. onRequestError and onRequestFailed write the same key.
        prefs.edit().putLong(LAST_ERROR_TIME, System.currentTimeMillis()).apply();
    }

    public void onRequestError() {
        onResponseError();
    }

    public void onRequestFailed() {
        onResponseError();
    }

    // ---- URLs: app start, device and sign-in ----

    public String getIntegrityNonceUrl() {
        return url(Endpoints.INTEGRITY_NONCE);
    }

    public String getIntegrityVerifyUrl() {
        return url(Endpoints.INTEGRITY_VERIFY);
    }

    public String getVersionCheckUrl() {
        return url(Endpoints.APP_VERSION);
    }

    public String getPrivacyPolicyUrl() {
        return url(Endpoints.PRIVACY_POLICY);
    }

    /** Host of the stored documents; callers append "/bucket/name". */
    public String getMinioHost() {
        return url(Endpoints.FILES);
    }

    public String getLockStatusUrl(String userName) {
        // Example: userName "a b" is encoded as "a%20b" between the customers prefix and the
        // lock-status path. A null name gives an empty segment.
        return url(Endpoints.CUSTOMERS) + encode(userName) + Endpoints.LOCK_STATUS_PATH;
    }

    public String getNewDeviceCheckUrl(int userType) {
        // The user type goes into the path as a plain number, for example 1 or 2.
        return url(Endpoints.DEVICES) + userType + Endpoints.DEVICE_CHECK_PATH;
    }

    public String getDeviceRegisterUrl() {
        return url(Endpoints.DEVICES);
    }

    public String getDeviceRegisterPath() {
        // A path only. The caller joins it with getDeviceRegisterUrl or another base.
        return Endpoints.DEVICE_REGISTER_PATH;
    }

    public String getDeviceInvalidateUrl() {
        return url(Endpoints.DEVICE_INVALIDATE);
    }

    public String getNewDeviceOtpUrl() {
        return url(Endpoints.DEVICE_OTP);
    }

    public String appendOtpType(String url, String type) {
        // Always adds "?type=", so the given URL must not already carry a query.
        return url + "?type=" + encode(type);
    }

    public String getNewDeviceOtpResendUrl(String noLoginToken) {
        // The token goes into the query encoded. A null token gives "?session=" with nothing after
        // it.
        return url(Endpoints.DEVICE_OTP_RESEND) + "?session=" + encode(noLoginToken);
    }

    public String getNewDeviceOtpVerifyUrl(String noLoginToken) {
        return url(Endpoints.DEVICE_OTP_VERIFY) + "?session=" + encode(noLoginToken);
    }

    public String getUserBlockUrl() {
        return url(Endpoints.USER_BLOCK);
    }

    public String getSelfUnlockUrl() {
        return url(Endpoints.SELF_UNLOCK);
    }

    public String getSelfUnlockOtpResendUrl() {
        return url(Endpoints.SELF_UNLOCK_OTP_RESEND);
    }

    public String getSelfUnlockOtpVerifyUrl() {
        return url(Endpoints.SELF_UNLOCK_OTP_VERIFY);
    }

    public String getChangeLanguageUrl() {
        return url(Endpoints.CUSTOMER_LANGUAGE);
    }

    public String getSettingUrl(String name) {
        // The setting name is encoded and appended with no separator, so the SETTINGS path itself
        // must end where the name begins.
        return url(Endpoints.SETTINGS) + encode(name);
    }

    public String getUtilityListUrl(int userType) {
        // The user type is appended directly after the path.
        return url(Endpoints.UTILITY_LIST) + userType;
    }

    public String getMerchantRangeUrl(int userType) {
        return url(Endpoints.MERCHANT_RANGE) + userType;
    }

    public String getDynamicIconUrl() {
        return url(Endpoints.DYNAMIC_ICONS);
    }

    // ---- URLs: registration and recovery ----

    public String getCountriesUrl() {
        return url(Endpoints.COUNTRIES);
    }

    /** Callers append the code. */
    public String getCodeValidationUrl() {
        return url(Endpoints.REFERRAL_CODE);
    }

    public String getRegisterCustomerUrl() {
        return url(Endpoints.REGISTER_CUSTOMER);
    }

    public String getRegistrationOtpVerifyUrl() {
        return url(Endpoints.REGISTRATION_OTP_VERIFY);
    }

    public String getRegistrationOtpResendUrl() {
        return url(Endpoints.REGISTRATION_OTP_RESEND);
    }

    public String getKycSubmitUrl() {
        return url(Endpoints.KYC_SUBMIT);
    }

    /** Where a returned (R/RS) KYC is sent again. */
    public String getKycResubmitUrl() {
        return url(Endpoints.KYC_RESUBMIT);
    }

    public String getVerifyUserUrl() {
        return url(Endpoints.VERIFY_USER);
    }

    public String getOtpResendUrl() {
        return url(Endpoints.OTP_RESEND);
    }

    public String getOtpVerifyUrl() {
        return url(Endpoints.OTP_VERIFY);
    }

    public String getForgotPasswordUrl() {
        return url(Endpoints.FORGOT_PASSWORD);
    }

    public String getChallengeQuestionsUrl() {
        return url(Endpoints.SECURITY_QUESTIONS);
    }

    public String getSecurityQuestionsUrl(String username) {
        return url(Endpoints.CUSTOMERS) + encode(username) + Endpoints.SECURITY_QUESTIONS_PATH;
    }

    public String getVerifyAnswersUrl() {
        return url(Endpoints.VERIFY_ANSWERS);
    }

    public String getContactInfoUrl(String username) {
        return url(Endpoints.CUSTOMERS) + encode(username) + Endpoints.CONTACT_INFO_PATH;
    }

    public String getContactReasonsUrl(boolean fromProfile) {
        // The boolean prints as "true" or "false".
        return url(Endpoints.CONTACT_REASONS) + "?signedIn=" + fromProfile;
    }

    public String getContactIpayUrl() {
        return url(Endpoints.CONTACT_IPAY);
    }

    // ---- URLs: customer and profile ----

    /** Callers append the customer id or username. */
    public String getCustomerUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getCustomerProfileUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getProfileUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    /** Callers append the customer id. */
    public String getProfileUpdateUrl() {
        return url(Endpoints.CUSTOMER_PROFILE);
    }

    /** Path of the signed-in customer, relative to the base URL. */
    public String getCustomerPath() {
        // Relative, with no base URL. It uses getUsername, so it falls back to the sign-in name.
        return Endpoints.CUSTOMERS + encode(getUsername());
    }

    public String getUserUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getCustomerBaseUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getAccountsBaseUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getAccountsUrlPrefix() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getAccountsEndPointPrefix() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getBankAccountsUrlPrefix() {
        return url(Endpoints.CUSTOMERS);
    }

    public String getAssociatedAccountsUrlPrefix() {
        return url(Endpoints.CUSTOMERS);
    }

    /**
     * A path constant only. The callers join it after the customers prefix and an id.
     */
    public String getAssociatedAccountsPath() {
        return Endpoints.BANK_ACCOUNTS_PATH;
    }

    public String getAccountsUrlSuffix() {
        return Endpoints.BANK_ACCOUNTS_PATH;
    }

    public String getAccountsEndPointSuffix() {
        // Returns IPAY_ACCOUNTS_PATH, while the other suffix getters nearby return
        // BANK_ACCOUNTS_PATH.
        return Endpoints.IPAY_ACCOUNTS_PATH;
    }

    public String getBankAccountsUrlSuffix() {
        return Endpoints.BANK_ACCOUNTS_PATH;
    }

    public String getAssociatedAccountsUrlSuffix() {
        return Endpoints.BANK_ACCOUNTS_PATH;
    }

    public String getBankAccountsPath() {
        return Endpoints.BANK_ACCOUNTS_PATH;
    }

    public String getIpayAccountsPath() {
        return Endpoints.IPAY_ACCOUNTS_PATH;
    }

    public String getDefaultAccountPath() {
        return Endpoints.DEFAULT_ACCOUNT_PATH;
    }

    public String getPasswordPath() {
        return Endpoints.PASSWORD_PATH;
    }

    /** The signed-in customer's bank accounts, filtered. */
    public String buildAccountsUrl(boolean associated, boolean verified) {
        // Example: customer id 7 with associated true and verified false gives customers prefix +
        // "7" + BANK_ACCOUNTS_PATH + "?associated=true&verified=false". With no customer stored,
        // the id is 0.
        return url(Endpoints.CUSTOMERS) + getCustomerId() + Endpoints.BANK_ACCOUNTS_PATH + "?associated=" + associated + "&verified=" + verified;
    }

    public String getContactsUrl(String userId) {
        return url(Endpoints.CUSTOMERS) + encode(userId) + Endpoints.CONTACTS_PATH;
    }

    public String getPayeeNameUrl(String number) {
        return url(Endpoints.PAYEE_NAME) + encode(number);
    }

    /** Which of the posted contacts use iPay. */
    public String getIpayContactsUrl(String userName) {
        return url(Endpoints.CUSTOMERS) + encode(userName) + Endpoints.IPAY_CONTACTS_PATH;
    }

    public String getStandingOrdersUrl(String userId) {
        return url(Endpoints.CUSTOMERS) + encode(userId) + Endpoints.STANDING_ORDERS_PATH;
    }

    /** The customer's favourites. */
    public String getCustomerFavouritesUrl(String userId) {
        return url(Endpoints.CUSTOMERS) + encode(userId) + Endpoints.FAVOURITES_PATH;
    }

    /**
     * History is customers/{id}/transactions?...; callers append the id, historyPath() and the
     * query.
     */
    public String historyBaseUrl() {
        return url(Endpoints.CUSTOMERS);
    }

    public String historyPath() {
        return Endpoints.TRANSACTIONS_PATH;
    }

    public String getInsightUrl(int accountId) {
        return url(Endpoints.INSIGHTS) + accountId;
    }

    /** QR payload service; callers append the query. */
    public String getQrBaseUrl() {
        return url(Endpoints.QR);
    }

    // ---- URLs: banks and bank accounts ----

    public String getBanksUrl() {
        return url(Endpoints.BANKS);
    }

    public String getBankListUrl() {
        return url(Endpoints.BANKS);
    }

    public String getBankListEndPoint() {
        return url(Endpoints.BANKS);
    }

    public String bankUrl(int id) {
        // Adds a slash before the numeric id, unlike the customers URLs, whose prefix is joined
        // directly.
        return url(Endpoints.BANKS) + "/" + id;
    }

    public String getAccountValidationUrl() {
        return url(Endpoints.ACCOUNT_VALIDATION);
    }

    public String getNetworkValidationUrl() {
        return url(Endpoints.NETWORK_ACCOUNT_VALIDATION);
    }

    public String getNetworkAccountValidationUrl() {
        return url(Endpoints.NETWORK_ACCOUNT_VALIDATION);
    }

    public String getBakongValidationUrl() {
        return url(Endpoints.BAKONG_VALIDATION);
    }

    /** Callers append the account UPID. */
    public String getAccountNumberUrl() {
        return url(Endpoints.ACCOUNT_NUMBER);
    }

    public String getBankAccountRegisterUrl() {
        return url(Endpoints.BANK_ACCOUNT_REGISTER);
    }

    public String getBankAccountVerifyUrl() {
        return url(Endpoints.BANK_ACCOUNT_VERIFY);
    }

    public String getExpiryTimeEndPoint() {
        return url(Endpoints.BANK_ACCOUNT_EXPIRY);
    }

    // ---- URLs: merchants, utilities and reloads ----

    public String getMerchantsUrl() {
        return url(Endpoints.MERCHANTS);
    }

    public String getMerchantUrl() {
        return url(Endpoints.MERCHANTS);
    }

    public String getMerchantUrl(int merchantId) {
        // The base for the merchant profile, operating time and image report URLs below.
        return url(Endpoints.MERCHANTS) + "/" + merchantId;
    }

    public String merchantUrl(int merchantId) {
        return getMerchantUrl(merchantId);
    }

    public String getBranchPath() {
        return Endpoints.BRANCHES_PATH;
    }

    public String getBranchesPath() {
        return Endpoints.BRANCHES_PATH;
    }

    public String getBankAccountPath() {
        return Endpoints.BANK_ACCOUNT_PATH;
    }

    public String getBranchBankAccountPath() {
        return Endpoints.BANK_ACCOUNT_PATH;
    }

    public String getMerchantProfileUrl(int merchantId) {
        return getMerchantUrl(merchantId) + Endpoints.MERCHANT_PROFILE_PATH;
    }

    public String getOperatingTimeUrl(int merchantId, int branchId) {
        // Example: merchant 3, branch 9 gives merchants + "/3" + BRANCHES_PATH + "/9" +
        // OPERATING_TIMES_PATH.
        return getMerchantUrl(merchantId) + Endpoints.BRANCHES_PATH + "/" + branchId + Endpoints.OPERATING_TIMES_PATH;
    }

    public String getNearbyMerchantsUrl(String query, double latitude, double longitude, double distance) {
        // The doubles use Java's default text form, such as 11.5 and 104.9. Very small or very
        // large values print in exponent form, such as 1.0E-4. Only the query text is encoded.
        return url(Endpoints.NEARBY_MERCHANTS) + "?q=" + encode(query) + "&lat=" + latitude + "&lng=" + longitude + "&distance=" + distance;
    }

    /** Callers append the query. */
    public String getMerchantSearchUrl() {
        return url(Endpoints.MERCHANT_SEARCH);
    }

    /** The user type the merchant categories are listed for. */
    public String getUserTypeParam() {
        // The current type, 1 or 2, as text.
        return String.valueOf(getUserType());
    }

    public String getCategoriesUrl(String userType) {
        return url(Endpoints.MERCHANT_CATEGORIES) + "?userType=" + encode(userType);
    }

    /** Reasons a merchant image can be reported for. */
    public String getReportCriteriaUrl() {
        return url(Endpoints.REPORT_CRITERIA);
    }

    public String getImageReportUrl(int merchantId) {
        return getMerchantUrl(merchantId) + Endpoints.IMAGE_REPORTS_PATH;
    }

    public String utilityMerchantsUrl() {
        return url(Endpoints.UTILITY_MERCHANTS);
    }

    public String getUtilityMerchantUrl(int id) {
        return url(Endpoints.UTILITY_MERCHANTS) + "/" + id;
    }

    public String utilityMerchantUrl(int id) {
        return getUtilityMerchantUrl(id);
    }

    /** The utility merchants offered to the given user. */
    public String getUtilityMerchantsUrl(String userName) {
        return url(Endpoints.UTILITY_MERCHANTS) + "?user=" + encode(userName);
    }

    public String getUtilityProvidersUrl() {
        return url(Endpoints.UTILITY_PROVIDERS);
    }

    public String getUtilityProviderUrl(String providersUrl, String id) {
        // Joins onto the URL the caller passes, not onto the base URL.
        return providersUrl + "/" + encode(id);
    }

    public String getReloadMerchantsUrl(String baseUrl) {
        // Also joins onto the caller's URL. The RELOAD_MERCHANTS constant is appended directly.
        return baseUrl + Endpoints.RELOAD_MERCHANTS;
    }

    /** Callers append the merchant id. */
    public String getMerchantPackagesUrl(String baseUrl) {
        return baseUrl + Endpoints.RELOAD_PACKAGES;
    }

    /** Payment details behind a QR / NFC / beacon / web reference. */
    public String getPaymentInfoUrl(String reference) {
        // The reference is encoded and appended straight after the path.
        return url(Endpoints.PAYMENT_INFO) + encode(reference);
    }

    /** Callers append the account number. */
    public String getBanhjiOutstandingUrl() {
        return url(Endpoints.BILLS_BANHJI);
    }

    public String getBill24OutstandingUrl() {
        return url(Endpoints.BILLS_BILL24);
    }

    /**
     * The type code is encoded and appended straight after the path.
     */
    public String getPurposeUrl(String typeCode) {
        return url(Endpoints.PURPOSES) + encode(typeCode);
    }

    // ---- URLs: payments, fees and transactions ----

    public String getConfirmedPaymentUrl() {
        return url(Endpoints.PAY_CONFIRMED);
    }

    public String getMerchantPaymentUrl() {
        return url(Endpoints.PAY_MERCHANT);
    }

    public String getUtilityPaymentUrl() {
        return url(Endpoints.PAY_UTILITY);
    }

    public String getFundTransferUrl() {
        return url(Endpoints.PAY_FUND_TRANSFER);
    }

    public String getExternalTransferUrl() {
        return url(Endpoints.PAY_EXTERNAL_TRANSFER);
    }

    public String getWebMerchantPaymentUrl() {
        return url(Endpoints.PAY_WEB_MERCHANT);
    }

    public String getLoanRepaymentUrl() {
        return url(Endpoints.PAY_LOAN_REPAYMENT);
    }

    /** Fee endpoint of merchant, customer and bill-split payments. */
    public String getMerchantFeeUrl() {
        return url(Endpoints.FEE_MERCHANT);
    }

    public String getUtilityFeeUrl() {
        return url(Endpoints.FEE_UTILITY);
    }

    public String getFundTransferFeeUrl() {
        return url(Endpoints.FEE_FUND_TRANSFER);
    }

    /** Fee endpoint when the secondary (non-merchant) account pays. */
    public String getSecondaryFeeUrl() {
        return url(Endpoints.FEE_SECONDARY);
    }

    public String getWebFeeUrl() {
        return url(Endpoints.FEE_WEB);
    }

    public String getTransactionFeeUrl() {
        return url(Endpoints.FEE_TRANSACTION);
    }

    public String getTransactionTimeCheckUrl() {
        return url(Endpoints.TRANSACTION_TIME_CHECK);
    }

    public String getTransactionLimitsUrl() {
        return url(Endpoints.TRANSACTION_LIMITS);
    }

    public String getTransactionLimitUrl() {
        return url(Endpoints.TRANSACTION_LIMITS);
    }

    public String getFavAndBillCheckUrl() {
        return url(Endpoints.FAV_BILL_CHECK);
    }

    public String getTransactionPdfUrl(String transactionId) {
        // The transaction id is encoded and placed between the transactions path and the PDF
        // suffix.
        return url(Endpoints.TRANSACTIONS) + encode(transactionId) + Endpoints.PDF_PATH;
    }

    public String getTransactionBankAccountUrl(String transactionId) {
        return url(Endpoints.TRANSACTIONS) + encode(transactionId) + Endpoints.BANK_ACCOUNT_PATH_TX;
    }

    public String transactionAccountUrl(String transactionId) {
        return getTransactionBankAccountUrl(transactionId);
    }

    /** The rating of one transaction. */
    public String getTransactionRatingUrl(String transactionId) {
        return url(Endpoints.TRANSACTIONS) + encode(transactionId) + Endpoints.RATING_PATH;
    }

    public String getTransactionRatingUrl() {
        // The overload with no arguments uses a separate endpoint, not the per-transaction path
        // above.
        return url(Endpoints.TRANSACTION_RATING);
    }

    /** Where a payment request from the given wallet is posted. */
    public String getPaymentRequestUrl(int walletIndex) {
        // The wallet index goes in as a plain number.
        return url(Endpoints.PAYMENT_REQUESTS) + "?wallet=" + walletIndex;
    }

    public String getRequestPaymentUrl() {
        return url(Endpoints.PAYMENT_REQUEST_LIMITS);
    }

    public String getScheduleListUrl() {
        return url(Endpoints.SCHEDULES);
    }

    public String getSchedulePaymentUrl() {
        return url(Endpoints.SCHEDULES);
    }

    /** Callers append the schedule id. */
    public String getDeleteScheduleUrl() {
        // Ends with "/", so callers append only the id.
        return url(Endpoints.SCHEDULES) + "/";
    }

    /** Callers append the query. */
    public String getStatementUrl() {
        return url(Endpoints.STATEMENTS);
    }

    public String getStatementDownloadUrl(String fromDate, String toDate, String upid) {
        // Each value is encoded separately. Null values give empty parameters rather than being
        // dropped.
        return url(Endpoints.STATEMENT_DOWNLOAD) + "?fromDate=" + encode(fromDate) + "&toDate=" + encode(toDate) + "&upid=" + encode(upid);
    }

    public String getMiniStatementUrl() {
        return url(Endpoints.MINI_STATEMENT);
    }

    // ---- URLs: cards, deposits and loans ----

    /** Opens a card session (step one of card management). */
    public String getCardSessionUrl() {
        return url(Endpoints.CARD_SESSION);
    }

    public String getCardSessionAuthUrl() {
        return url(Endpoints.CARD_SESSION_AUTH);
    }

    public String getCardInquiryUrl() {
        return url(Endpoints.CARD_INQUIRY);
    }

    public String getCardStatusUrl() {
        return url(Endpoints.CARD_STATUS);
    }

    public String getCardSuspendReasonsUrl() {
        return url(Endpoints.CARD_SUSPEND_REASONS);
    }

    /** The customer's fixed deposits (GET lists, POST opens one). */
    public String getFixedDepositsUrl() {
        return url(Endpoints.FIXED_DEPOSITS);
    }

    /** Banks that offer fixed deposits. */
    public String getFdBanksUrl() {
        return url(Endpoints.FD_BANKS);
    }

    public String getFdTermsUrl() {
        return url(Endpoints.FD_TERMS);
    }

    public String getEffectiveDateUrl() {
        return url(Endpoints.FD_EFFECTIVE_DATE);
    }

    public String getFdCalculationUrl() {
        return url(Endpoints.FD_CALCULATION);
    }

    public String getFdTransactionLimitsUrl() {
        return url(Endpoints.FD_LIMITS);
    }

    public String getFdCloseUrl() {
        return url(Endpoints.FD_CLOSE);
    }

    public String getFdCloseInquiryUrl() {
        return url(Endpoints.FD_CLOSE_INQUIRY);
    }

    public String getFdConditionUrl() {
        return url(Endpoints.FD_CONDITION);
    }

    /** Callers append "/{product}/loan-rate". */
    public String getLoanAgainstFdBaseUrl() {
        return url(Endpoints.LOANS);
    }

    public String getLoanUrl() {
        return url(Endpoints.LOANS);
    }

    public String getLoanApplicationUrl() {
        return url(Endpoints.LOAN_APPLICATIONS);
    }

    public String getLoanCancelUrl() {
        return url(Endpoints.LOAN_CANCEL);
    }

    public String getLoanValidateUrl() {
        return url(Endpoints.LOAN_VALIDATE);
    }

    public String getLoanTransactionValidateUrl() {
        return url(Endpoints.LOAN_TRANSACTION_VALIDATE);
    }

    public String getLoanProductsUrl() {
        return url(Endpoints.LOAN_PRODUCTS);
    }

    public String getLoanRepaymentPlanUrl() {
        return url(Endpoints.LOAN_REPAYMENT_PLAN);
    }

    public String getRepaymentScheduleUrl(String loanId) {
        // The loan id is encoded and wrapped in slashes before the schedule path.
        return url(Endpoints.LOANS) + "/" + encode(loanId) + Endpoints.REPAYMENT_SCHEDULE_PATH;
    }

    /** Where a loan against a fixed deposit is applied for. */
    public String getLoanProductApplyUrl(String productId) {
        return url(Endpoints.LOAN_PRODUCTS) + "/" + encode(productId) + Endpoints.APPLY_PATH;
    }

    /** Checks the term chosen for a loan against a fixed deposit. */
    public String getLoanFdValidateTermUrl() {
        return url(Endpoints.LOAN_FD_VALIDATE_TERM);
    }

    public String getLoanFdLimitsUrl() {
        return url(Endpoints.LOAN_FD_LIMITS);
    }

    // ---- URLs: digital bank account ----

    public String getDbaCreateUrl() {
        return url(Endpoints.DBA_ACCOUNTS);
    }

    public String getDbaJobListUrl() {
        return url(Endpoints.DBA_JOBS);
    }

    public String getDbaAddressUrl() {
        return url(Endpoints.DBA_ADDRESS);
    }

    public String getCustomerVerificationUrl() {
        return url(Endpoints.DBA_CUSTOMER_VERIFICATION);
    }

    public String getDbaDetailsUrl() {
        return url(Endpoints.DBA_DETAILS);
    }

    public String getDbaAccountDetailsUrl() {
        return url(Endpoints.DBA_ACCOUNT_DETAILS);
    }

    // ---- URLs: rewards, gifts, bill split, ads, notifications, favourites ----

    public String getCashBackUrl() {
        return url(Endpoints.CASHBACK);
    }

    public String getCashBackLimitsUrl() {
        return url(Endpoints.CASHBACK_LIMITS);
    }

    public String getRedeemPointsUrl() {
        return url(Endpoints.REDEEM_POINTS);
    }

    public String getGiftEndpoint() {
        return url(Endpoints.GIFTS);
    }

    public String getGiftOccasionsUrl() {
        return url(Endpoints.GIFT_OCCASIONS);
    }

    public String getGiftVouchersUrl() {
        return url(Endpoints.GIFT_VOUCHERS);
    }

    public String getBillSplitUrl() {
        return url(Endpoints.BILL_SPLITS);
    }

    public String getBillListUrl() {
        return url(Endpoints.BILL_SPLITS);
    }

    public String getSentBillsUrl() {
        return url(Endpoints.BILL_SPLITS_SENT);
    }

    /** One bill split; the received-bill caller appends "/{participant id}". */
    public String getBillDetailUrl(String billSplitId) {
        // The id is encoded, so slashes inside it do not add path segments.
        return url(Endpoints.BILL_SPLITS) + "/" + encode(billSplitId);
    }

    /** Callers append "/{participant id}". */
    public String getFenroTecUrl() {
        return url(Endpoints.BILL_SPLIT_PARTICIPANTS);
    }

    public String getAdsUrl() {
        return url(Endpoints.ADS);
    }

    public String getAdsListUrl() {
        return url(Endpoints.ADS);
    }

    public String getAdUrl(int adNo) {
        return url(Endpoints.ADS) + "/" + adNo;
    }

    public String getNotificationCountUrl() {
        return url(Endpoints.NOTIFICATION_COUNT);
    }

    public String getNotificationReadUrl(int id) {
        // The numeric id sits between the notifications path and READ_PATH.
        return url(Endpoints.NOTIFICATIONS) + "/" + id + Endpoints.READ_PATH;
    }

    public String getNotificationsUrl(int pageSize, int pageNumber, String filterType) {
        // The page size and page number go in as plain numbers. Only the filter is encoded.
        return url(Endpoints.NOTIFICATIONS) + "?size=" + pageSize + "&page=" + pageNumber + "&filter=" + encode(filterType);
    }

    public String favouritesUrl() {
        return url(Endpoints.FAVOURITES);
    }

    public String getFavouriteUrl(String type) {
        // Locale.ROOT keeps the lower-casing the same on every device locale, for example with the
        // Turkish dotless i. A null type throws before encode is reached.
        return url(Endpoints.FAVOURITES) + "/" + encode(type.toLowerCase(Locale.ROOT));
    }

    // ---- helpers ----

    private IPayApplication app() {
        // The cast throws ClassCastException unless the stored context is the IPayApplication
        // instance.
        return (IPayApplication) context;
    }

    private String baseUrl() {
        // Read on every call, so a changed preference is picked up without rebuilding anything.
        String base = prefs.getString(API_BASE_URL, null);
        if (base == null || base.isEmpty()) {
            // Used when the preference is missing or empty.
            base = context.getString(R.string.api_base_url);
        }
        // Example: a base of "base" becomes "base/", and "base/" stays as it is. Endpoint
        // constants are joined straight after this slash.
        return base.endsWith("/") ? base : base + "/";
    }

    private String url(String path) {
        // Plain concatenation, so the path constants must not start with "/", or the URL gets a
        // double slash.
        return baseUrl() + path;
    }

    private static String encode(String value) {
        // Null becomes "", so the URL keeps its structure with an empty segment or parameter.
        // Uri.encode turns a space into "%20" and a slash into "%2F".
        return value == null ? "" : Uri.encode(value);
    }

    /** Interned strings, so the callers that compare with == get value equality. */
    private static String intern(String value) {
        // Null passes through unchanged, because calling intern() on null would throw.
        return value == null ? null : value.intern();
    }

    private static int parseInt(String value) {
        try {
            // trim() allows surrounding spaces. A null value throws a NullPointerException, which
            // the catch below also handles.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            // Catching RuntimeException covers both NumberFormatException and the
            // NullPointerException from a null value.
            return 0;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            // A null value or an unparsable string falls back. Strings like "NaN" or "Infinity"
            // still parse to those float values.
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private void putString(String key, String value) {
        // One edit per call. A setter that calls this twice, or calls it next to another edit,
        // writes twice.
        prefs.edit().putString(key, value).apply();
    }

    private void remove(String... keys) {
        // A single editor for all given keys, so they disappear in one apply. Keys that are not
        // present are ignored.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
