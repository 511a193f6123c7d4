/*
 * Backend stand-in (see Backend): registration, KYC documents, photo uploads, one-time codes
 * (registration and unlock, new device, self-unlock, forgotten password) and security questions.
 * Codes are "sent" by text into State.outbox (State.lastMessageTo), where a test reads them as the
 * phone would receive them; the code is the first four characters of the text.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import backend.Backend.Reply;
import backend.State.Customer;

class RegistrationRoutes {

    /** Wrong codes allowed per code, and new codes allowed per flow. */
    static final int CODE_ATTEMPTS = 3;
    static final int CODE_RESENDS = 3;

    private final State state;
    private final Random random = new Random();
    /** Countries a customer can register from: name code and the pattern of a local mobile number. */
    private final List<Map<String, String>> countries = new ArrayList<>();
    /** Uploaded photos: "bucket/name" to their size in bytes. */
    private final Map<String, Integer> files = new HashMap<>();
    /** Outstanding one-time codes by flow and user name ("register:dara"). */
    private final Map<String, Otp> codes = new HashMap<>();
    /** Wrong phone / ID number answers in the password recovery, by user name. */
    private final Map<String, Integer> recoveryFailures = new HashMap<>();
    /** Security question sets, by set id: the questions a customer picks one from. */
    private final Map<String, List<String>> questionSets = new LinkedHashMap<>();
    private int nextOtpId = 7001;

    /** One code sent for one flow. */
    private static class Otp {
        int id;
        String to;
        String code;
        int attemptsLeft = CODE_ATTEMPTS;
        int resendsLeft = CODE_RESENDS;
        boolean verified;
    }

    RegistrationRoutes(Backend backend) {
        this.state = backend.state;
        countries.add(country("KH", "^[1-9][0-9]{7,8}$"));
        countries.add(country("TH", "^[689][0-9]{8}$"));
        // A customer registered at a branch, who has not handed in identity photos yet (KYC "P").
        Customer vannak = state.addCustomer("vannak", "Vannak@2024");
        vannak.firstName = "Vannak";
        vannak.lastName = "Heng";
        vannak.phone = "85512777888";
        vannak.nic = "020304050";
        vannak.kycStatus = "P";
        state.addAccount(vannak, "iPay Wallet", "100200400", 0.00);
        // A customer who has not set security questions for account recovery yet.
        Customer sokha = state.addCustomer("sokha", "Sokha@2024");
        sokha.firstName = "Sokha";
        sokha.lastName = "Lim";
        sokha.phone = "85516333444";
        sokha.nic = "040506070";
        sokha.kycStatus = "A";
        sokha.accountRecoveryEnabled = "N";
        state.addAccount(sokha, "iPay Wallet", "100200500", 25.00);
        questionSets.put("1", List.of("What is the name of your first school?", "What is your mother's maiden name?",
                "In which city were you born?"));
        questionSets.put("2", List.of("What was the name of your first pet?", "What is your favourite food?",
                "What was the make of your first car?"));

        backend.on("GET", "registration/countries", call -> {
            call.requireToken();
            if (state.countryListRefusal != null) {
                return Reply.error(null, state.countryListRefusal);
            }
            return Reply.ok(countries);
        });
        backend.on("GET", "registration/referral-codes/{code}", this::referralCode);
        backend.on("PUT", "files/{bucket}/{name}", this::upload);
        backend.on("POST", "registration/customers", this::register);
        backend.on("POST", "registration/otp/verify", this::verifyRegistration);
        backend.on("POST", "registration/otp/resend", this::resendRegistration);
        backend.on("POST", "registration/kyc", call -> submitKyc(call, false));
        backend.on("POST", "registration/kyc/resubmit", call -> submitKyc(call, true));
        backend.on("POST", "devices/otp", this::deviceOtp);
        backend.on("POST", "devices/otp/resend", this::deviceOtpResend);
        backend.on("POST", "devices/otp/verify", this::deviceOtpVerify);
        backend.on("POST", "self-unlock", this::selfUnlock);
        backend.on("POST", "self-unlock/otp/resend", this::selfUnlockResend);
        backend.on("POST", "self-unlock/otp/verify", this::selfUnlockVerify);
        backend.on("GET", "customers/{username}/contact-info", this::contactInfo);
        backend.on("POST", "recovery/verify-user", call -> recoveryCode(call, false));
        backend.on("POST", "otp/resend", call -> recoveryCode(call, true));
        backend.on("POST", "otp/verify", this::recoveryVerify);
        backend.on("POST", "recovery/password", this::resetPassword);
        backend.on("GET", "security-questions", this::questions);
        backend.on("POST", "security-questions", this::setChallenges);
    }

    private static Map<String, String> country(String code, String regex) {
        Map<String, String> country = new LinkedHashMap<>();
        country.put("code", code);
        country.put("regex", regex);
        return country;
    }

    /** The error envelope the app's screens read: response code "999" and the error's own code. */
    static Reply fail(String errorCode, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", errorCode);
        error.addProperty("errorMessage", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("responseCode", "999");
        envelope.add("responseObject", error);
        return Reply.json(envelope);
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("message", text);
        return result;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // ---- codes ----

    /** A new code for the flow, texted to the phone number or address; replaces the flow's last one. */
    private Otp issue(String flow, String username, String to) {
        Otp otp = codes.get(flow + ":" + username);
        if (otp == null) {
            otp = new Otp();
            codes.put(flow + ":" + username, otp);
        }
        otp.id = nextOtpId++;
        otp.to = to;
        otp.code = String.format("%04d", random.nextInt(10000));
        otp.attemptsLeft = CODE_ATTEMPTS;
        otp.verified = false;
        state.send(to, otp.code + " is your iPay verification code. Do not share it with anyone.");
        return otp;
    }

    /** Checks a code: true if right; a wrong one uses up an attempt, and the last drops the code. */
    private boolean check(String flow, String username, Otp otp, String code) {
        if (otp.code.equals(code)) {
            return true;
        }
        if (--otp.attemptsLeft <= 0) {
            codes.remove(flow + ":" + username);
        }
        return false;
    }

    private Map<String, Object> otpResult(Otp otp, String username, boolean success, String text) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("status", success ? "success" : "failed");
        result.put("message", text);
        result.put("username", username);
        result.put("otpVerificationId", otp.id);
        result.put("attemptsLeft", otp.attemptsLeft);
        result.put("remainningAttempts", otp.attemptsLeft);
        return result;
    }

    // ---- registration ----

    private Reply referralCode(Backend.Call call) {
        call.requireToken();
        String code = call.path("code");
        Customer introducer = code.matches("\\d{1,9}") ? state.customerById(Integer.parseInt(code)) : null;
        if (introducer == null || !"A".equals(introducer.status)) {
            return fail("404", "This introducer code is not valid");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("customerId", introducer.customerId);
        result.put("name", introducer.firstName);
        return Reply.ok(result);
    }

    private Reply upload(Backend.Call call) {
        call.requireToken();
        if (call.body.isEmpty()) {
            return Reply.status(400, "empty upload");
        }
        files.put(call.path("bucket") + "/" + call.path("name"), call.body.length());
        return Reply.ok(message("stored"));
    }

    /** Whether the URL names a photo uploaded here ("<base>files/<bucket>/<name>"). */
    private boolean uploaded(String url) {
        int at = url == null ? -1 : url.indexOf("/files/");
        if (at < 0) {
            return false;
        }
        String[] parts = url.substring(at + 7).split("/");
        return parts.length == 2 && files.containsKey(parts[0] + "/" + URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }

    /**
     * A new customer, pending until the mobile number is verified (status "P", which also keeps
     * sign-in closed); the identity photos came with it, so KYC is submitted ("S").
     */
    private Reply register(Backend.Call call) {
        call.requireToken();
        JsonObject body = call.json();
        String username = text(body, "username");
        String mobile = text(body, "mobileNo");
        if (isEmpty(username) || isEmpty(text(body, "password")) || isEmpty(mobile)) {
            return fail("400", "User name, password and mobile number are required");
        }
        if (state.customers.containsKey(username)) {
            return fail("409", "This user name is already taken");
        }
        if (state.customerByPhone(mobile) != null) {
            return fail("409", "This mobile number is already registered");
        }
        if (isEmpty(text(body, "nic")) && isEmpty(text(body, "passport"))) {
            return fail("400", "An NIC or passport number is required");
        }
        if (!uploaded(text(body, "kycImagePath")) || !uploaded(text(body, "nicImagePath"))) {
            return fail("400", "The identification photos were not received");
        }
        Customer customer = state.addCustomer(username, text(body, "password"));
        customer.status = "P";
        customer.kycStatus = "S";
        customer.firstName = text(body, "firstName");
        customer.lastName = text(body, "lastName");
        customer.email = isEmpty(text(body, "email")) ? null : text(body, "email");
        customer.phone = mobile;
        customer.nic = isEmpty(text(body, "nic")) ? "" : text(body, "nic");
        customer.passport = isEmpty(text(body, "passport")) ? "" : text(body, "passport");
        customer.kycImagePath = text(body, "kycImagePath");
        customer.nicImagePath = text(body, "nicImagePath");
        customer.kycImageStatus = "P";
        customer.nicImageStatus = "P";
        customer.profilePic = text(body, "profilePicPath");
        customer.accountRecoveryEnabled = "N";
        if (!isEmpty(text(body, "deviceId"))) {
            customer.devices.add(text(body, "deviceId"));
        }
        state.addAccount(customer, "iPay Wallet", String.valueOf(100200000 + customer.customerId), 0.00);
        issue("register", username, mobile);
        return Reply.ok(message("Registered. A verification code was sent to " + mobile + "."));
    }

    /** Verifies the mobile number of a new customer, or unlocks a locked one ("P" either way). */
    private Reply verifyRegistration(Backend.Call call) {
        JsonObject body = call.json();
        String username = text(body, "userName");
        Customer customer = username == null ? null : state.customers.get(username);
        if (customer == null) {
            return fail("404", "No customer with that user name");
        }
        Otp otp = codes.get("register:" + username);
        if (otp == null || !"P".equals(customer.status)) {
            return fail("400", "No verification code is waiting for this account. Tap resend to get one.");
        }
        if (!check("register", username, otp, text(body, "verificationCode"))) {
            return otp.attemptsLeft <= 0
                    ? fail("112", "Too many wrong codes")
                    : fail("401", "The verification code is not correct.");
        }
        codes.remove("register:" + username);
        customer.status = "A";
        customer.afterSelfUnlock = customer.failedLogins >= AuthRoutes.MAX_FAILED_LOGINS;
        customer.failedLogins = 0;
        return Reply.ok(message("Your mobile number was verified."));
    }

    private Reply resendRegistration(Backend.Call call) {
        String username = text(call.json(), "username");
        Customer customer = username == null ? null : state.customers.get(username);
        if (customer == null) {
            return fail("404", "No customer with that user name");
        }
        if (!"P".equals(customer.status)) {
            return fail("400", "This account does not need a verification code");
        }
        Otp otp = codes.get("register:" + username);
        if (otp != null && otp.resendsLeft-- <= 0) {
            return fail("111", "You asked for too many codes");
        }
        issue("register", username, customer.phone);
        return Reply.ok(message("A new verification code was sent to your mobile."));
    }

    /**
     * The signed-in customer's identity photos: a first submission (KYC null or "P") goes to
     * "S", a resubmission after a rejection ("R" / "RS") to "RS"; a rejected photo must be new.
     */
    private Reply submitKyc(Backend.Call call, boolean resubmit) {
        Customer customer = call.customer();
        String status = customer.kycStatus == null ? "" : customer.kycStatus;
        if (resubmit ? !(status.equals("R") || status.equals("RS")) : !(status.isEmpty() || status.equals("P"))) {
            return fail("400", "Your identification details were already submitted");
        }
        JsonObject body = call.json();
        String kyc = text(body, "kycImagePath");
        String nic = text(body, "nicImagePath");
        boolean kycNew = !isEmpty(kyc) && !kyc.equals(customer.kycImagePath);
        boolean nicNew = !isEmpty(nic) && !nic.equals(customer.nicImagePath);
        if ((kycNew && !uploaded(kyc)) || (nicNew && !uploaded(nic)) || (!resubmit && !(kycNew && nicNew))) {
            return fail("400", "The identification photos were not received");
        }
        if ((!kycNew && "R".equals(customer.kycImageStatus)) || (!nicNew && "R".equals(customer.nicImageStatus))) {
            return fail("400", "Please take the rejected photo again");
        }
        if (kycNew) {
            customer.kycImagePath = kyc;
            customer.kycImageStatus = "P";
        }
        if (nicNew) {
            customer.nicImagePath = nic;
            customer.nicImageStatus = "P";
        }
        customer.kycStatus = resubmit ? "RS" : "S";
        return Reply.ok(message("Your identification details were submitted."));
    }

    // ---- new device ----

    private Reply deviceOtp(Backend.Call call) {
        Customer customer = call.customer();
        if (customer.pendingDevice == null) {
            return fail("400", "This device is already verified");
        }
        String to = "EMAIL".equals(call.query("type")) ? customer.email : customer.phone;
        if (isEmpty(to)) {
            return fail("400", "There is no address to send the code to");
        }
        Otp otp = issue("device", customer.username, to);
        return Reply.ok(otpResult(otp, customer.username, true, "A verification code was sent."));
    }

    private Reply deviceOtpResend(Backend.Call call) {
        Customer customer = call.customer();
        Otp otp = codes.get("device:" + customer.username);
        if (otp == null || customer.pendingDevice == null) {
            return fail("400", "No verification is waiting for this device");
        }
        if (otp.resendsLeft-- <= 0) {
            return fail("472", "You asked for too many codes. Please contact iPay.");
        }
        issue("device", customer.username, otp.to);
        Map<String, Object> result = otpResult(otp, customer.username, true, "A new verification code was sent.");
        result.put("remainningAttempts", otp.resendsLeft);
        return Reply.ok(result);
    }

    /** A right code makes the device the customer signed in on a trusted one. */
    private Reply deviceOtpVerify(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        Otp otp = codes.get("device:" + customer.username);
        if (otp == null || customer.pendingDevice == null) {
            return fail("400", "No verification is waiting for this device");
        }
        String id = text(body, "otpVerificationId");
        if (!String.valueOf(otp.id).equals(id) || !check("device", customer.username, otp, text(body, "otp"))) {
            if (otp.attemptsLeft <= 0) {
                codes.remove("device:" + customer.username);
                return fail("471", "Too many wrong codes. Please contact iPay.");
            }
            return Reply.ok(otpResult(otp, customer.username, false, "The verification code is not correct."));
        }
        codes.remove("device:" + customer.username);
        customer.devices.add(customer.pendingDevice);
        customer.pendingDevice = null;
        return Reply.ok(otpResult(otp, customer.username, true, "Your new device was verified."));
    }

    // ---- self-unlock ----

    /** A locked customer proves who they are with the mobile number and the NIC or passport number. */
    private Reply selfUnlock(Backend.Call call) {
        call.requireToken();
        JsonObject body = call.json();
        String username = text(body, "username");
        Customer customer = username == null ? null : state.customers.get(username);
        if (customer == null) {
            return fail("404", "No customer with that user name");
        }
        if (!"P".equals(customer.status)) {
            return fail("400", "This account is not locked");
        }
        if (state.customerByPhone(text(body, "phone")) != customer || !ownsDocument(customer, text(body, "nid"), text(body, "passport"))) {
            return fail("403", "The ID number or mobile number does not match our records");
        }
        Otp otp = issue("unlock", username, customer.phone);
        return Reply.ok(otpResult(otp, username, true, "A verification code was sent to your mobile."));
    }

    private Reply selfUnlockResend(Backend.Call call) {
        String username = text(call.json(), "username");
        Otp otp = username == null ? null : codes.get("unlock:" + username);
        if (otp == null) {
            return fail("400", "No unlock is waiting for this account");
        }
        if (otp.resendsLeft-- <= 0) {
            return fail("479", "You asked for too many codes. Please contact iPay.");
        }
        issue("unlock", username, otp.to);
        Map<String, Object> result = otpResult(otp, username, true, "A new verification code was sent.");
        result.put("remainningAttempts", otp.resendsLeft);
        return Reply.ok(result);
    }

    private Reply selfUnlockVerify(Backend.Call call) {
        JsonObject body = call.json();
        String username = text(body, "username");
        Otp otp = username == null ? null : codes.get("unlock:" + username);
        Customer customer = username == null ? null : state.customers.get(username);
        if (otp == null || customer == null) {
            return fail("400", "No unlock is waiting for this account");
        }
        if (!String.valueOf(otp.id).equals(text(body, "otpVerificationId")) || !check("unlock", username, otp, text(body, "otp"))) {
            if (otp.attemptsLeft <= 0) {
                codes.remove("unlock:" + username);
                return fail("480", "Too many wrong codes. Please contact iPay.");
            }
            return Reply.ok(otpResult(otp, username, false, "The verification code is not correct."));
        }
        codes.remove("unlock:" + username);
        customer.status = "A";
        customer.afterSelfUnlock = true;
        customer.failedLogins = 0;
        return Reply.ok(otpResult(otp, username, true, "Your account was unlocked."));
    }

    private static boolean ownsDocument(Customer customer, String nid, String passport) {
        return (!isEmpty(nid) && nid.trim().equals(customer.nic)) || (!isEmpty(passport) && passport.trim().equals(customer.passport));
    }

    // ---- forgotten password ----

    private static String mask(String value) {
        return value == null ? "" : value.replaceAll("\\w(?=\\w{3})", "x");
    }

    /** Hints for the recovery screen: the masked mobile number and ID document. */
    private Reply contactInfo(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customers.get(call.path("username"));
        if (customer == null) {
            return fail("404", "No customer with that user name");
        }
        boolean hasNic = !isEmpty(customer.nic);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("phone", mask(customer.phone));
        result.put("documentType", hasNic ? "NID" : "PASSPORT");
        result.put("documentNumber", mask(hasNic ? customer.nic : customer.passport));
        return Reply.ok(result);
    }

    /** The mobile number and ID number must be the customer's; then a code is texted (again). */
    private Reply recoveryCode(Backend.Call call, boolean resend) {
        call.requireToken();
        JsonObject body = call.json();
        String username = text(body, "username");
        Customer customer = username == null ? null : state.customers.get(username);
        if (customer == null) {
            return fail("404", "No customer with that user name");
        }
        if (state.customerByPhone(text(body, "phone")) != customer || !ownsDocument(customer, text(body, "nid"), text(body, "passport"))) {
            int failures = recoveryFailures.merge(username, 1, Integer::sum);
            if (failures >= CODE_ATTEMPTS) {
                return fail("225", "Too many wrong details. Please contact iPay.");
            }
            Map<String, String> result = new LinkedHashMap<>();
            result.put("status", "false");
            result.put("message", "The mobile number or ID number does not match our records.");
            return Reply.ok(result);
        }
        recoveryFailures.remove(username);
        Otp otp = codes.get("recovery:" + username);
        if (resend && otp != null && otp.resendsLeft-- <= 0) {
            return fail("223", "You asked for too many codes. Please contact iPay.");
        }
        issue("recovery", username, customer.phone);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("status", "true");
        result.put("message", (resend ? "A new verification code" : "A verification code") + " was sent to your mobile.");
        return Reply.ok(result);
    }

    private Reply recoveryVerify(Backend.Call call) {
        call.requireToken();
        JsonObject body = call.json();
        String username = text(body, "username");
        Otp otp = username == null ? null : codes.get("recovery:" + username);
        if (otp == null) {
            return fail("400", "No verification code is waiting for this account");
        }
        Map<String, String> result = new LinkedHashMap<>();
        if (!check("recovery", username, otp, text(body, "otp"))) {
            if (otp.attemptsLeft <= 0) {
                return fail("224", "Too many wrong codes. Please contact iPay.");
            }
            result.put("status", "false");
            result.put("message", "The verification code is not correct.");
            return Reply.ok(result);
        }
        otp.verified = true;
        result.put("status", "true");
        result.put("message", "The verification code is correct.");
        return Reply.ok(result);
    }

    /** The verified recovery code allows one new password. */
    private Reply resetPassword(Backend.Call call) {
        JsonObject body = call.json();
        String username = text(body, "username");
        Otp otp = username == null ? null : codes.get("recovery:" + username);
        Customer customer = username == null ? null : state.customers.get(username);
        if (otp == null || customer == null || !otp.verified || !otp.code.equals(text(body, "confirmationCode"))) {
            return fail("401", "Your verification has expired. Please start again.");
        }
        String password = text(body, "newPassword");
        if (password == null || password.length() < 6) {
            return fail("400", "The new password is too short");
        }
        codes.remove("recovery:" + username);
        customer.password = password;
        customer.failedLogins = 0;
        return Reply.ok(message("Your password was changed."));
    }

    // ---- security questions ----

    private Reply questions(Backend.Call call) {
        List<Map<String, Object>> sets = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : questionSets.entrySet()) {
            List<Map<String, String>> list = new ArrayList<>();
            for (int i = 0; i < entry.getValue().size(); i++) {
                Map<String, String> question = new LinkedHashMap<>();
                question.put("order", String.valueOf(i));
                question.put("promoteQuestion", "N");
                question.put("question", entry.getValue().get(i));
                question.put("questionSetId", entry.getKey());
                list.add(question);
            }
            Map<String, Object> set = new LinkedHashMap<>();
            set.put("questionSetId", entry.getKey());
            set.put("questionlist", list);
            sets.add(set);
        }
        return Reply.ok(sets);
    }

    /** One question of each set, with an answer, for the signed-in customer. */
    private Reply setChallenges(Backend.Call call) {
        Customer customer = call.customer();
        JsonElement given = call.json().get("challenges");
        JsonArray list = given != null && given.isJsonArray() ? given.getAsJsonArray() : new JsonArray();
        List<String[]> answers = new ArrayList<>();
        for (JsonElement element : list) {
            JsonObject challenge = element.getAsJsonObject();
            String set = text(challenge, "id");
            String question = text(challenge, "question");
            String answer = text(challenge, "answer");
            List<String> questions = set == null ? null : questionSets.get(set);
            if (questions == null || !questions.contains(question) || isEmpty(answer)) {
                return fail("400", "Please choose a question from each list and answer it");
            }
            for (String[] other : answers) {
                if (other[0].equals(set)) {
                    return fail("400", "Please choose a question from each list and answer it");
                }
            }
            answers.add(new String[]{set, question, answer.trim()});
        }
        if (answers.size() != questionSets.size()) {
            return fail("400", "Please choose a question from each list and answer it");
        }
        customer.accountRecoveryEnabled = "Y";
        return Reply.ok(message("Your security questions were saved."));
    }
}
