/*
 * The backend stand-in's in-memory state (see Backend): customers, their devices and tokens.
 * Seeded at start with one test customer; everything else is made by the app's requests.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class State {

    /** Seeded customer: user name and password the README names. */
    public static final String TEST_USER = "dara";
    public static final String TEST_PASSWORD = "Dara@2024";
    /** The guest ("try me") account the app signs in with. */
    public static final String GUEST_USER = "guestuser";
    public static final String GUEST_PASSWORD = "<guest-password>";

    public final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Set<String> clientTokens = new HashSet<>();
    private int nextCustomerId = 1001;
    private int nextUpid = 1;
    public int merchantSearchRangeMin = 1;
    public int merchantSearchRangeMax = 10;
    /** The release the server offers: at or below the app's version 54 nothing is prompted. */
    public final Map<String, String> appVersion = new LinkedHashMap<>();
    /** The utility billers by category, as utility-merchants and utility-list answer them (seeded by UtilityRoutes). */
    public final List<Map<String, Object>> utilityCategories = new ArrayList<>();
    /** Accounts that payments reach but no customer holds (merchant branches', billers'), by upid. */
    public final Map<String, Account> merchantAccounts = new LinkedHashMap<>();
    /**
     * Amount still due on each utility bill, by utility merchant id + "/" + the payer's account
     * number at that biller; a utility payment lowers it (UtilityRoutes.settleBill).
     */
    public final Map<String, Double> billsDue = new LinkedHashMap<>();
    /** Texts the server sent (SMS and e-mail), oldest first: what the customer's phone or inbox receives. */
    public final List<String[]> outbox = new ArrayList<>();

    /** Sends a text to a phone number or e-mail address. */
    public void send(String to, String text) {
        outbox.add(new String[]{to, text});
    }

    /** The newest text sent to this phone number or e-mail address, or null. */
    public String lastMessageTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equals(to)) {
                return outbox.get(i)[1];
            }
        }
        return null;
    }

    State() {
        Customer dara = addCustomer(TEST_USER, TEST_PASSWORD);
        dara.firstName = "Dara";
        dara.lastName = "Sok";
        dara.phone = "85512345678";
        dara.nic = "010203040";
        dara.email = "dara@example.com";
        dara.kycStatus = "A";
        addAccount(dara, "iPay Wallet", "100200300", 500.00);
        addAccount(dara, "ABA Bank", "000111222", 1200.00);
        addCustomer(GUEST_USER, GUEST_PASSWORD).kycStatus = "A";
        appVersion.put("applicationVersion", "54");
        appVersion.put("lastMajorReleaseVersion", "54");
        appVersion.put("releaseType", "MINOR_RELEASE");
        appVersion.put("releaseNote", "Bug fixes");
        appVersion.put("effectiveDate", "2026-01-01T00:00:00+0000");
        appVersion.put("applicationStatus", "A");
        appVersion.put("applicationType", "ANDROID");
    }

    public static class Customer {
        public String username;
        public String password;
        public int customerId;
        public String status = "A";
        public String kycStatus;
        public String dbaStatus = "N";
        public String firstName;
        public String lastName;
        public String phone;
        public String nic;
        public String email;
        /** Identity documents (RegistrationRoutes): passport number, KYC photo URLs and their review status (P, A, R). */
        public String passport = "";
        public String kycImagePath = "";
        public String nicImagePath = "";
        public String kycImageStatus = "";
        public String nicImageStatus = "";
        public String profilePic;
        /** A device the customer signed in on that is not trusted yet (until its OTP is verified). */
        public String pendingDevice;
        /** "N" while the customer has no security questions for account recovery, "Y" once set (null: not asked). */
        public String accountRecoveryEnabled;
        public String language = "en";
        /** Profile choices (NotificationRoutes): where notices also go, and the location given ("0.0": none). */
        public boolean notifyViaSms = true;
        public boolean notifyViaEmail = true;
        public String latitude = "0.0";
        public String longitude = "0.0";
        /** The push token of the device the customer registered last: where the server's push messages go. */
        public String pushToken;
        public int failedLogins;
        /** Unlocked here (by a texted code) and not yet told by the app's refresh call (PUT self-unlock). */
        public boolean afterSelfUnlock;
        public final Set<String> devices = new HashSet<>();
        /** The customer's iPay wallet and the bank accounts linked to it; the first default one pays. */
        public final List<Account> accounts = new ArrayList<>();
        /** Every payment in or out, newest last. */
        public final List<Transaction> transactions = new ArrayList<>();
        public final List<Notice> notices = new ArrayList<>();
    }

    /** A wallet or a linked bank account; "upid" identifies it in the app's requests. */
    public static class Account {
        public String upid;
        public String accountNumber;
        public int bankId;
        public String bankName;
        public String currency = "USD";
        public double balance;
        public String nickName;
        public boolean isDefault;
        public boolean verified = true;
        /** A savings-scheme account, whose statement is the bank's mini statement. */
        public boolean savingsScheme;
    }

    public static class Transaction {
        public String id;
        public long time;
        public String type;
        public String description;
        public String payee;
        public String currency;
        public double amount;
        public double fee;
        /** The account the money left or reached. */
        public String upid;
        /**
         * Where known: the other party's account (or biller reference) and bank, and the id of the
         * merchant, bank or biller paid (the history's otherAcc, otherBank and refeId).
         */
        public String otherAccount;
        public String otherBank;
        public int reference;
    }

    /**
     * The customer's favourites as nickname -> the account, mobile or reference each one pays
     * (FavouriteRoutes keeps them and sets this; the history filter reads it).
     */
    public java.util.function.Function<Customer, Map<String, String>> favouritesOf = customer -> new LinkedHashMap<>();
    /** The account number of the customer's saved transfer favourite by its id, or null (set likewise; payments read it). */
    public java.util.function.BiFunction<Customer, Integer, String> favouriteAccount = (customer, id) -> null;

    /** A notification for the inbox (and the badge count while unread). */
    public static class Notice {
        public int id;
        public String type;
        public String title;
        public String body;
        public long time;
        public boolean read;
        public Object data;
    }

    public Account addAccount(Customer customer, String bankName, String accountNumber, double balance) {
        Account account = new Account();
        account.upid = "UP" + (100000 + nextUpid++);
        account.bankName = bankName;
        account.accountNumber = accountNumber;
        account.balance = balance;
        account.isDefault = customer.accounts.isEmpty();
        customer.accounts.add(account);
        return account;
    }

    public Customer customerById(int customerId) {
        for (Customer customer : customers.values()) {
            if (customer.customerId == customerId) {
                return customer;
            }
        }
        return null;
    }

    /** A customer by numeric id or user name, as the app's paths carry either. */
    public Customer customerByKey(String key) {
        Customer customer = customers.get(key);
        if (customer == null && key != null && key.matches("\\d+")) {
            customer = customerById(Integer.parseInt(key));
        }
        return customer;
    }

    public Customer addCustomer(String username, String password) {
        Customer customer = new Customer();
        customer.username = username;
        customer.password = password;
        customer.customerId = nextCustomerId++;
        customers.put(username, customer);
        return customer;
    }

    String newClientToken() {
        String token = UUID.randomUUID().toString();
        clientTokens.add(token);
        return token;
    }

    /** A fresh access and refresh token pair for the customer: {access, refresh}. */
    String[] newLogin(Customer customer) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, customer.username);
        refreshTokens.put(refresh, customer.username);
        return new String[]{access, refresh};
    }

    /** Revokes the refresh token and every access token of its customer. */
    boolean revoke(String refreshToken) {
        String username = refreshTokens.remove(refreshToken);
        if (username == null) {
            return false;
        }
        accessTokens.values().removeIf(username::equals);
        return true;
    }

    Customer customerByToken(String token) {
        String username = token == null ? null : accessTokens.get(token);
        return username == null ? null : customers.get(username);
    }

    boolean isValidToken(String token) {
        return token != null && (clientTokens.contains(token) || accessTokens.containsKey(token));
    }

    // ---- Payments (PaymentRoutes): payees, instruments and the transaction record ----

    /**
     * Payment instruments by reference: a merchant's counter QR / NFC tag / beacon, or a web
     * checkout. payments/web-merchant pays the one the request names, to its upid.
     */
    public final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private int nextTransactionId = 50001;

    public static class Instrument {
        public String reference;
        public String name;
        public String upid;
        public String logoImagePath;
        public String currency = "USD";
        /** A fixed amount to pay, or null when the payer enters it. */
        public Double amount;
        /** A web checkout is for one customer (null: anyone) and is paid once. */
        public String customer;
        public boolean oneOff;
        public boolean paid;
    }

    /** A customer's account, or a merchant's, by upid; null when there is none. */
    public Account accountByUpid(String upid) {
        for (Customer customer : customers.values()) {
            for (Account account : customer.accounts) {
                if (account.upid.equals(upid)) {
                    return account;
                }
            }
        }
        return upid == null ? null : merchantAccounts.get(upid);
    }

    /** The customer holding the account, or null for a merchant's account. */
    public Customer ownerOf(Account account) {
        for (Customer customer : customers.values()) {
            if (customer.accounts.contains(account)) {
                return customer;
            }
        }
        return null;
    }

    /** A customer by mobile number, written with or without 855 / +855 / a leading 0. */
    public Customer customerByPhone(String phone) {
        String wanted = localPhone(phone);
        for (Customer customer : customers.values()) {
            if (customer.phone != null && !wanted.isEmpty() && localPhone(customer.phone).equals(wanted)) {
                return customer;
            }
        }
        return null;
    }

    private static String localPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("855")) {
            digits = digits.substring(3);
        }
        return digits.replaceFirst("^0+", "");
    }

    /** The customer's default account (the one that pays), or null. */
    public Account defaultAccount(Customer customer) {
        for (Account account : customer.accounts) {
            if (account.isDefault) {
                return account;
            }
        }
        return null;
    }

    /** Adds a payment in or out (negative amount: out) to the customer's record. */
    public Transaction record(Customer customer, Account account, String type, String description,
                              String payee, String currency, double amount, double fee) {
        Transaction transaction = new Transaction();
        transaction.id = String.valueOf(nextTransactionId++);
        transaction.time = System.currentTimeMillis();
        transaction.type = type;
        transaction.description = description;
        transaction.payee = payee;
        transaction.currency = currency;
        transaction.amount = amount;
        transaction.fee = fee;
        transaction.upid = account.upid;
        customer.transactions.add(transaction);
        return transaction;
    }

    // ---- Banks and what a payment settles (read by FavouriteRoutes, ContactRoutes) ----

    /**
     * The bank list (GET banks) by id, as the app reads it (Bank): the part serving the list fills
     * it, others look banks up here. While it is empty, a bank id is taken as given.
     */
    public final Map<Integer, Map<String, String>> banks = new LinkedHashMap<>();
    /** While set, GET banks is refused with this message in an error that carries no error code. */
    public String bankListRefusal;
    /** While set, GET registration/countries is refused the same way, with this message. */
    public String countryListRefusal;
    /**
     * What a payment is for besides moving money, by kind: its additionalKey
     * ("FUND_REQUEST_BY_CONTACT", "BILL_SPLIT") or "GIFT" (isGiftPayment "Y"). The part owning the
     * kind registers it; the payment endpoints call settle once the payment passes their checks.
     */
    public final Map<String, Settlement> settlements = new LinkedHashMap<>();

    public interface Settlement {
        /** Marks what the payment (the decrypted request) pays as paid; returns why it is refused, or null. */
        String settle(Customer payer, com.google.gson.JsonObject payment);
    }

    /** Settles the payment's kind, if any part registered it: null, or why the payment is refused. */
    public String settle(String kind, Customer payer, com.google.gson.JsonObject payment) {
        Settlement settlement = kind == null ? null : settlements.get(kind);
        return settlement == null ? null : settlement.settle(payer, payment);
    }
}
