/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 * Reward points and cash back (D11), digital bank account applications (D12) and contact-support
 * requests (E1).
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Transaction;

class RewardRoutes {

    /** Points earned per US dollar (or its worth) paid out. */
    static final int POINTS_PER_USD = 10;
    /** What one point is worth in each currency, the smallest cash back per request and the most per day. */
    static final Map<String, double[]> POINT_VALUE = new LinkedHashMap<>();

    static {
        // currency -> {value of one point, min per cash back, max of the day's cash backs}
        POINT_VALUE.put("KHR", new double[]{40, 4000, 2000000});
        POINT_VALUE.put("USD", new double[]{0.01, 1, 500});
        POINT_VALUE.put("THB", new double[]{0.35, 35, 17500});
    }

    /** The DBA currencies the bank offers. */
    static final String[] DBA_CURRENCIES = {"KHR", "USD", "THB"};

    private final State state;
    /** Points given outside payments (welcome bonus), by user name. */
    final Map<String, Integer> bonusPoints = new LinkedHashMap<>();
    /** Points already taken as cash back, by user name. */
    final Map<String, Integer> redeemedPoints = new LinkedHashMap<>();
    /** Digital bank account applications, by user name, oldest first. */
    final Map<String, List<Map<String, Object>>> dbaApplications = new LinkedHashMap<>();
    /** Business types and occupations: code -> description. */
    final Map<String, String> businessTypes = new LinkedHashMap<>();
    final Map<String, String> occupations = new LinkedHashMap<>();
    /** Address pick-lists: parent code ("KH" for provinces) -> child code -> name. */
    final Map<String, Map<String, String>> addresses = new LinkedHashMap<>();
    /** Contact-support reasons, and the requests received, oldest first. */
    final List<String> contactReasons = new ArrayList<>();
    final List<Map<String, String>> contactRequests = new ArrayList<>();
    private int nextDbaReference = 7001;

    RewardRoutes(Backend backend) {
        this.state = backend.state;
        bonusPoints.put(State.TEST_USER, 2500);
        businessTypes.put("B01", "Retail trade");
        businessTypes.put("B02", "Agriculture");
        businessTypes.put("B03", "Services");
        occupations.put("O01", "Shop owner");
        occupations.put("O02", "Teacher");
        occupations.put("O03", "Engineer");
        address("KH", "12", "Phnom Penh");
        address("KH", "17", "Siem Reap");
        address("12", "1201", "Chamkar Mon");
        address("12", "1202", "Doun Penh");
        address("17", "1710", "Siem Reap City");
        address("1201", "120101", "Tonle Basak");
        address("1202", "120201", "Phsar Thmei I");
        address("1710", "171001", "Sla Kram");
        address("120101", "12010101", "Phum 1");
        address("120201", "12020101", "Phum 2");
        address("171001", "17100101", "Phum Treang");
        contactReasons.add("Forgot user name");
        contactReasons.add("Account blocked");
        contactReasons.add("Payment problem");
        contactReasons.add("Other");

        backend.on("GET", "rewards/redeem", this::points);
        backend.on("POST", "rewards/cashback/limits", this::cashBackLimits);
        backend.on("POST", "rewards/cashback", this::cashBack);
        backend.on("GET", "dba/details", this::dbaDetails);
        backend.on("GET", "dba/account-details", this::dbaDetails);
        backend.on("GET", "dba/jobs", this::jobs);
        backend.on("POST", "dba/address", this::address);
        backend.on("POST", "dba/customer-verification", this::verifyCustomer);
        backend.on("POST", "dba/accounts", this::createDba);
        backend.on("GET", "files/digitalsavingsaccount/TermsAndConditions.pdf", call -> new Reply(200, TERMS_PDF, "application/pdf"));
        backend.on("GET", "contact-ipay/reasons", this::reasons);
        backend.on("POST", "contact-ipay", this::contact);
    }

    private void address(String parent, String code, String name) {
        addresses.computeIfAbsent(parent, key -> new LinkedHashMap<>()).put(code, name);
    }

    // ---- Rewards ----

    /** Points earned by the customer's payments (money out) plus bonus, less what was redeemed. */
    int points(Customer customer) {
        double paid = 0;
        for (Transaction transaction : customer.transactions) {
            if (transaction.amount < 0) {
                double[] value = POINT_VALUE.get(transaction.currency == null ? "USD" : transaction.currency);
                paid += -transaction.amount * (value == null ? 1 : POINT_VALUE.get("USD")[0] / value[0]);
            }
        }
        return (int) Math.floor(paid * POINTS_PER_USD) + bonusPoints.getOrDefault(customer.username, 0)
                - redeemedPoints.getOrDefault(customer.username, 0);
    }

    private Reply points(Backend.Call call) {
        Customer customer = call.customer();
        int points = points(customer);
        List<Map<String, String>> amounts = new ArrayList<>();
        for (Map.Entry<String, double[]> entry : POINT_VALUE.entrySet()) {
            Map<String, String> amount = new LinkedHashMap<>();
            amount.put("currency", entry.getKey());
            amount.put("amount", money(points * entry.getValue()[0]));
            amounts.add(amount);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("points", String.valueOf(points));
        reply.put("redeemAmountResponse", amounts);
        return Reply.ok(reply);
    }

    private Reply cashBackLimits(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Account payer = own(customer, text(request, "payer"));
        double[] value = POINT_VALUE.get(text(request, "txnCurrencyType"));
        if (payer == null) {
            return Reply.error("404", "No such account.");
        }
        if (value == null) {
            return Reply.error("105", "Cash back is not offered in this currency.");
        }
        double available = points(customer) * value[0];
        double today = cashBackToday(customer, value);
        Map<String, String> limits = new LinkedHashMap<>();
        limits.put("min_per_transaction_amount", money(value[1]));
        limits.put("max_per_transaction_amount", money(Math.min(value[2] - today, available)));
        limits.put("max_daily_transaction_amount", money(value[2]));
        limits.put("total_available_amount", money(available));
        limits.put("total_daily_transaction", money(today));
        return Reply.ok(limits);
    }

    /** The customer's cash backs of today, in the currency whose point value is given. */
    private static double cashBackToday(Customer customer, double[] value) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        String today = day.format(new Date());
        double total = 0;
        for (Transaction transaction : customer.transactions) {
            if ("CASHBACK".equals(transaction.type) && day.format(new Date(transaction.time)).equals(today)) {
                total += transaction.amount / POINT_VALUE.getOrDefault(transaction.currency, value)[0] * value[0];
            }
        }
        return total;
    }

    /** Turns points into money paid into one of the customer's verified accounts (up to the daily limit). */
    private Reply cashBack(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Account payee = own(customer, text(request, "payee"));
        String currency = text(request, "txnCurrencyType");
        double[] value = POINT_VALUE.get(currency);
        double amount;
        try {
            amount = Double.parseDouble(text(request, "amount"));
        } catch (NumberFormatException e) {
            return Reply.error("106", "Please enter a valid amount.");
        }
        if (payee == null || !payee.verified) {
            return Reply.error("404", "Cash back can only be paid into your verified account.");
        }
        if (value == null) {
            return Reply.error("105", "Cash back is not offered in this currency.");
        }
        double left = value[2] - cashBackToday(customer, value);
        if (amount < value[1] || amount > left) {
            return Reply.error("107", "The amount must be between " + currency + " " + money(value[1])
                    + " and " + currency + " " + money(left) + ".");
        }
        int needed = (int) Math.ceil(amount / value[0] - 1e-9);
        if (needed > points(customer)) {
            return Reply.error("108", "You do not have enough points for this cash back.");
        }
        redeemedPoints.merge(customer.username, needed, Integer::sum);
        double[] accountValue = POINT_VALUE.getOrDefault(payee.currency, value);
        double credited = Math.round(amount / value[0] * accountValue[0] * 100) / 100.0;
        payee.balance += credited;
        state.record(customer, payee, "CASHBACK", "Reward cash back", payee.bankName, payee.currency, credited, 0);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("message", currency + " " + money(amount) + " cash back has been paid into "
                + payee.bankName + " (" + payee.accountNumber + ").");
        return Reply.ok(reply);
    }

    // ---- Digital bank account ----

    private List<Map<String, Object>> applications(Customer customer) {
        return dbaApplications.computeIfAbsent(customer.username, key -> new ArrayList<>());
    }

    /** The DBA status of a currency: that of its newest application, or "N" for none. */
    private String dbaStatus(Customer customer, String currency) {
        String status = "N";
        for (Map<String, Object> application : applications(customer)) {
            if (currency.equalsIgnoreCase((String) application.get("dbaCurrency"))) {
                status = (String) application.get("reviewStatus");
            }
        }
        return status;
    }

    private Reply dbaDetails(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> rejected = new ArrayList<>();
        List<Map<String, String>> currencies = new ArrayList<>();
        for (String currency : DBA_CURRENCIES) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("currency", currency);
            data.put("dbaStatus", dbaStatus(customer, currency));
            currencies.add(data);
            for (Map<String, Object> application : applications(customer)) {
                if (currency.equals(application.get("dbaCurrency")) && "R".equals(data.get("dbaStatus"))
                        && "R".equals(application.get("reviewStatus"))) {
                    rejected.add(application);
                }
            }
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("kycStatus", customer.kycStatus);
        details.put("dbaCustomerResponse", rejected);
        details.put("curencyList", currencies);
        return Reply.ok(details);
    }

    private Reply jobs(Backend.Call call) {
        call.customer();
        Map<String, Object> jobs = new LinkedHashMap<>();
        jobs.put("dbaBussinessTypes", codes(businessTypes));
        jobs.put("dbaOccupations", codes(occupations));
        jobs.put("dbaIntroducerTypes", new ArrayList<>());
        return Reply.ok(jobs);
    }

    private static List<Map<String, String>> codes(Map<String, String> map) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("code", entry.getKey());
            item.put("desc", entry.getValue());
            list.add(item);
        }
        return list;
    }

    private Reply address(Backend.Call call) {
        call.customer();
        Map<String, String> children = addresses.get(text(call.json(), "address_code"));
        if (children == null) {
            return Reply.error("404", "No such address.");
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : children.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("address_code", entry.getKey());
            item.put("address_name", entry.getValue());
            list.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("listAddress", list);
        reply.put("responseCode", 0);
        reply.put("responseMsg", "Success");
        return Reply.ok(reply);
    }

    /**
     * Whether the applicant is new to the bank: a customer is known once an application of theirs
     * was approved. The ID must be the customer's and the birth date a real one.
     */
    private Reply verifyCustomer(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        String id = text(request, "legal_number");
        if (date(text(request, "birth_date")) == null) {
            return Reply.error("106", "Please enter a valid date of birth.");
        }
        if (!id.equals(customer.nic) && !id.equals(customer.passport)) {
            return Reply.error("109", "The ID number does not match your registered ID.");
        }
        boolean known = false;
        for (Map<String, Object> application : applications(customer)) {
            known |= "A".equals(application.get("reviewStatus"));
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("newCustomer", known ? "N" : "Y");
        return Reply.ok(reply);
    }

    /**
     * Files an application for review ("S"), or resubmits a rejected one under its reference. The
     * server repeats the form's checks: required fields, an adult applicant, an ID not expired.
     */
    private Reply createDba(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        String currency = text(request, "dbaCurrency");
        String reference = text(request, "dbaReference");
        for (String field : new String[]{"firstnameEng", "lastnameEng", "fullnameKh", "dateOfBirth", "gender",
                "legalIdNumber", "legalIssueDate", "legalExpiryDate", "province", "district", "commune", "village",
                "cadProvince", "cadDistrict", "cadCommune", "cadVillage", "houseNo", "businessType", "occupation",
                "income", "incomeCurrency", "dbaCurrency"}) {
            if (text(request, field).isEmpty()) {
                return created("101", "Please fill in " + field + ".");
            }
        }
        Date born = date(text(request, "dateOfBirth"));
        Date expiry = date(text(request, "legalExpiryDate"));
        if (born == null || born.after(new Date(System.currentTimeMillis() - 18L * 365 * 24 * 3600 * 1000))) {
            return created("102", "You must be at least 18 years old to open an account.");
        }
        if (expiry == null || !expiry.after(new Date())) {
            return created("103", "Your ID has expired. Please renew it first.");
        }
        String status = dbaStatus(customer, currency);
        Map<String, Object> application = null;
        if ("R".equals(status)) {
            for (Map<String, Object> old : applications(customer)) {
                if (reference.equals(old.get("dbaReference")) && "R".equals(old.get("reviewStatus"))) {
                    application = old;
                }
            }
            if (application == null) {
                return created("104", "Please resubmit your rejected application for this currency.");
            }
        } else if (!"N".equals(status)) {
            return created("105", "You already have a " + currency + " digital savings account application.");
        }
        Map<String, Object> fields = Backend.GSON.fromJson(request, Map.class);
        if (application == null) {
            application = new LinkedHashMap<>();
            fields.put("dbaReference", "DBA" + nextDbaReference++);
            applications(customer).add(application);
        }
        application.putAll(fields);
        application.put("reviewStatus", "S");
        application.put("remark", "");
        customer.dbaStatus = "S";
        return created("000", "Your application " + application.get("dbaReference") + " was received.");
    }

    private static Reply created(String code, String message) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("response_code", code);
        reply.put("response_msg", message);
        return Reply.ok(reply);
    }

    /** The bank's review of a pending application: approved ("A") or rejected ("R") with a remark. */
    void review(Customer customer, String currency, String status, String remark) {
        for (Map<String, Object> application : applications(customer)) {
            if (currency.equals(application.get("dbaCurrency")) && "S".equals(application.get("reviewStatus"))) {
                application.put("reviewStatus", status);
                application.put("remark", remark);
            }
        }
        customer.dbaStatus = status;
    }

    // ---- Contact support ----

    private Reply reasons(Backend.Call call) {
        if ("true".equals(call.query("signedIn"))) {
            call.customer();
        } else {
            call.requireToken();
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (String reason : contactReasons) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("reason", reason);
            list.add(item);
        }
        return Reply.ok(list);
    }

    /** Keeps a contact request for the support team, with the customer when signed in. */
    private Reply contact(Backend.Call call) {
        call.requireToken();
        Customer customer = state.customerByToken(call.bearer());
        JsonObject request = call.json();
        String method = text(request, "contactMethod");
        if (!contactReasons.contains(text(request, "reason"))) {
            return Reply.error("101", "Please select a reason.");
        }
        if (text(request, "comment").trim().length() < 5) {
            return Reply.error("102", "Please tell us a little more.");
        }
        if (!"Mobile".equals(method) && !("Email".equals(method) && !text(request, "email").isEmpty())) {
            return Reply.error("103", "Please choose how we should contact you.");
        }
        Map<String, String> kept = new LinkedHashMap<>();
        kept.put("customer", customer == null ? "" : customer.username);
        for (String field : new String[]{"phoneNumber", "email", "reason", "comment", "contactMethod"}) {
            kept.put(field, text(request, field));
        }
        contactRequests.add(kept);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("reference", "CR" + (1000 + contactRequests.size()));
        return Reply.ok(reply);
    }

    // ---- Helpers ----

    private static Account own(Customer customer, String upid) {
        for (Account account : customer.accounts) {
            if (account.upid.equals(upid)) {
                return account;
            }
        }
        return null;
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static Date date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        format.setLenient(false);
        try {
            return text == null || text.length() != 10 ? null : format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A one-page PDF with the terms' title, served where the app's MinIO host setting points. */
    static final String TERMS_PDF = pdf("Digital Savings Account - Terms and Conditions");

    private static String pdf(String text) {
        String stream = "BT /F1 14 Tf 50 750 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.UTF_8).length;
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
}
