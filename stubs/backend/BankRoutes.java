/*
 * Backend stand-in (see Backend): the bank-account side of the app. Linking an account (the
 * verification window, registration with a small deposit, verification of that amount), managing
 * linked accounts (default, nickname, delete, full number), statements (range, mini, monthly PDF),
 * ATM cards (session, inquiry, suspend / activate, suspend reasons) and standing orders.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Transaction;

class BankRoutes {

    /** How long (ms) a new account's deposit can be verified after it was made. */
    static final long VERIFICATION_WINDOW = 15 * 60 * 1000;
    /** The transaction type of the small deposit a new account receives. */
    static final String VERIFICATION_DEPOSIT = "VERIFICATION_DEPOSIT";
    /** Error codes the app reads: a refused verification, a window that is over, a default account. */
    static final String REFUSED = "999";
    static final String WRONG_AMOUNT = "153";
    static final String TIME_OUT = "154";
    static final String DEFAULT_ACCOUNT = "218";
    /** Statement rows per page. */
    static final int PAGE_SIZE = 20;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final State state;
    /** The deposit each account waiting for verification received, by upid. */
    private final Map<String, Double> pendingDeposits = new LinkedHashMap<>();
    /** ATM cards by the holder's user name. */
    private final Map<String, List<Map<String, Object>>> cards = new LinkedHashMap<>();
    /** Card sessions: id → holder's user name; "authenticated" once confirmed. */
    private final Map<String, String> cardSessions = new LinkedHashMap<>();
    private final Map<String, Boolean> authenticatedSessions = new LinkedHashMap<>();
    private final Map<String, String> suspendReasons = new LinkedHashMap<>();
    /** Standing orders by reference. */
    private final Map<String, Map<String, String>> standingOrders = new LinkedHashMap<>();
    private int nextOrder = 7001;

    BankRoutes(Backend backend) {
        this.state = backend.state;
        suspendReasons.put("LOST", "Lost");
        suspendReasons.put("STOLEN", "Stolen");
        suspendReasons.put("DAMAGED", "Damaged");
        suspendReasons.put("OTHER", "Other");
        // ABA and ACLEDA take standing orders.
        for (int bankId : new int[]{1, 2}) {
            if (state.banks.containsKey(bankId)) {
                state.banks.get(bankId).put("standingOrderEnabled", "Y");
            }
        }
        Customer dara = state.customers.get(State.TEST_USER);
        List<Map<String, Object>> daraCards = new ArrayList<>();
        daraCards.add(card(1, "VISA DEBIT", "4218370012345678", "A"));
        daraCards.add(card(2, "UNIONPAY DEBIT", "6212260098765432", "NA"));
        cards.put(dara.username, daraCards);
        Account bank = dara.accounts.get(1);
        addOrder(dara, bank.upid, 2, "000123456789", "50.00", "MONTHLY", "2026-01-05", "2026-12-05");

        backend.on("GET", "bank-accounts/verification-expiry", this::verificationExpiry);
        backend.on("POST", "bank-accounts", this::register);
        backend.on("POST", "bank-accounts/verify", this::verify);
        backend.on("GET", "bank-accounts/number/{upid}", this::fullNumber);
        backend.on("POST", "customers/{customerId}/bank-accounts/default", this::setDefault);
        backend.on("DELETE", "customers/{customerId}/bank-accounts/{id}", this::delete);
        backend.on("POST", "api/bankAccounts/{id}", this::nickname);
        backend.on("GET", "statements", this::statement);
        backend.on("POST", "statements/mini", this::miniStatement);
        backend.on("GET", "statements/download", this::statementPdf);
        backend.on("GET", "cards/session", this::cardSession);
        backend.on("POST", "cards/session/auth", this::authenticateCardSession);
        backend.on("POST", "cards/inquiry", this::cardInquiry);
        backend.on("POST", "cards/status", this::cardStatus);
        backend.on("PUT", "cards/status", this::cardStatus);
        backend.on("GET", "cards/suspend-reasons", this::suspendReasons);
        backend.on("GET", "customers/{user}/standing-orders", this::standingOrders);
        backend.on("POST", "customers/{user}/standing-orders", call -> saveOrder(call, null));
        backend.on("PUT", "customers/{user}/standing-orders/{ref}", call -> saveOrder(call, call.path("ref")));
        backend.on("DELETE", "customers/{user}/standing-orders/{ref}", this::deleteOrder);
    }

    // ---- Linking an account ----

    private Reply verificationExpiry(Backend.Call call) {
        call.customer();
        Map<String, Long> expiry = new LinkedHashMap<>();
        expiry.put("expiaryTime", VERIFICATION_WINDOW);
        return Reply.ok(expiry);
    }

    /** Links the account unverified and pays it a deposit of 0.01 to 0.99 to verify it with. */
    private Reply register(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        int bankId = request.has("bankId") ? request.get("bankId").getAsInt() : 0;
        String number = request.has("accountNo") ? request.get("accountNo").getAsString().trim() : "";
        Map<String, String> bank = state.banks.get(bankId);
        if (bank == null) {
            return Reply.error("101", "Please choose a bank.");
        }
        String pattern = bank.get("accountRegexPattern");
        if (number.isEmpty() || (pattern != null && !number.matches(pattern))) {
            return Reply.error("102", "This is not a valid " + bank.get("name") + " account number.");
        }
        for (Account account : customer.accounts) {
            if (number.equals(account.accountNumber) && bank.get("name").equals(account.bankName)) {
                return Reply.error("103", "This account is already linked.");
            }
        }
        Account account = state.addAccount(customer, bank.get("name"), number, 0);
        account.bankId = bankId;
        account.verified = false;
        account.isDefault = false;
        if (request.has("nickname") && !request.get("nickname").getAsString().isEmpty()) {
            account.nickName = request.get("nickname").getAsString();
        }
        double deposit = (1 + RANDOM.nextInt(99)) / 100.0;
        account.balance += deposit;
        state.record(customer, account, VERIFICATION_DEPOSIT, "Account verification deposit", "iPay",
                account.currency, deposit, 0);
        pendingDeposits.put(account.upid, deposit);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("upid", account.upid);
        return Reply.ok(reply);
    }

    /** Verifies the account when the amount is the deposit and the window is still open. */
    private Reply verify(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        String upid = request.has("upid") ? request.get("upid").getAsString() : null;
        Account account = own(customer, upid);
        Double deposit = upid == null ? null : pendingDeposits.get(upid);
        if (account == null || deposit == null) {
            return Reply.error(REFUSED, "There is no account waiting for verification.");
        }
        Transaction made = depositOf(customer, upid);
        if (made == null || System.currentTimeMillis() - made.time > VERIFICATION_WINDOW) {
            return refusal(TIME_OUT, "The time to verify this account is over. Please link it again.");
        }
        double amount = request.has("amount1") ? request.get("amount1").getAsDouble() : -1;
        if (Math.round(amount * 100) != Math.round(deposit * 100)) {
            return refusal(WRONG_AMOUNT, "The amount does not match the deposit made to your account.");
        }
        pendingDeposits.remove(upid);
        account.verified = true;
        if (state.defaultAccount(customer) == null) {
            account.isDefault = true;
        }
        return Reply.ok(accountJson(customer, account));
    }

    private static Reply refusal(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("responseCode", REFUSED);
        envelope.add("responseObject", error);
        return Reply.json(envelope);
    }

    private static Transaction depositOf(Customer customer, String upid) {
        for (Transaction transaction : customer.transactions) {
            if (VERIFICATION_DEPOSIT.equals(transaction.type) && upid.equals(transaction.upid)) {
                return transaction;
            }
        }
        return null;
    }

    // ---- Managing linked accounts ----

    private Reply fullNumber(Backend.Call call) {
        Customer customer = call.customer();
        Account account = own(customer, call.path("upid"));
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        Map<String, Object> number = new LinkedHashMap<>();
        number.put("bankAccount", account.accountNumber);
        Map<String, String> bank = bankOf(account);
        number.put("bankCode", bank == null ? null : bank.get("code"));
        number.put("bankShortName", bank == null ? null : bank.get("shortName"));
        number.put("name", customer.firstName + " " + customer.lastName);
        number.put("bankId", account.bankId);
        return Reply.ok(number);
    }

    private Reply setDefault(Backend.Call call) {
        Customer customer = owner(call, "customerId");
        Account account = own(customer, call.json().has("upid") ? call.json().get("upid").getAsString() : null);
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        if (!account.verified) {
            return Reply.error("219", "Only a verified account can be the default.");
        }
        for (Account other : customer.accounts) {
            other.isDefault = other == account;
        }
        return Reply.ok(accountJson(customer, account));
    }

    /** Unlinks the account; ids are positions in the customer's list, as the list gives them. */
    private Reply delete(Backend.Call call) {
        Customer customer = owner(call, "customerId");
        Account account = byId(customer, call.path("id"));
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        if (account.isDefault) {
            return Reply.error(DEFAULT_ACCOUNT, "The default account can't be removed. Make another account the default first.");
        }
        customer.accounts.remove(account);
        pendingDeposits.remove(account.upid);
        return Reply.ok(accountJson(customer, account));
    }

    private Reply nickname(Backend.Call call) {
        Customer customer = call.customer();
        Account account = byId(customer, call.path("id"));
        String nickname = call.json().has("nickname") ? call.json().get("nickname").getAsString().trim() : "";
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        if (nickname.isEmpty()) {
            return Reply.error("105", "Please enter a nickname.");
        }
        account.nickName = nickname;
        return Reply.ok(accountJson(customer, account));
    }

    // ---- Statements ----

    private Reply statement(Backend.Call call) {
        Customer customer = call.customer();
        Account account = own(customer, call.query("ipayCustomerBankAccountId"));
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        Date from = date(call.query("fromDate"), false);
        Date to = date(call.query("toDate"), true);
        if (from == null || to == null || from.after(to)) {
            return Reply.error("106", "Please choose a valid date range.");
        }
        List<Transaction> rows = transactions(customer, account, from, to);
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = call.query("pageNumber") == null ? 1 : Integer.parseInt(call.query("pageNumber"));
        List<Map<String, String>> statement = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            Transaction transaction = rows.get(i);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("amount", money(Math.abs(transaction.amount)));
            row.put("currency", transaction.currency);
            row.put("date", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(transaction.time)));
            row.put("description", transaction.description);
            row.put("sing", transaction.amount < 0 ? "D" : "C");
            statement.add(row);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Statement", statement);
        reply.put("response_msg", rows.isEmpty() ? "No transactions in this period." : "");
        reply.put("total_page", rows.isEmpty() ? null : String.valueOf(pages));
        return Reply.ok(reply);
    }

    /** The last ten movements of the account with this number, and its balance. */
    private Reply miniStatement(Backend.Call call) {
        Customer customer = call.customer();
        String number = call.json().has("accountNumber") ? call.json().get("accountNumber").getAsString() : null;
        Account account = null;
        for (Account candidate : customer.accounts) {
            if (candidate.accountNumber.equals(number)) {
                account = candidate;
            }
        }
        if (account == null) {
            return Reply.error("404", "No such account.");
        }
        List<Transaction> rows = transactions(customer, account, new Date(0), new Date(Long.MAX_VALUE));
        List<Map<String, String>> statement = new ArrayList<>();
        for (Transaction transaction : rows.subList(Math.max(0, rows.size() - 10), rows.size())) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("transactionType", transaction.amount < 0 ? "D" : "C");
            row.put("transactionDate", new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date(transaction.time)));
            row.put("currency", transaction.currency);
            row.put("amount", money(Math.abs(transaction.amount)));
            row.put("description", transaction.description);
            statement.add(row);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("closingBalance", money(account.balance));
        reply.put("statement", statement);
        return Reply.ok(reply);
    }

    /** The statement of the period as a PDF, for the download manager (bearer in its header). */
    private Reply statementPdf(Backend.Call call) {
        Customer customer = call.customer();
        Account account = own(customer, call.query("upid"));
        Date from = date(call.query("fromDate"), false);
        Date to = date(call.query("toDate"), true);
        if (account == null || from == null || to == null) {
            return Reply.status(404, "no such statement");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Statement of Account");
        lines.add(customer.firstName + " " + customer.lastName);
        lines.add(account.bankName + " " + account.accountNumber + " (" + account.currency + ")");
        lines.add("Period: " + call.query("fromDate") + " to " + call.query("toDate"));
        lines.add("");
        for (Transaction transaction : transactions(customer, account, from, to)) {
            lines.add(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(transaction.time)) + "  "
                    + transaction.description + "  " + (transaction.amount < 0 ? "DR " : "CR ")
                    + transaction.currency + " " + money(Math.abs(transaction.amount)));
        }
        lines.add("");
        lines.add("Balance: " + account.currency + " " + money(account.balance));
        return new Reply(200, HomeRoutes.pdf(lines), "application/pdf");
    }

    private static List<Transaction> transactions(Customer customer, Account account, Date from, Date to) {
        List<Transaction> rows = new ArrayList<>();
        for (Transaction transaction : customer.transactions) {
            if (account.upid.equals(transaction.upid) && transaction.time >= from.getTime() && transaction.time <= to.getTime()) {
                rows.add(transaction);
            }
        }
        return rows;
    }

    /** A yyyy-MM-dd date: its first millisecond, or its last one for the end of a range. */
    private static Date date(String text, boolean endOfDay) {
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(text);
            return endOfDay ? new Date(day.getTime() + 24L * 60 * 60 * 1000 - 1) : day;
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    // ---- ATM cards ----

    private static Map<String, Object> card(int id, String type, String number, String status) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", id);
        card.put("cardType", type);
        card.put("plainCardNo", number);
        card.put("maskedCardNumber", number.substring(0, 4) + " **** **** " + number.substring(12));
        card.put("status", status);
        return card;
    }

    private Reply cardSession(Backend.Call call) {
        Customer customer = call.customer();
        String id = UUID.randomUUID().toString();
        cardSessions.put(id, customer.username);
        Map<String, String> session = new LinkedHashMap<>();
        session.put("sessionId", id);
        return Reply.ok(session);
    }

    private Reply authenticateCardSession(Backend.Call call) {
        Customer customer = call.customer();
        String id = call.json().has("sessionId") ? call.json().get("sessionId").getAsString() : null;
        if (id == null || !customer.username.equals(cardSessions.get(id))) {
            return Reply.error("301", "The card session is not valid.");
        }
        authenticatedSessions.put(id, true);
        Map<String, String> session = new LinkedHashMap<>();
        session.put("sessionId", id);
        return Reply.ok(session);
    }

    /** The session's holder, or null where the session is unknown, not confirmed or another's. */
    private String cardHolder(Customer customer, JsonObject request) {
        String id = request.has("sessionId") ? request.get("sessionId").getAsString() : null;
        boolean valid = id != null && customer.username.equals(cardSessions.get(id)) && authenticatedSessions.containsKey(id);
        return valid ? customer.username : null;
    }

    private Reply cardInquiry(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        if (cardHolder(customer, request) == null) {
            return Reply.error("301", "The card session is not valid.");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("customerNo", String.valueOf(customer.customerId));
        reply.put("sessionId", request.get("sessionId").getAsString());
        reply.put("cards", cards.getOrDefault(customer.username, new ArrayList<>()));
        return Reply.ok(reply);
    }

    /** ACTIVE activates a card not yet activated; SUSPENDED suspends an active one, for a known reason. */
    private Reply cardStatus(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        if (cardHolder(customer, request) == null) {
            return Reply.error("301", "The card session is not valid.");
        }
        String number = request.has("cardNo") ? request.get("cardNo").getAsString() : null;
        Map<String, Object> card = null;
        for (Map<String, Object> candidate : cards.getOrDefault(customer.username, new ArrayList<>())) {
            if (candidate.get("plainCardNo").equals(number)) {
                card = candidate;
            }
        }
        if (card == null) {
            return Reply.error("404", "No such card.");
        }
        String action = request.has("updateAction") ? request.get("updateAction").getAsString() : "";
        String reason = request.has("updateReason") ? request.get("updateReason").getAsString() : "";
        if ("ACTIVE".equals(action) && "NA".equals(card.get("status"))) {
            card.put("status", "A");
        } else if ("SUSPENDED".equals(action) && "A".equals(card.get("status"))) {
            if (!suspendReasons.containsKey(reason)
                    || ("OTHER".equals(reason) && (!request.has("updateReasonDescription")
                    || request.get("updateReasonDescription").getAsString().trim().isEmpty()))) {
                return Reply.error("302", "Please give the reason for suspending the card.");
            }
            card.put("status", "S");
            card.put("suspendReason", reason);
        } else {
            return Reply.error("303", "This card can't be changed that way.");
        }
        return Reply.ok(card);
    }

    private Reply suspendReasons(Backend.Call call) {
        call.customer();
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : suspendReasons.entrySet()) {
            Map<String, String> reason = new LinkedHashMap<>();
            reason.put("code", entry.getKey());
            reason.put("reason", entry.getValue());
            list.add(reason);
        }
        return Reply.ok(list);
    }

    // ---- Standing orders ----

    private Map<String, String> addOrder(Customer customer, String payer, int bankId, String payeeAccount,
                                         String amount, String frequency, String start, String end) {
        Map<String, String> order = new LinkedHashMap<>();
        order.put("stoReference", "SO" + nextOrder++);
        order.put("customer", customer.username);
        order.put("status", "A");
        order.put("type", "FUND_TRANSFER");
        fill(customer, order, payer, bankId, payeeAccount, amount, frequency, start, end);
        standingOrders.put(order.get("stoReference"), order);
        return order;
    }

    private void fill(Customer customer, Map<String, String> order, String payer, int bankId, String payeeAccount,
                      String amount, String frequency, String start, String end) {
        Account account = own(customer, payer);
        order.put("payer", payer);
        order.put("fromAccountNo", account.accountNumber);
        order.put("currencyType", account.currency);
        order.put("payeeBankId", String.valueOf(bankId));
        order.put("toAccountNo", payeeAccount);
        order.put("amount", amount);
        order.put("frequency", frequency);
        order.put("startDate", start);
        order.put("endDate", end);
    }

    private Reply standingOrders(Backend.Call call) {
        Customer customer = owner(call, "user");
        String payer = call.query("payer");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> order : standingOrders.values()) {
            if (order.get("customer").equals(customer.username) && order.get("payer").equals(payer)) {
                list.add(view(order));
            }
        }
        return Reply.ok(list);
    }

    /** The order as the app reads it (StandingOrderDetail), frequency as its letter. */
    private static Map<String, String> view(Map<String, String> order) {
        Map<String, String> view = new LinkedHashMap<>(order);
        view.remove("customer");
        view.put("frequency", order.get("frequency").substring(0, 1));
        return view;
    }

    private Reply saveOrder(Backend.Call call, String reference) {
        Customer customer = owner(call, "user");
        Map<String, String> order = reference == null ? null : standingOrders.get(reference);
        if (reference != null && (order == null || !order.get("customer").equals(customer.username))) {
            return Reply.error("404", "No such standing order.");
        }
        JsonObject request = call.json();
        String payer = text(request, "payer");
        Account account = own(customer, payer);
        if (account == null || !account.verified) {
            return Reply.error("401", "Please choose one of your verified accounts.");
        }
        int bankId = request.has("payeeBankId") ? request.get("payeeBankId").getAsInt() : 0;
        Map<String, String> bank = state.banks.get(bankId);
        if (bank == null || !"Y".equals(bank.get("standingOrderEnabled"))) {
            return Reply.error("402", "This bank does not take standing orders.");
        }
        String payeeAccount = text(request, "payeeAccountNo");
        if (payeeAccount == null || (bank.get("accountRegexPattern") != null && !payeeAccount.matches(bank.get("accountRegexPattern")))) {
            return Reply.error("403", "This is not a valid " + bank.get("name") + " account number.");
        }
        double amount;
        try {
            amount = Double.parseDouble(text(request, "amount"));
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return Reply.error("404", "Please enter an amount.");
        }
        String frequency = text(request, "frequency");
        if (frequency == null || !frequency.matches("DAILY|WEEKLY|MONTHLY|YEARLY")) {
            return Reply.error("405", "Please choose how often to pay.");
        }
        Date start = date(text(request, "startDate"), false);
        Date end = date(text(request, "endDate"), false);
        if (start == null || end == null || !start.before(end)) {
            return Reply.error("406", "The end date must come after the start date.");
        }
        if (order == null) {
            order = addOrder(customer, payer, bankId, payeeAccount, money(amount), frequency,
                    text(request, "startDate"), text(request, "endDate"));
        } else {
            fill(customer, order, payer, bankId, payeeAccount, money(amount), frequency,
                    text(request, "startDate"), text(request, "endDate"));
        }
        return Reply.ok(view(order));
    }

    private Reply deleteOrder(Backend.Call call) {
        Customer customer = owner(call, "user");
        Map<String, String> order = standingOrders.get(call.path("ref"));
        if (order == null || !order.get("customer").equals(customer.username)
                || !order.get("payer").equals(call.query("payer"))) {
            return Reply.error("404", "No such standing order.");
        }
        standingOrders.remove(call.path("ref"));
        return Reply.ok(view(order));
    }

    // ---- Helpers ----

    /** The signed-in customer, who must be the one the path names (by id or user name). */
    private Customer owner(Backend.Call call, String var) {
        Customer customer = call.customer();
        if (state.customerByKey(call.path(var)) != customer) {
            throw new Backend.Unauthorized();
        }
        return customer;
    }

    private static Account own(Customer customer, String upid) {
        for (Account account : customer.accounts) {
            if (account.upid.equals(upid)) {
                return account;
            }
        }
        return null;
    }

    /** An account by the id the account list gives it (its position, from 1). */
    private static Account byId(Customer customer, String id) {
        try {
            return customer.accounts.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, String> bankOf(Account account) {
        for (Map<String, String> bank : state.banks.values()) {
            if (bank.get("name").equals(account.bankName)) {
                return bank;
            }
        }
        return null;
    }

    /** The account as the account screens read it (AssociatedBankAccount). */
    private static Map<String, Object> accountJson(Customer customer, Account account) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", customer.accounts.indexOf(account) + 1);
        json.put("upid", account.upid);
        json.put("accountNo", account.accountNumber);
        json.put("bank", account.bankName);
        json.put("currencyType", account.currency);
        json.put("nickname", account.nickName != null ? account.nickName : account.bankName);
        json.put("isDefault", account.isDefault ? "Y" : "N");
        json.put("isVerified", account.verified ? "Y" : "N");
        json.put("status", account.verified ? "A" : "P");
        return json;
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
