/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 * Contacts (which phone numbers are customers), payment requests between customers, bill split
 * and gift vouchers.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Notice;

import static backend.FavouriteRoutes.empty;
import static backend.FavouriteRoutes.format;
import static backend.FavouriteRoutes.name;
import static backend.FavouriteRoutes.text;

class ContactRoutes {

    /** A second customer, in the test customer's phone book: the one money is requested from, bills are split and gifts sent with. */
    static final String FRIEND_USER = "bopha";
    static final String FRIEND_PASSWORD = "Bopha@2024";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** How much one may request, per currency: {minimum, maximum}. */
    private static final Map<String, double[]> REQUEST_LIMITS = new LinkedHashMap<>();

    static {
        REQUEST_LIMITS.put("USD", new double[]{1, 1000});
        REQUEST_LIMITS.put("KHR", new double[]{4000, 4000000});
        REQUEST_LIMITS.put("THB", new double[]{30, 30000});
    }

    private final State state;
    private final String baseUrl;
    private final Map<Integer, PaymentRequest> requests = new LinkedHashMap<>();
    /** Bills and their participants share one id sequence, so an id names one or the other. */
    private final Map<Integer, Bill> bills = new LinkedHashMap<>();
    private final Map<Integer, Share> shares = new LinkedHashMap<>();
    private final Map<Integer, Occasion> occasions = new LinkedHashMap<>();
    private final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    private int nextRequestId = 1;
    private int nextBillId = 1;
    private int nextGiftId = 1;

    /** One customer asking another for money. */
    static class PaymentRequest {
        int id;
        Customer requester;
        String requestUpid;
        Customer payer;
        String payerUpid;
        String currency;
        double amount;
        String remark;
        String status = "PENDING";
        long created;
        long expires;
        int noticeId;
    }

    static class Bill {
        int id;
        Customer creator;
        String creatorUpid;
        String name;
        String imagePath;
        String currency;
        double total;
        String status = "OPEN";
        Date created;
        Date updated;
        final List<Share> shares = new ArrayList<>();
    }

    /** One participant's part of a bill. */
    static class Share {
        int id;
        Bill bill;
        Customer customer;
        String upid;
        double amount;
        String status = "PENDING";
        String reference;
        Date created;
        Date updated;
    }

    static class Occasion {
        int id;
        String name;
        String title;
        String colour;
        String message;
        final Map<String, List<String>> amounts = new LinkedHashMap<>();
    }

    static class Gift {
        int id;
        Occasion occasion;
        Customer sender;
        String receiverMobile;
        String receiverUpid;
        String receiverEmail;
        String currency;
        String amount;
        String from;
        String message;
        /** WP waiting for payment, WC paid to the receiver, E expired, RV reversed. */
        String status = "WP";
        Date created;
    }

    ContactRoutes(Backend backend) {
        this.state = backend.state;
        this.baseUrl = backend.getBaseUrl();
        backend.on("POST", "customers/{username}/ipay-contacts", this::contacts);
        backend.on("GET", "payment-requests/limits", this::requestLimits);
        backend.on("POST", "payment-requests", this::requestPayment);
        backend.on("POST", "bill-splits", this::createBill);
        backend.on("GET", "bill-splits", this::receivedBills);
        backend.on("GET", "bill-splits/sent", this::sentBills);
        backend.on("GET", "bill-splits/participants/{id}", this::closeBill);
        backend.on("POST", "bill-splits/participants/{id}", this::rejectShare);
        backend.on("GET", "bill-splits/{id}", this::sentBill);
        backend.on("GET", "bill-splits/{billId}/{id}", this::receivedBill);
        backend.on("GET", "gifts/occasions", this::occasions);
        backend.on("POST", "gifts/vouchers", this::createGift);
        backend.on("GET", "gifts", this::gifts);
        state.settlements.put("FUND_REQUEST_BY_CONTACT", this::requestPaid);
        state.settlements.put("BILL_SPLIT", this::sharePaid);
        state.settlements.put("GIFT", this::giftPaid);
        seed();
    }

    private void seed() {
        Customer friend = state.addCustomer(FRIEND_USER, FRIEND_PASSWORD);
        friend.firstName = "Bopha";
        friend.lastName = "Keo";
        friend.phone = "85511223344";
        friend.nic = "030405061";
        friend.email = "bopha.k@example.com";
        friend.kycStatus = "A";
        state.addAccount(friend, "iPay Wallet", "100200600", 120.00);
        occasion("Birthday", "Happy Birthday!", "#E91E63", "Wishing you a wonderful birthday");
        occasion("Wedding", "Happy Wedding!", "#9C27B0", "Best wishes on your wedding day");
        occasion("New Year", "Happy New Year!", "#FF9800", "Wishing you a happy new year");
    }

    private void occasion(String name, String title, String colour, String message) {
        Occasion occasion = new Occasion();
        occasion.id = occasions.size() + 1;
        occasion.name = name;
        occasion.title = title;
        occasion.colour = colour;
        occasion.message = message;
        occasion.amounts.put("KHR", Arrays.asList("20000", "40000", "100000"));
        occasion.amounts.put("USD", Arrays.asList("5", "10", "20", "50"));
        occasion.amounts.put("THB", Arrays.asList("100", "200", "500"));
        occasions.put(occasion.id, occasion);
    }

    // ---- Contacts ----

    /**
     * Which of the posted phone numbers belong to customers. Each number is answered as it was
     * sent, since the app matches the answers to its contacts by the exact text.
     */
    private Reply contacts(Backend.Call call) {
        Customer customer = call.customer();
        if (!customer.username.equals(call.path("username"))) {
            return Reply.error("403", "Not your contacts");
        }
        JsonElement posted = call.json().get("contacts");
        if (posted == null || !posted.isJsonArray()) {
            return Reply.error("400", "No contacts sent");
        }
        List<Map<String, Object>> all = new ArrayList<>();
        List<Map<String, Object>> existing = new ArrayList<>();
        List<Map<String, Object>> fresh = new ArrayList<>();
        for (JsonElement element : (JsonArray) posted) {
            String number = element.isJsonNull() ? "" : element.getAsString();
            Customer found = state.customerByPhone(number);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("contact", number);
            if (found != null) {
                Account account = state.defaultAccount(found);
                entry.put("name", name(found));
                entry.put("upid", account == null ? null : account.upid);
                entry.put("status", "Y");
                entry.put("swipeAndPay", account != null && account.verified && "A".equals(found.status) ? "Y" : "N");
                entry.put("otherUserName", found.username);
                existing.add(entry);
            } else {
                entry.put("status", "N");
                entry.put("swipeAndPay", "N");
                fresh.add(entry);
            }
            all.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("allMobileNumbers", all);
        result.put("existingMobileNumbers", existing);
        result.put("newMobileNumbers", fresh);
        return Reply.ok(result);
    }

    // ---- Payment requests ----

    private Reply requestLimits(Backend.Call call) {
        call.customer();
        double[] limits = REQUEST_LIMITS.get(call.query("currencyType"));
        if (limits == null) {
            return Reply.error("400", "Unknown currency");
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("minimum", plain(limits[0]));
        result.put("maximum", plain(limits[1]));
        return Reply.ok(result);
    }

    /** Asks the payer for money: the request reaches the payer as a FUNDS_REQUEST notice. */
    private Reply requestPayment(Backend.Call call) {
        Customer requester = call.customer();
        JsonObject body = call.json();
        PaymentRequest request = new PaymentRequest();
        request.requester = requester;
        request.requestUpid = text(body, "requestUpId");
        if (FavouriteRoutes.account(requester, request.requestUpid) == null) {
            return Reply.error("400", "The receiving account is not yours");
        }
        request.payer = state.customers.get(text(body, "payerUserName"));
        request.payerUpid = text(body, "payerUpId");
        if (request.payer == null || FavouriteRoutes.account(request.payer, request.payerUpid) == null) {
            return Reply.error("404", "The payer is not an iPay customer");
        }
        if (request.payer == requester) {
            return Reply.error("400", "You can't request money from yourself");
        }
        request.currency = text(body, "currencyType");
        double[] limits = REQUEST_LIMITS.get(request.currency);
        if (limits == null) {
            return Reply.error("400", "Unknown currency");
        }
        try {
            request.amount = Double.parseDouble(text(body, "requestAmount"));
        } catch (RuntimeException e) {
            return Reply.error("400", "The amount is required");
        }
        if (request.amount < limits[0] || request.amount > limits[1]) {
            return Reply.error("400", "You can request from " + request.currency + " " + plain(limits[0])
                    + " to " + request.currency + " " + plain(limits[1]));
        }
        request.remark = text(body, "remark");
        request.id = nextRequestId++;
        request.created = System.currentTimeMillis();
        request.expires = request.created + 7 * DAY;
        Notice notice = new Notice();
        notice.id = nextNoticeId();
        notice.type = "FUNDS_REQUEST";
        notice.title = "Payment request";
        notice.body = name(requester) + " requests " + request.currency + " " + money(request.amount)
                + (empty(request.remark) ? "" : " for " + request.remark);
        notice.time = request.created;
        request.noticeId = notice.id;
        notice.data = json(request);
        request.payer.notices.add(notice);
        requests.put(request.id, request);
        return Reply.ok(json(request));
    }

    /** A payment request as the app reads it (RequestPayment). */
    private Map<String, Object> json(PaymentRequest request) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", request.id);
        json.put("name", name(request.requester));
        json.put("requestUpId", request.requestUpid);
        json.put("payerUpId", request.payerUpid);
        json.put("payerUserName", request.payer.username);
        json.put("currencyType", request.currency);
        json.put("requestAmount", request.amount);
        json.put("remark", request.remark);
        json.put("status", request.status);
        json.put("createdTime", request.created);
        json.put("expireDate", request.expires);
        json.put("updatedTime", request.created);
        json.put("relationalNotificationId", String.valueOf(request.noticeId));
        return json;
    }

    /** A payment with additionalValue {dataId: request id} pays the request. */
    private String requestPaid(Customer payer, JsonObject payment) {
        JsonObject value = payment.has("additionalValue") && payment.get("additionalValue").isJsonObject()
                ? payment.getAsJsonObject("additionalValue") : new JsonObject();
        PaymentRequest request = requests.get(FavouriteRoutes.number(value, "dataId"));
        if (request == null || request.payer != payer) {
            return "No such payment request";
        }
        if (!"PENDING".equals(request.status) || request.expires < System.currentTimeMillis()) {
            return "This payment request is no longer open";
        }
        request.status = "PAID";
        for (Notice notice : payer.notices) {
            if (notice.id == request.noticeId) {
                notice.data = json(request);
            }
        }
        return null;
    }

    private int nextNoticeId() {
        int max = 0;
        for (Customer customer : state.customers.values()) {
            for (Notice notice : customer.notices) {
                max = Math.max(max, notice.id);
            }
        }
        return max + 1;
    }

    // ---- Bill split ----

    private Reply createBill(Backend.Call call) {
        Customer creator = call.customer();
        JsonObject body = call.json();
        Bill bill = new Bill();
        bill.creator = creator;
        bill.creatorUpid = text(body, "billCreatorUpId");
        if (FavouriteRoutes.account(creator, bill.creatorUpid) == null) {
            return Reply.error("400", "The receiving account is not yours");
        }
        bill.name = text(body, "billName");
        if (empty(bill.name)) {
            return Reply.error("400", "Please enter the bill name");
        }
        bill.currency = text(body, "currencyType");
        bill.imagePath = text(body, "billImagePath");
        try {
            bill.total = Double.parseDouble(text(body, "totalBillAmount"));
        } catch (RuntimeException e) {
            return Reply.error("400", "Please enter the bill amount");
        }
        JsonElement payers = body.get("fenroTecCustomerInfos");
        if (bill.total <= 0 || payers == null || !payers.isJsonArray() || payers.getAsJsonArray().size() == 0) {
            return Reply.error("400", "Please add the people to share the bill with");
        }
        bill.created = new Date();
        bill.updated = bill.created;
        double shared = 0;
        for (JsonElement element : payers.getAsJsonArray()) {
            JsonObject payer = element.getAsJsonObject();
            Share share = new Share();
            share.bill = bill;
            share.upid = text(payer, "upId");
            Account account = state.accountByUpid(share.upid);
            share.customer = account == null ? null : state.ownerOf(account);
            if (share.customer == null) {
                return Reply.error("404", "A participant is not an iPay customer");
            }
            if (share.customer == creator) {
                return Reply.error("400", "You are already on the bill");
            }
            try {
                share.amount = Double.parseDouble(text(payer, "contributeAmount"));
            } catch (RuntimeException e) {
                share.amount = 0;
            }
            if (share.amount <= 0) {
                return Reply.error("400", "Each share must be more than zero");
            }
            share.created = bill.created;
            shared += share.amount;
            bill.shares.add(share);
        }
        if (shared > bill.total + 0.005) {
            return Reply.error("400", "The shares are more than the bill");
        }
        bill.id = nextBillId++;
        for (Share share : bill.shares) {
            share.id = nextBillId++;
            share.reference = "BS" + (100000 + share.id);
            shares.put(share.id, share);
            Notice notice = new Notice();
            notice.id = nextNoticeId();
            notice.type = "BILL_SPLIT";
            notice.title = "Bill split";
            notice.body = name(creator) + " shared the bill " + bill.name + " with you: " + bill.currency + " "
                    + money(share.amount);
            notice.time = System.currentTimeMillis();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fenroTecId", bill.id);
            data.put("id", share.id);
            notice.data = data;
            share.customer.notices.add(notice);
        }
        bills.put(bill.id, bill);
        return Reply.ok(result("Your bill is shared", String.valueOf(bill.id)));
    }

    /** The bill shares sent to the caller (ReceivedBill). */
    private Reply receivedBills(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Share share : shares.values()) {
            if (share.customer == customer) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", String.valueOf(share.id));
                json.put("fenroTecId", String.valueOf(share.bill.id));
                json.put("billName", share.bill.name);
                json.put("billCreatorName", name(share.bill.creator));
                json.put("fenroTecCustomerReference", share.reference);
                json.put("contributionAmount", money(share.amount));
                json.put("currencyType", share.bill.currency);
                json.put("createdDate", format(share.created));
                json.put("status", "CLOSED".equals(share.bill.status) && "PENDING".equals(share.status)
                        ? "CLOSED" : share.status);
                list.add(0, json);
            }
        }
        return Reply.ok(list);
    }

    /** The caller's own bills (SentBill). */
    private Reply sentBills(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bill bill : bills.values()) {
            if (bill.creator == customer) {
                Map<String, Object> json = owner(bill);
                List<String> names = new ArrayList<>();
                for (Share share : bill.shares) {
                    names.add(share.customer.firstName);
                }
                json.put("id", String.valueOf(bill.id));
                json.put("names", names);
                list.add(0, json);
            }
        }
        return Reply.ok(list);
    }

    private Reply sentBill(Backend.Call call) {
        Customer customer = call.customer();
        Bill bill = bills.get(id(call.path("id")));
        if (bill == null || bill.creator != customer) {
            return Reply.error("404", "No such bill");
        }
        return Reply.ok(detail(bill, null));
    }

    private Reply receivedBill(Backend.Call call) {
        Customer customer = call.customer();
        Share share = shares.get(id(call.path("id")));
        if (share == null || share.customer != customer || share.bill.id != id(call.path("billId"))) {
            return Reply.error("404", "No such bill");
        }
        return Reply.ok(detail(share.bill, share));
    }

    /** The creator closes the bill: shares not paid by then are no longer asked for. */
    private Reply closeBill(Backend.Call call) {
        Customer customer = call.customer();
        Bill bill = bills.get(id(call.path("id")));
        if (bill == null || bill.creator != customer) {
            return Reply.error("404", "No such bill");
        }
        if ("CLOSED".equals(bill.status)) {
            return Reply.error("400", "This bill is already closed");
        }
        bill.status = "CLOSED";
        bill.updated = new Date();
        return Reply.ok(result("Your bill " + bill.name + " is closed", String.valueOf(bill.id)));
    }

    private Reply rejectShare(Backend.Call call) {
        Customer customer = call.customer();
        Share share = shares.get(id(call.path("id")));
        if (share == null || share.customer != customer) {
            return Reply.error("404", "No such bill");
        }
        if (!"PENDING".equals(share.status) || "CLOSED".equals(share.bill.status)) {
            return Reply.error("400", "This bill can no longer be rejected");
        }
        share.status = "REJECTED";
        share.updated = new Date();
        return Reply.ok(result("You rejected the bill " + share.bill.name, share.reference));
    }

    /** Paying a share (additionalValue {transactionRefNo}) accepts it. */
    private String sharePaid(Customer payer, JsonObject payment) {
        JsonObject value = payment.has("additionalValue") && payment.get("additionalValue").isJsonObject()
                ? payment.getAsJsonObject("additionalValue") : new JsonObject();
        String reference = text(value, "transactionRefNo");
        for (Share share : shares.values()) {
            if (share.reference.equals(reference) && share.customer == payer) {
                if (!"PENDING".equals(share.status) || "CLOSED".equals(share.bill.status)) {
                    return "This bill can no longer be paid";
                }
                share.status = "ACCEPTED";
                share.updated = new Date();
                return null;
            }
        }
        return "No such bill";
    }

    /** BillDetail: the bill (creator), every share (participant) and, for a participant, their own share. */
    private Map<String, Object> detail(Bill bill, Share own) {
        Map<String, Object> creator = owner(bill);
        creator.put("id", bill.id);
        creator.put("billCreatorId", bill.creator.customerId);
        creator.put("upId", bill.creatorUpid);
        creator.put("updatedDate", format(bill.updated));
        List<Map<String, Object>> participants = new ArrayList<>();
        for (Share share : bill.shares) {
            Map<String, Object> json = share(share);
            json.put("participantName", name(share.customer));
            json.put("phone", share.customer.phone);
            json.put("billName", bill.name);
            json.put("billCreatorName", name(bill.creator));
            json.put("billImagePath", bill.imagePath);
            json.put("fenroTecId", bill.id);
            participants.add(json);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("creator", creator);
        detail.put("participant", participants);
        detail.put("receivedOwner", own == null ? null : share(own));
        return detail;
    }

    private Map<String, Object> owner(Bill bill) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("billCreatorName", name(bill.creator));
        json.put("billName", bill.name);
        json.put("billImagePath", bill.imagePath == null ? "" : bill.imagePath);
        json.put("createdDate", format(bill.created));
        json.put("currencyType", bill.currency);
        json.put("status", bill.status);
        json.put("totalBillAmout", money(bill.total));
        return json;
    }

    private static Map<String, Object> share(Share share) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", share.id);
        json.put("participantId", share.customer.customerId);
        json.put("fenroTecCustomerReference", share.reference);
        json.put("contributionAmount", money(share.amount));
        json.put("currencyType", share.bill.currency);
        json.put("createdDate", format(share.created));
        json.put("updatedDate", share.updated == null ? null : format(share.updated));
        json.put("status", share.status);
        return json;
    }

    // ---- Gift vouchers ----

    private Reply occasions(Backend.Call call) {
        call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Occasion occasion : occasions.values()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", occasion.id);
            json.put("name", occasion.name);
            json.put("titleMessage", occasion.title);
            json.put("colourCode", occasion.colour);
            json.put("defaultMessage", occasion.message);
            json.put("thumbnail", image(occasion, "thumbnail"));
            json.put("voucherTemplate", image(occasion, "voucher"));
            Map<String, Object> amounts = new LinkedHashMap<>();
            amounts.put("khr", occasion.amounts.get("KHR"));
            amounts.put("usd", occasion.amounts.get("USD"));
            amounts.put("tbh", occasion.amounts.get("THB"));
            json.put("giftAmounts", amounts);
            list.add(json);
        }
        return Reply.ok(list);
    }

    /** A voucher waiting for its payment (status WP); paying it (GIFT) gives it to the receiver. */
    private Reply createGift(Backend.Call call) {
        Customer sender = call.customer();
        JsonObject body = call.json();
        Gift gift = new Gift();
        gift.sender = sender;
        gift.occasion = occasions.get(FavouriteRoutes.number(body, "occationId"));
        if (gift.occasion == null) {
            return Reply.error("400", "Please choose an occasion");
        }
        gift.currency = text(body, "currency");
        gift.amount = text(body, "amount");
        List<String> amounts = gift.currency == null ? null : gift.occasion.amounts.get(gift.currency);
        if (amounts == null) {
            return Reply.error("400", "Please select a currency");
        }
        if (gift.amount == null || !amounts.contains(gift.amount.replaceAll("\\.0+$", ""))) {
            return Reply.error("400", "Please choose one of the gift amounts");
        }
        gift.receiverMobile = text(body, "payeeMobileNo");
        if (gift.receiverMobile == null || !gift.receiverMobile.replaceAll("[^0-9]", "").matches("\\d{9,12}")) {
            return Reply.error("400", "Please enter a valid mobile number");
        }
        Customer receiver = state.customerByPhone(gift.receiverMobile);
        if (receiver == sender) {
            return Reply.error("400", "You can't send a gift to yourself");
        }
        if ("IPAY".equals(text(body, "payeeType"))) {
            gift.receiverUpid = text(body, "payeeUpid");
            if (receiver == null || FavouriteRoutes.account(receiver, gift.receiverUpid) == null) {
                return Reply.error("404", "The receiver is not an iPay customer");
            }
        }
        gift.receiverEmail = text(body, "payeeEmail");
        gift.from = text(body, "giftFrom");
        gift.message = empty(text(body, "message")) ? gift.occasion.message : text(body, "message");
        gift.created = new Date();
        gift.id = nextGiftId++;
        gifts.put(gift.id, gift);
        return Reply.ok(json(gift));
    }

    /** The caller's sent vouchers, or the paid ones received; newest first, a page of limit at offset (a page number). */
    private Reply gifts(Backend.Call call) {
        Customer customer = call.customer();
        boolean sent = "SENT".equals(call.query("type"));
        if (!sent && !"RCVD".equals(call.query("type"))) {
            return Reply.error("400", "Unknown gift list");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Gift gift : gifts.values()) {
            boolean mine = sent ? gift.sender == customer
                    : !"WP".equals(gift.status) && state.customerByPhone(gift.receiverMobile) == customer;
            if (mine) {
                list.add(0, json(gift));
            }
        }
        int limit = id(call.query("limit"));
        int from = Math.max(0, id(call.query("offset"))) * Math.max(limit, 0);
        if (limit > 0) {
            list = list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size()));
        }
        return Reply.ok(list);
    }

    /** Paying a voucher (giftId) hands it to the receiver. */
    private String giftPaid(Customer payer, JsonObject payment) {
        Gift gift = gifts.get(FavouriteRoutes.number(payment, "giftId"));
        if (gift == null || gift.sender != payer) {
            return "No such gift voucher";
        }
        if (!"WP".equals(gift.status)) {
            return "This gift voucher is already paid";
        }
        gift.status = "WC";
        return null;
    }

    /** A voucher as the app reads it (GiftVoucherResponse). */
    private Map<String, Object> json(Gift gift) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", gift.id);
        json.put("giftRef", "GV" + (100000 + gift.id));
        json.put("title", gift.occasion.title);
        json.put("colourCode", gift.occasion.colour);
        json.put("voucherTemplate", image(gift.occasion, "voucher"));
        json.put("message", gift.message);
        json.put("giftFrom", gift.from);
        json.put("amount", gift.amount);
        json.put("currency", gift.currency);
        json.put("senderMobile", gift.sender.phone);
        json.put("receiverMobile", gift.receiverMobile);
        json.put("receiverEmail", gift.receiverEmail);
        json.put("status", gift.status);
        json.put("createdDate", format(gift.created));
        return json;
    }

    private String image(Occasion occasion, String kind) {
        return baseUrl + "static/gifts/" + occasion.name.toLowerCase(Locale.ROOT).replace(' ', '-') + "-" + kind + ".png";
    }

    // ---- helpers ----

    private static Map<String, Object> result(String message, String id) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", Backend.SUCCESS);
        result.put("message", message);
        result.put("transactionId", id);
        return result;
    }

    private static int id(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static String plain(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }
}
