/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 * The notification inbox (payment requests first, then general notices, paged) and marking a
 * notice read; the settings that change the customer: password and profile.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend.Reply;
import backend.State.Customer;
import backend.State.Notice;

class NotificationRoutes {

    /** Notice types that ask the customer to pay: the inbox lists them first, as payment requests. */
    private static final List<String> PAYMENT_REQUEST_TYPES = Arrays.asList("FUNDS_REQUEST", "BILL_SPLIT");
    /** Payment requests the full inbox shows; "See all" (filter Y) pages through the rest. */
    private static final int REQUEST_PREVIEW = 2;
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final State state;

    NotificationRoutes(Backend backend) {
        this.state = backend.state;
        backend.on("GET", "notifications", this::inbox);
        backend.on("POST", "notifications/{id}/read", this::markRead);
        backend.on("POST", "customers/{customerId}/password", this::changePassword);
        backend.on("POST", "customers/profile/{customerId}", this::updateProfile);
    }

    // ---- Inbox ----

    /**
     * One page of the inbox (PrioritizedNotificationResponse), newest first. Filter "Y": payment
     * requests only; "N": general notices only; none: the newest payment requests and the page of
     * general notices. The counts are the totals of each kind.
     */
    private Reply inbox(Backend.Call call) {
        Customer customer = call.customer();
        int size = number(call.query("size"), 20);
        int page = number(call.query("page"), 0);
        if (size <= 0 || page < 0) {
            return Reply.error("400", "Invalid page");
        }
        String filter = call.query("filter");
        List<Notice> requests = new ArrayList<>();
        List<Notice> general = new ArrayList<>();
        List<Notice> all = new ArrayList<>(customer.notices);
        all.sort(Comparator.comparingLong((Notice notice) -> notice.time).thenComparingInt(notice -> notice.id).reversed());
        for (Notice notice : all) {
            (PAYMENT_REQUEST_TYPES.contains(notice.type) ? requests : general).add(notice);
        }
        List<Map<String, Object>> requestPage;
        List<Map<String, Object>> generalPage;
        if ("Y".equalsIgnoreCase(filter)) {
            requestPage = page(customer, requests, page, size);
            generalPage = new ArrayList<>();
        } else if ("N".equalsIgnoreCase(filter)) {
            requestPage = new ArrayList<>();
            generalPage = page(customer, general, page, size);
        } else {
            requestPage = page(customer, requests, 0, REQUEST_PREVIEW);
            generalPage = page(customer, general, page, size);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("prioritizeNotificationCount", requests.size());
        result.put("prioritizeNotificationData", requestPage);
        result.put("notificationCount", general.size());
        result.put("notification", generalPage);
        return Reply.ok(result);
    }

    private static List<Map<String, Object>> page(Customer customer, List<Notice> notices, int page, int size) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = page * size; i < notices.size() && i < (page + 1) * size; i++) {
            list.add(json(customer, notices.get(i)));
        }
        return list;
    }

    /** A notice as the app reads it (NotificationResponse). */
    private static Map<String, Object> json(Customer customer, Notice notice) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("title", notice.title);
        message.put("body", notice.body);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("notificationType", notice.type);
        data.put("createdDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(notice.time)));
        data.put("data", notice.data);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("notificationId", notice.id);
        json.put("isRead", notice.read ? "Y" : "N");
        json.put("serverDate", notice.time);
        json.put("to", customer.username);
        json.put("ownerId", customer.customerId);
        json.put("ownerType", "CUSTOMER");
        json.put("notification", message);
        json.put("data", data);
        return json;
    }

    private Reply markRead(Backend.Call call) {
        Customer customer = call.customer();
        for (Notice notice : customer.notices) {
            if (String.valueOf(notice.id).equals(call.path("id"))) {
                notice.read = true;
                return Reply.ok(json(customer, notice));
            }
        }
        return Reply.error("404", "No such notification");
    }

    // ---- Password and profile ----

    /** PasswordChangeRequest: the signed-in customer's current password, then the new one. */
    private Reply changePassword(Backend.Call call) {
        Customer customer = call.customer();
        if (!String.valueOf(customer.customerId).equals(call.path("customerId"))) {
            return Reply.error("403", "You can only change your own password");
        }
        JsonObject body = call.json();
        String username = text(body, "username");
        if (username != null && !username.equalsIgnoreCase(customer.username)) {
            return Reply.error("403", "You can only change your own password");
        }
        if (!customer.password.equals(text(body, "oldPassword"))) {
            return Reply.error("401", "Your current password is not correct");
        }
        String password = text(body, "newPassword");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return Reply.error("400", "The new password must have at least " + MIN_PASSWORD_LENGTH + " characters");
        }
        if (password.equals(customer.password)) {
            return Reply.error("400", "The new password must differ from the current one");
        }
        customer.password = password;
        Map<String, String> result = new LinkedHashMap<>();
        result.put("message", "Your password was changed");
        return Reply.ok(result);
    }

    /**
     * ProfileChangeRequest: fills in the details the customer has not given yet (those held stay
     * as they are), the notification choices, the location, and the pictures uploaded to the file
     * store. New identity photos go back to review.
     */
    private Reply updateProfile(Backend.Call call) {
        Customer customer = call.customer();
        if (!String.valueOf(customer.customerId).equals(call.path("customerId"))) {
            return Reply.error("403", "You can only change your own profile");
        }
        JsonObject body = call.json();
        String firstName = text(body, "firstName");
        String lastName = text(body, "lastName");
        if (blank(firstName) || blank(lastName)) {
            return Reply.error("400", "First and last name are required");
        }
        String email = text(body, "email");
        if (!blank(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error("400", "The e-mail address is not valid");
        }
        String nic = text(body, "nic");
        if (!blank(nic) && !nic.matches("\\d{9}")) {
            return Reply.error("400", "The ID number must have 9 digits");
        }
        String passport = text(body, "passport");
        if (blank(nic) && blank(passport) && blank(customer.nic) && blank(customer.passport)) {
            return Reply.error("400", "An ID or passport number is required");
        }
        String profilePic = text(body, "profilePic");
        String kycImage = text(body, "kycImage");
        String nicImage = text(body, "nicImagePath");
        for (String[] picture : new String[][]{{profilePic, "customerprofilepic"}, {kycImage, "customerkyc"}, {nicImage, "customernic"}}) {
            if (!blank(picture[0]) && !picture[0].contains("/files/" + picture[1] + "/")) {
                return Reply.error("400", "The picture was not uploaded");
            }
        }
        customer.firstName = blank(customer.firstName) ? firstName : customer.firstName;
        customer.lastName = blank(customer.lastName) ? lastName : customer.lastName;
        customer.email = blank(customer.email) && !blank(email) ? email : customer.email;
        customer.phone = blank(customer.phone) && !blank(text(body, "phone")) ? text(body, "phone") : customer.phone;
        customer.nic = blank(customer.nic) && !blank(nic) ? nic : customer.nic;
        customer.passport = blank(customer.passport) && !blank(passport) ? passport : customer.passport;
        customer.notifyViaSms = flag(body, "notifyViaSms", customer.notifyViaSms);
        customer.notifyViaEmail = flag(body, "notifyViaEmail", customer.notifyViaEmail);
        if (!blank(text(body, "latitude")) && !blank(text(body, "longitude"))) {
            customer.latitude = text(body, "latitude");
            customer.longitude = text(body, "longitude");
        }
        if (!blank(profilePic)) {
            customer.profilePic = profilePic;
        }
        if (!blank(kycImage)) {
            customer.kycImagePath = kycImage;
            customer.kycImageStatus = "P";
        }
        if (!blank(nicImage)) {
            customer.nicImagePath = nicImage;
            customer.nicImageStatus = "P";
        }
        return Reply.ok(AuthRoutes.customerJson(customer));
    }

    // ---- helpers ----

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject body, String name, boolean otherwise) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? otherwise : value.getAsBoolean();
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
