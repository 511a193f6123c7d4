/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 * The home screen (iPay accounts, unread count, the dynamic shortcut icon), the transaction
 * history with its filters, receipts (PDF) and ratings, spending insights and the deals (ads).
 * Everything is computed from the customers' accounts and transactions in State; the test
 * customer gets a few past transactions here when State seeds none.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Transaction;

class HomeRoutes {

    /** Dates as the app sends and reads them (history, ads). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final State state;
    /** Deals by id; only those not yet expired are listed. */
    private final Map<Integer, Ad> ads = new LinkedHashMap<>();
    /** Merchant ratings by transaction id. */
    private final Map<String, Rating> ratings = new LinkedHashMap<>();
    private int nextRatingId = 1;

    /** One deal a merchant advertises. */
    static class Ad {
        int id;
        String title;
        /** "P": a product with a quantity on offer; "D": a discount. */
        String type;
        String text;
        String description;
        int merchantId;
        String merchantName;
        String location;
        String currency = "USD";
        double price;
        int quantity;
        long created;
        long expiry;
        final List<String> images = new ArrayList<>();
    }

    static class Rating {
        int id;
        int value;
    }

    HomeRoutes(Backend backend) {
        this.state = backend.state;
        seedTransactions(state.customers.get(State.TEST_USER));
        seedAds();

        backend.on("GET", "customers/{customerId}/ipay-accounts", this::ipayAccounts);
        backend.on("GET", "notifications/count", this::notificationCount);
        backend.on("GET", "app/dynamic-icons", this::dynamicIcon);
        backend.on("GET", "customers/{customerId}/transactions", this::history);
        backend.on("GET", "favourites", this::favourites);
        backend.on("GET", "transactions/{id}/bank-account", this::transactionAccount);
        backend.on("GET", "transactions/{id}/rating", this::rating);
        backend.on("POST", "transactions/rating", this::rate);
        backend.on("GET", "transactions/{id}/pdf", this::receipt);
        backend.on("GET", "banks/{id}", this::bank);
        backend.on("GET", "insights/{accountId}/{currency}", this::insight);
        backend.on("GET", "ads", this::adList);
        backend.on("GET", "ads/{id}", this::ad);
    }

    // ---- seed ----

    /** A few payments of last month and this month, oldest first, when the customer has none. */
    private void seedTransactions(Customer customer) {
        if (customer == null || !customer.transactions.isEmpty() || customer.accounts.isEmpty()) {
            return;
        }
        Account wallet = customer.accounts.get(0);
        Calendar month = monthStart(System.currentTimeMillis());
        long thisMonth = month.getTimeInMillis();
        month.add(Calendar.MONTH, -1);
        long lastMonth = month.getTimeInMillis();
        long sinceMonthStart = System.currentTimeMillis() - thisMonth;

        seed(customer, wallet, lastMonth + 4 * DAY + 10 * 3600000L, "CUSTOMER_MERCHANT", "Brown Coffee", "MUP200001",
                "Brown Coffee", 101, -4.50, "Coffee with the team");
        seed(customer, wallet, lastMonth + 11 * DAY + 9 * 3600000L, "UTILITY_PAYMENT", "Phnom Penh Water Supply",
                "10020030", "Phnom Penh Water Supply", 301, -25.00, "Water bill");
        seed(customer, wallet, lastMonth + 19 * DAY + 15 * 3600000L, "INT_EXT_FUND_TRANSFER", "Sok Chan",
                "012345678901", "ACLEDA Bank", 2, -100.00, "Rent share");
        seed(customer, wallet, thisMonth + sinceMonthStart / 4, "CUSTOMER_MERCHANT", "Lucky Supermarket", "MUP200002",
                "Lucky Supermarket", 102, -32.75, "Groceries");
        seed(customer, wallet, thisMonth + sinceMonthStart / 2, "UTILITY_PAYMENT", "Electricite du Cambodge",
                "EDC123456", "Electricite du Cambodge", 302, -42.00, "Electricity");
        seed(customer, wallet, thisMonth + sinceMonthStart * 3 / 4, "CUSTOMER_CUSTOMER", "Vanna Lim", "85598765432",
                "iPay Wallet", 0, 50.00, "Dinner");
    }

    private void seed(Customer customer, Account account, long time, String type, String payee, String otherAccount,
                      String otherBank, int reference, double amount, String remark) {
        Transaction transaction = state.record(customer, account, type, remark, payee, account.currency, amount, 0);
        transaction.time = time;
        transaction.otherAccount = otherAccount;
        transaction.otherBank = otherBank;
        transaction.reference = reference;
    }

    private void seedAds() {
        long now = System.currentTimeMillis();
        Ad coffee = ad(1, "Two for one at Brown Coffee", "D", "Buy one drink, get the second free.",
                "Every afternoon from 2 pm to 5 pm when you pay with iPay.", 101, "Brown Coffee",
                "17 Sisowath Quay, Daun Penh", 0, 0, now - 3 * DAY, now + 30 * DAY);
        coffee.images.add("ads/1/1.jpg");
        coffee.images.add("ads/1/2.jpg");
        Ad cooker = ad(2, "Rice cooker at Lucky Supermarket", "P", "1.8 l rice cooker, this week only.",
                "While stocks last; one per customer.", 102, "Lucky Supermarket",
                "160 Sihanouk Blvd, Chamkarmon", 39.90, 20, now - DAY, now + 7 * DAY);
        cooker.images.add("ads/2/1.jpg");
        ad(3, "New year book fair", "D", "20% off every book.", "The fair has ended.", 105, "Angkor Books",
                "", 0, 0, now - 40 * DAY, now - DAY);
    }

    private Ad ad(int id, String title, String type, String text, String description, int merchantId,
                  String merchantName, String location, double price, int quantity, long created, long expiry) {
        Ad ad = new Ad();
        ad.id = id;
        ad.title = title;
        ad.type = type;
        ad.text = text;
        ad.description = description;
        ad.merchantId = merchantId;
        ad.merchantName = merchantName;
        ad.location = location;
        ad.price = price;
        ad.quantity = quantity;
        ad.created = created;
        ad.expiry = expiry;
        ads.put(id, ad);
        return ad;
    }

    // ---- home ----

    /** The signed-in customer, or null when the path names another one. */
    private Customer owner(Backend.Call call) {
        Customer customer = call.customer();
        return String.valueOf(customer.customerId).equals(call.path("customerId")) ? customer : null;
    }

    /** The customer's accounts as IPayAccount; the default one (the one that pays) is primary. */
    private Reply ipayAccounts(Backend.Call call) {
        Customer customer = owner(call);
        if (customer == null) {
            return Reply.error("403", "These accounts belong to another customer.");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Account account : customer.accounts) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("ipayAccountId", accountId(account));
            json.put("ipayAccountName", account.nickName != null ? account.nickName : account.bankName);
            json.put("ipayAccountType", customer.accounts.indexOf(account) == 0 ? "WALLET" : "BANK");
            json.put("primaryAccount", account.isDefault);
            list.add(json);
        }
        return Reply.ok(list);
    }

    /** The number in an account's upid ("UP100001" is 100001), its id in the insight URL. */
    private static int accountId(Account account) {
        return Integer.parseInt(account.upid.replaceAll("\\D", ""));
    }

    private Reply notificationCount(Backend.Call call) {
        Customer customer = call.customer();
        int unread = 0;
        for (State.Notice notice : customer.notices) {
            if (!notice.read) {
                unread++;
            }
        }
        Map<String, String> count = new LinkedHashMap<>();
        count.put("newNotificationCount", String.valueOf(unread));
        return Reply.ok(count);
    }

    /**
     * The home screen's extra shortcut: the merchant or biller the customer has paid most often
     * (the latest one on a tie); the features icon for a customer who has paid none, or before
     * sign-in.
     */
    private Reply dynamicIcon(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customerByToken(call.bearer());
        Map<String, Integer> counts = new LinkedHashMap<>();
        Transaction favourite = null;
        int best = 0;
        if (customer != null) {
            for (Transaction transaction : customer.transactions) {
                boolean merchant = "CUSTOMER_MERCHANT".equals(transaction.type) && transaction.reference > 0;
                if (transaction.amount < 0 && (merchant || "UTILITY_PAYMENT".equals(transaction.type))) {
                    int count = counts.merge(transaction.type + "/" + transaction.payee, 1, Integer::sum);
                    if (count >= best) {
                        best = count;
                        favourite = transaction;
                    }
                }
            }
        }
        Map<String, Object> icon = new LinkedHashMap<>();
        Map<String, Object> biller = favourite == null ? null : biller(favourite);
        if (favourite != null && "CUSTOMER_MERCHANT".equals(favourite.type)) {
            Map<String, Object> merchant = new LinkedHashMap<>();
            merchant.put("id", favourite.reference);
            merchant.put("name", favourite.payee);
            merchant.put("logoImagePath", "merchants/" + favourite.reference + "/logo.png");
            icon.put("iconType", "MERCHANT");
            icon.put("merchantResponse", merchant);
        } else if (biller != null) {
            icon.put("iconType", "UTILITY_MERCHANT");
            icon.put("utilityMerchantResponse", biller);
        } else {
            icon.put("iconType", "FEATURES");
        }
        return Reply.ok(icon);
    }

    /** The biller a utility payment went to, as the utility list describes it, or null. */
    private Map<String, Object> biller(Transaction transaction) {
        if (!"UTILITY_PAYMENT".equals(transaction.type)) {
            return null;
        }
        for (Map<String, Object> biller : billers()) {
            if (paidTo(transaction, biller)) {
                return biller;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> billers() {
        List<Map<String, Object>> billers = new ArrayList<>();
        for (Map<String, Object> category : state.utilityCategories) {
            Object list = category.get("merchantList");
            if (list instanceof List) {
                billers.addAll((List<Map<String, Object>>) list);
            }
        }
        return billers;
    }

    private static boolean paidTo(Transaction transaction, Map<String, Object> biller) {
        Object id = biller.get("utilityMerchantId");
        return (id != null && (String.valueOf(id).equals(String.valueOf(transaction.reference))
                || ("UUP" + id).equals(transaction.payee)))
                || String.valueOf(biller.get("utilityMerchantName")).equalsIgnoreCase(transaction.payee)
                || String.valueOf(biller.get("utilityCode")).equalsIgnoreCase(transaction.payee);
    }

    // ---- history ----

    /**
     * HistoryItem rows of the customer between fromDate and toDate, newest first for order DESC,
     * of one kind (all, rcvd, paid, err) and at most one filter (favourite nickname, utility
     * merchant code or account number), page "offset" of "limit" rows.
     */
    private Reply history(Backend.Call call) throws ParseException {
        Customer customer = owner(call);
        if (customer == null) {
            return Reply.error("403", "This history belongs to another customer.");
        }
        long from = call.query("fromDate") == null ? Long.MIN_VALUE : parse(call.query("fromDate"));
        long to = call.query("toDate") == null ? Long.MAX_VALUE : parse(call.query("toDate")) + 59999;
        String kind = call.query("type") == null ? "all" : call.query("type");
        int limit = call.query("limit") == null ? 20 : Integer.parseInt(call.query("limit"));
        int page = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));

        String favourite = null;
        if (call.query("favouriteNickname") != null) {
            favourite = state.favouritesOf.apply(customer).get(call.query("favouriteNickname"));
            if (favourite == null) {
                return Reply.error("404", "You have no favourite named " + call.query("favouriteNickname") + ".");
            }
        }
        Map<String, Object> biller = null;
        if (call.query("utilityMerchantCode") != null) {
            for (Map<String, Object> each : billers()) {
                if (call.query("utilityMerchantCode").equalsIgnoreCase(String.valueOf(each.get("utilityCode")))) {
                    biller = each;
                }
            }
            if (biller == null) {
                return Reply.error("404", "No service provider has the code " + call.query("utilityMerchantCode") + ".");
            }
        }
        String accountNo = call.query("accountNo");

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Transaction transaction : customer.transactions) {
            if (transaction.time < from || transaction.time > to) {
                continue;
            }
            boolean paid = transaction.amount < 0;
            if (("paid".equals(kind) && !paid) || ("rcvd".equals(kind) && paid) || "err".equals(kind)) {
                continue;
            }
            if (favourite != null && !favourite.equals(transaction.otherAccount) && !favourite.equals(transaction.payee)
                    && !favourite.equals(String.valueOf(transaction.reference))) {
                continue;
            }
            if (biller != null && !("UTILITY_PAYMENT".equals(transaction.type) && paidTo(transaction, biller))) {
                continue;
            }
            if (accountNo != null && !digits(accountNo).equals(digits(transaction.otherAccount))) {
                continue;
            }
            rows.add(historyItem(transaction));
        }
        if (!"ASC".equalsIgnoreCase(call.query("order"))) {
            Collections.reverse(rows);
        }
        int start = Math.min(rows.size(), Math.max(0, page) * limit);
        return Reply.ok(rows.subList(start, Math.min(rows.size(), start + limit)));
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[\\s-]", "");
    }

    private static long parse(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(date).getTime();
    }

    private static String format(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(time));
    }

    private Map<String, Object> historyItem(Transaction transaction) {
        Account own = state.accountByUpid(transaction.upid);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("transactionId", Integer.parseInt(transaction.id));
        item.put("amount", money(Math.abs(transaction.amount)));
        item.put("status", "A");
        item.put("createdDate", format(transaction.time));
        item.put("modifiedDate", format(transaction.time));
        item.put("transactionType", transaction.amount < 0 ? "PAID" : "RECEIVED");
        item.put("transactionMethod", transaction.type);
        item.put("ownerAcc", own != null ? own.accountNumber : null);
        item.put("ownerBank", own != null ? own.bankName : null);
        item.put("otherAcc", transaction.otherAccount);
        item.put("otherBank", transaction.otherBank);
        item.put("otherUsername", transaction.payee);
        item.put("payer", transaction.amount < 0 ? transaction.upid : transaction.otherAccount);
        item.put("payee", transaction.amount < 0 ? transaction.otherAccount : transaction.upid);
        item.put("remark", transaction.description);
        item.put("txnCurrencyType", transaction.currency);
        item.put("refeId", transaction.reference);
        return item;
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** The customer's favourites (CustomerFavourite) for the history filter. */
    private Reply favourites(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, String>> list = new ArrayList<>();
        for (String nickname : state.favouritesOf.apply(customer).keySet()) {
            Map<String, String> favourite = new LinkedHashMap<>();
            favourite.put("nickName", nickname);
            list.add(favourite);
        }
        return Reply.ok(list);
    }

    /** One of the signed-in customer's transactions by id, or null. */
    private static Transaction transaction(Customer customer, String id) {
        for (Transaction transaction : customer.transactions) {
            if (transaction.id.equals(id)) {
                return transaction;
            }
        }
        return null;
    }

    /** TransactionBankAccountNumber: the account a transfer went to or came from. */
    private Reply transactionAccount(Backend.Call call) {
        Transaction transaction = transaction(call.customer(), call.path("id"));
        if (transaction == null || transaction.otherAccount == null) {
            return Reply.error("404", "No account is recorded for this transaction.");
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("bankAccount", transaction.otherAccount);
        return Reply.ok(account);
    }

    private Reply rating(Backend.Call call) {
        Transaction transaction = transaction(call.customer(), call.path("id"));
        if (transaction == null) {
            return Reply.error("404", "No such transaction.");
        }
        return Reply.ok(ratingJson(transaction.id, ratings.get(transaction.id)));
    }

    private static Map<String, Object> ratingJson(String transactionId, Rating rating) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("transactionId", Integer.parseInt(transactionId));
        json.put("isRated", rating != null ? "Y" : "N");
        json.put("ratingId", rating != null ? rating.id : 0);
        json.put("ratingValue", rating != null ? rating.value : 0);
        json.put("ratingStatus", rating != null ? "A" : null);
        return json;
    }

    /** TransactionRatingRequest: 1 to 5 stars for a merchant the customer paid. */
    private Reply rate(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        String id = body.has("transactionId") ? body.get("transactionId").getAsString() : null;
        Transaction transaction = id == null ? null : transaction(customer, id);
        if (transaction == null || transaction.amount >= 0 || !"CUSTOMER_MERCHANT".equals(transaction.type)) {
            return Reply.error("404", "Only your merchant payments can be rated.");
        }
        int merchantId = body.has("merchantId") ? body.get("merchantId").getAsInt() : 0;
        if (transaction.reference != 0 && merchantId != transaction.reference) {
            return Reply.error("400", "This payment was not made to that merchant.");
        }
        int value = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (value < 1 || value > 5) {
            return Reply.error("400", "A rating is from 1 to 5 stars.");
        }
        Rating rating = ratings.get(transaction.id);
        if (rating == null) {
            rating = new Rating();
            rating.id = nextRatingId++;
            ratings.put(transaction.id, rating);
        }
        rating.value = value;
        return Reply.ok(ratingJson(transaction.id, rating));
    }

    /** The receipt of one of the customer's transactions, as a one-page PDF. */
    private Reply receipt(Backend.Call call) {
        Customer customer = call.customer();
        Transaction transaction = transaction(customer, call.path("id"));
        if (transaction == null) {
            return Reply.status(404, "no such transaction");
        }
        Account own = state.accountByUpid(transaction.upid);
        boolean paid = transaction.amount < 0;
        List<String> lines = new ArrayList<>();
        lines.add("iPay transaction receipt");
        lines.add("");
        lines.add("Transaction ID: " + transaction.id);
        lines.add("Date: " + new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date(transaction.time)));
        lines.add("Type: " + (paid ? "Paid" : "Received") + " (" + transaction.type + ")");
        String account = own != null ? own.bankName + " " + own.accountNumber : transaction.upid;
        String other = transaction.payee + (transaction.otherAccount != null ? " " + transaction.otherAccount : "");
        lines.add("From: " + (paid ? account : other));
        lines.add("To: " + (paid ? other : account));
        lines.add("Amount: " + transaction.currency + " " + money(Math.abs(transaction.amount)));
        lines.add("Fee: " + transaction.currency + " " + money(transaction.fee));
        if (transaction.description != null) {
            lines.add("Remark: " + transaction.description);
        }
        lines.add("Status: Successful");
        lines.add("Customer: " + customer.firstName + " " + customer.lastName);
        return new Reply(200, pdf(lines), "application/pdf");
    }

    /** A plain one-page PDF (A4, Helvetica) showing the lines; ASCII only, so it travels as text. */
    static String pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 14 TL 56 780 Td\n");
        for (String line : lines) {
            String safe = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.US_ASCII).length + " >>\nstream\n" + text + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    /** A bank of the bank list (Bank), for paying a transfer again. */
    private Reply bank(Backend.Call call) {
        call.requireToken();
        Map<String, String> bank = null;
        try {
            bank = state.banks.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            // not a bank id
        }
        return bank == null ? Reply.error("404", "Unknown bank.") : Reply.ok(bank);
    }

    // ---- insights ----

    /**
     * InsightResponse of the account's owner in one currency: this month's and last month's
     * spending by merchant and by biller (the same categories, in the same order, in both lists)
     * and the running total of each day (this month up to today, last month in full).
     */
    private Reply insight(Backend.Call call) {
        Customer customer = call.customer();
        Account account = null;
        for (Account each : customer.accounts) {
            if (String.valueOf(accountId(each)).equals(call.path("accountId"))) {
                account = each;
            }
        }
        if (account == null) {
            return Reply.error("403", "This account is not yours.");
        }
        String currency = call.path("currency");
        long now = System.currentTimeMillis();
        Calendar month = monthStart(now);
        long thisMonth = month.getTimeInMillis();
        month.add(Calendar.MONTH, -1);
        long lastMonth = month.getTimeInMillis();
        int lastMonthDays = month.getActualMaximum(Calendar.DAY_OF_MONTH);

        Map<String, double[]> merchants = new LinkedHashMap<>();
        Map<String, double[]> utilities = new LinkedHashMap<>();
        double[] thisDaily = new double[31];
        double[] lastDaily = new double[31];
        for (Transaction transaction : customer.transactions) {
            if (transaction.amount >= 0 || !currency.equals(transaction.currency)
                    || transaction.time < lastMonth || transaction.time > now) {
                continue;
            }
            boolean current = transaction.time >= thisMonth;
            double spent = -transaction.amount;
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(transaction.time);
            (current ? thisDaily : lastDaily)[day.get(Calendar.DAY_OF_MONTH) - 1] += spent;
            Map<String, double[]> categories = "UTILITY_PAYMENT".equals(transaction.type) ? utilities
                    : transaction.type.contains("FUND_TRANSFER") || "SEND_ANYONE".equals(transaction.type) ? null : merchants;
            if (categories != null) {
                categories.computeIfAbsent(transaction.payee, key -> new double[2])[current ? 0 : 1] += spent;
            }
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);

        Map<String, Object> daily = new LinkedHashMap<>();
        daily.put("thisMonthDailySpending", runningTotals(thisMonth, thisDaily, today.get(Calendar.DAY_OF_MONTH)));
        daily.put("previousMonthDailySpending", runningTotals(lastMonth, lastDaily, lastMonthDays));
        Map<String, Object> insight = new LinkedHashMap<>();
        insight.put("merchantSpendingResponse", categoryPayments(merchants));
        insight.put("utilityBillPaymentResponse", categoryPayments(utilities));
        insight.put("dailySpendingsResponse", daily);
        return Reply.ok(insight);
    }

    private static Calendar monthStart(long time) {
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(time);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        return month;
    }

    private static List<Map<String, String>> runningTotals(long monthStart, double[] daily, int days) {
        List<Map<String, String>> list = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(monthStart);
        double total = 0;
        for (int i = 0; i < days; i++) {
            total += daily[i];
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime()));
            entry.put("sum", money(total));
            list.add(entry);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    private static Map<String, Object> categoryPayments(Map<String, double[]> sums) {
        List<Map<String, String>> thisMonth = new ArrayList<>();
        List<Map<String, String>> lastMonth = new ArrayList<>();
        for (Map.Entry<String, double[]> category : sums.entrySet()) {
            thisMonth.add(categorySum(category.getKey(), category.getValue()[0]));
            lastMonth.add(categorySum(category.getKey(), category.getValue()[1]));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("thisMonthResponse", thisMonth);
        json.put("previousMonthResponse", lastMonth);
        return json;
    }

    private static Map<String, String> categorySum(String category, double sum) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("category", category);
        json.put("sum", money(sum));
        return json;
    }

    // ---- deals ----

    /** The deals still running (AdResponse), oldest first. */
    private Reply adList(Backend.Call call) {
        call.requireToken();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Ad ad : ads.values()) {
            if (ad.expiry > System.currentTimeMillis()) {
                list.add(adJson(ad));
            }
        }
        return Reply.ok(list);
    }

    private Reply ad(Backend.Call call) {
        call.requireToken();
        Ad ad = null;
        try {
            ad = ads.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            // not an ad number
        }
        if (ad == null) {
            return Reply.error("404", "This deal was not found.");
        }
        if (ad.expiry <= System.currentTimeMillis()) {
            return Reply.error("410", "This deal has ended.");
        }
        return Reply.ok(adJson(ad));
    }

    private static Map<String, Object> adJson(Ad ad) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", ad.id);
        json.put("advertisementTitle", ad.title);
        json.put("advertisementType", ad.type);
        json.put("notificationText", ad.text);
        json.put("description", ad.description);
        json.put("merchantId", ad.merchantId);
        json.put("merchantName", ad.merchantName);
        json.put("location", ad.location);
        json.put("currencyType", ad.currency);
        json.put("price", money(ad.price));
        json.put("quantity", ad.quantity);
        json.put("createdDate", format(ad.created));
        json.put("expiryDate", format(ad.expiry));
        List<Map<String, Object>> images = new ArrayList<>();
        for (String image : ad.images) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", ad.id * 10 + images.size() + 1);
            entry.put("image", image);
            entry.put("imageMinified", image);
            entry.put("isDefault", images.isEmpty() ? "Y" : "N");
            images.add(entry);
        }
        json.put("images", images);
        return json;
    }
}
