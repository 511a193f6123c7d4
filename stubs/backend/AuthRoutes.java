/*
 * Backend stand-in (see Backend): tokens, the start-up chain (integrity nonce and verdict,
 * version check), lock status, devices, the customer record and language. The token endpoints are
 * a plain stand-in for the sign-in service: they issue and check tokens, nothing more.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.Backend.Reply;
import backend.State.Customer;

class AuthRoutes {

    static final String CLIENT = "ipay-mobile:ipay-mobile";
    static final String APP_PACKAGE = "kh.ipay.mobile";
    /** Wrong passwords in a row that lock an account (status "P"). */
    static final int MAX_FAILED_LOGINS = 3;

    private final State state;
    private final Set<String> nonces = new HashSet<>();
    /** The device each access token was issued to (from the login scope "openid device_ID"). */
    private final Map<String, String> tokenDevices = new HashMap<>();
    /** The refresh token issued with each access token. */
    private final Map<String, String> refreshOf = new HashMap<>();
    /** Each customer's active device: the last one that signed the others out. */
    private final Map<String, String> lastActiveDevice = new HashMap<>();
    /** The customer each no-login token asked the lock status of last: whom its unlock refresh is for. */
    private final Map<String, String> lockChecks = new HashMap<>();

    AuthRoutes(Backend backend) {
        this.state = backend.state;
        backend.on("POST", "oauth/token", this::token);
        backend.on("PUT", "oauth/token", this::token);
        backend.on("PUT", "oauth/revoke", this::revoke);
        backend.on("POST", "oauth/revoke", this::revoke);
        backend.on("GET", "integrity/nonce", this::nonce);
        backend.on("POST", "integrity/nonce", this::nonce);
        backend.on("POST", "integrity/verify", this::verify);
        backend.on("GET", "app/version", this::version);
        backend.on("POST", "app/version", this::version);
        backend.on("GET", "static/privacy-policy.html", call -> new Reply(200,
                "<html><body><h1>Privacy policy</h1><p>Your data is used to run your account.</p></body></html>",
                "text/html; charset=utf-8"));
        backend.on("POST", "customers/{username}/lock-status", this::lockStatus);
        backend.on("PUT", "self-unlock", this::unlockRefresh);
        // The fixed paths first: "customers/{username}" would take them otherwise.
        backend.on("PUT", "customers/block", this::block);
        backend.on("PUT", "customers/language", this::language);
        backend.on("POST", "customers/language", this::language);
        backend.on("GET", "customers/{username}", this::customer);
        backend.on("POST", "customers/{username}", this::customer);
        backend.on("POST", "devices/{userType}/check", this::deviceCheck);
        backend.on("PUT", "devices/{userType}/register", this::deviceRegister);
        backend.on("PUT", "devices/invalidate", this::invalidateOthers);
        backend.on("POST", "merchants/search-range/{userType}", call -> {
            call.requireToken();
            Map<String, String> range = new LinkedHashMap<>();
            range.put("merrchantSearchRangeMin", String.valueOf(state.merchantSearchRangeMin));
            range.put("merrchantSearchRangeMax", String.valueOf(state.merchantSearchRangeMax));
            return Reply.ok(range);
        });
        backend.on("POST", "utility-list/{userType}", call -> {
            call.requireToken();
            return Reply.ok(state.utilityCategories);
        });
    }

    private Reply token(Backend.Call call) {
        if (!CLIENT.equals(call.basic())) {
            return Reply.status(401, "{\"error\":\"invalid_client\",\"error_description\":\"Authentication failed: bad client\"}");
        }
        Map<String, String> form = call.form();
        String grant = form.get("grant_type");
        if ("client_credentials".equals(grant)) {
            return tokens(state.newClientToken(), null);
        }
        if ("password".equals(grant)) {
            Customer customer = state.customers.get(form.get("username"));
            if (customer == null) {
                return authFailed();
            }
            if (!customer.status.equalsIgnoreCase("A")) {
                return Reply.status(400, "{\"error\":\"invalid_grant\",\"error_description\":\"User account is locked\"}");
            }
            if (!customer.password.equals(form.get("password"))) {
                if (++customer.failedLogins >= MAX_FAILED_LOGINS) {
                    customer.status = "P";
                }
                return authFailed();
            }
            customer.failedLogins = 0;
            String[] pair = state.newLogin(customer);
            String scope = form.getOrDefault("scope", "");
            int at = scope.indexOf("device_");
            tokenDevices.put(pair[0], at < 0 ? "" : scope.substring(at + 7));
            refreshOf.put(pair[0], pair[1]);
            return tokens(pair[0], pair[1]);
        }
        if ("refresh_token".equals(grant)) {
            String username = state.refreshTokens.get(form.get("refresh_token"));
            if (username == null) {
                return Reply.status(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}");
            }
            String device = deviceOf(form.get("refresh_token"));
            state.refreshTokens.remove(form.get("refresh_token"));
            String[] pair = state.newLogin(state.customers.get(username));
            tokenDevices.put(pair[0], device);
            refreshOf.put(pair[0], pair[1]);
            return tokens(pair[0], pair[1]);
        }
        return Reply.status(400, "{\"error\":\"unsupported_grant_type\"}");
    }

    /** The device of the sign-in the refresh token belongs to; that sign-in's access token ends. */
    private String deviceOf(String refreshToken) {
        String device = "";
        for (Iterator<Map.Entry<String, String>> it = refreshOf.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(refreshToken)) {
                device = tokenDevices.getOrDefault(entry.getKey(), "");
                state.accessTokens.remove(entry.getKey());
                it.remove();
            }
        }
        return device;
    }

    private static Reply authFailed() {
        return Reply.status(400, "{\"error\":\"unauthorized\",\"error_description\":\"Authentication failed: bad credentials\"}");
    }

    private static Reply tokens(String access, String refresh) {
        JsonObject body = new JsonObject();
        body.addProperty("access_token", access);
        if (refresh != null) {
            body.addProperty("refresh_token", refresh);
        }
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", 3600);
        return Reply.json(body);
    }

    private Reply revoke(Backend.Call call) {
        if (!CLIENT.equals(call.basic())) {
            return Reply.status(401, "{\"error\":\"invalid_client\"}");
        }
        String token = call.form().get("token");
        if (token != null && state.accessTokens.containsKey(token)) {
            // The app's log-out sends its access token: that sign-in ends, refresh token and all.
            state.accessTokens.remove(token);
            state.refreshTokens.remove(refreshOf.remove(token));
        } else {
            state.revoke(token);
        }
        return Reply.json(new JsonObject());
    }

    private Reply nonce(Backend.Call call) {
        call.requireToken();
        String requestId = UUID.randomUUID().toString();
        nonces.add(requestId);
        Map<String, String> ref = new LinkedHashMap<>();
        ref.put("requestId", requestId);
        ref.put("nonceRefNo", Long.toHexString(requestId.hashCode() & 0xffffffffL));
        ref.put("message", "nonce issued");
        return Reply.ok(ref);
    }

    /** The verdict is "Y" for a token the integrity stand-in made for this app and a nonce issued here. */
    private Reply verify(Backend.Call call) {
        call.requireToken();
        JsonObject body = call.json();
        String requestId = body.has("requestId") ? body.get("requestId").getAsString() : null;
        if (requestId == null || !nonces.remove(requestId)) {
            return Reply.error("471", "Unknown integrity request");
        }
        String verdict;
        try {
            verdict = new String(Base64.getDecoder().decode(body.get("integrityToken").getAsString()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            verdict = "";
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("devIntgStatus", verdict.startsWith(APP_PACKAGE + "|") ? "Y" : "N");
        return Reply.ok(result);
    }

    private Reply version(Backend.Call call) {
        call.requireToken();
        return Reply.ok(state.appVersion);
    }

    private Reply lockStatus(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customers.get(call.path("username"));
        if (customer == null) {
            return Reply.error("404", "No customer with that user name");
        }
        lockChecks.put(call.bearer(), customer.username);
        return Reply.ok(customerJson(customer));
    }

    /** The app's refresh after an unlock (no body): the customer it checked is no longer "after unlock". */
    private Reply unlockRefresh(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customers.get(lockChecks.get(call.bearer()));
        if (customer == null || !customer.afterSelfUnlock) {
            return Reply.error("400", "No unlock is waiting for a refresh");
        }
        customer.afterSelfUnlock = false;
        return Reply.ok(customerJson(customer));
    }

    private Reply customer(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customers.get(call.path("username"));
        if (customer == null) {
            return Reply.error("404", "No customer with that user name");
        }
        Map<String, Object> json = customerJson(customer);
        json.put("lastActiveDevice", lastActiveDevice.get(customer.username));
        return Reply.ok(json);
    }

    static Map<String, Object> customerJson(Customer customer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("customerId", customer.customerId);
        json.put("status", customer.status);
        json.put("kycStatus", customer.kycStatus);
        json.put("dbaStatus", customer.dbaStatus);
        json.put("firstName", customer.firstName);
        json.put("lastName", customer.lastName);
        json.put("phone", customer.phone);
        json.put("nic", customer.nic);
        json.put("email", customer.email);
        json.put("preferredLanguage", customer.language);
        json.put("isAfterSelfUnlock", customer.afterSelfUnlock ? "Y" : "N");
        json.put("passport", customer.passport);
        json.put("kycImagePath", customer.kycImagePath);
        json.put("nicImagePath", customer.nicImagePath);
        json.put("kycImageStatus", customer.kycImageStatus);
        json.put("nicImageStatus", customer.nicImageStatus);
        json.put("profilePic", customer.profilePic);
        json.put("accountRecoveryEnabled", customer.accountRecoveryEnabled);
        json.put("notifyViaSms", customer.notifyViaSms);
        json.put("notifyViaEmail", customer.notifyViaEmail);
        json.put("latitude", customer.latitude);
        json.put("longitude", customer.longitude);
        return json;
    }

    /** A device is new when the customer has registered others but not this one. */
    private Reply deviceCheck(Backend.Call call) {
        Customer customer = call.customer();
        String device = tokenDevices.getOrDefault(call.bearer(), "");
        boolean isNew = !customer.devices.isEmpty() && !customer.devices.contains(device);
        customer.pendingDevice = isNew ? device : null;
        if (customer.devices.isEmpty()) {
            customer.devices.add(device);
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("isNewDevice", isNew ? "Y" : "N");
        return Reply.ok(result);
    }

    private Reply deviceRegister(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        if (!body.has("deviceId") || !body.has("publicKey")) {
            return Reply.error("400", "Device id and public key are required");
        }
        customer.devices.add(tokenDevices.getOrDefault(call.bearer(), body.get("deviceId").getAsString()));
        customer.pushToken = body.has("pushToken") ? body.get("pushToken").getAsString() : null;
        Map<String, String> result = new LinkedHashMap<>();
        result.put("message", "Device registered");
        return Reply.ok(result);
    }

    /**
     * The calling device becomes the customer's active one, and the sign-ins on the customer's
     * other devices end (the server tells those devices by push).
     */
    private Reply invalidateOthers(Backend.Call call) {
        Customer customer = call.customer();
        String device = tokenDevices.getOrDefault(call.bearer(), "");
        lastActiveDevice.put(customer.username, device);
        state.accessTokens.entrySet().removeIf(entry -> {
            boolean other = entry.getValue().equals(customer.username)
                    && !device.equals(tokenDevices.getOrDefault(entry.getKey(), ""));
            if (other) {
                state.refreshTokens.remove(refreshOf.remove(entry.getKey()));
            }
            return other;
        });
        Map<String, String> result = new LinkedHashMap<>();
        result.put("message", "Other devices signed out");
        return Reply.ok(result);
    }

    private Reply block(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customers.get(call.json().get("username").getAsString());
        if (customer != null) {
            customer.status = "B";
        }
        return Reply.ok(new LinkedHashMap<>());
    }

    private Reply language(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        if (!body.has("language")) {
            return Reply.error("400", "Language is required");
        }
        customer.language = body.get("language").getAsString();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("language", customer.language);
        return Reply.ok(result);
    }
}
