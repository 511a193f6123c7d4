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
    public final List<Map<String, Object>> utilityCategories = new ArrayList<>();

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
        appVersion.put("effectiveDate", "01-01-2026 00:00");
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
        public String language = "en";
        public int failedLogins;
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
    }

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
}
