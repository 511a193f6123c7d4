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
