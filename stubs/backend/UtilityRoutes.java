/*
 * Backend stand-in (see Backend): utility billers and mobile top-ups. Lists the billers by
 * category, the reload (top-up) merchants and their packages, the billers' providers, and looks up
 * what is due on a bill the way the two bill services the app knows answer (BanhJi by account
 * number, Bill24 by biller and bill code). The billers and the bills are seeded here; what is due
 * on each bill is kept in State.billsDue, which a utility payment lowers through settleBill.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonObject;

import backend.Backend.Reply;

class UtilityRoutes {

    static final String BANHJI = "BanhJi";
    static final String BILL24 = "BILL24_UTILITY_USD";
    /** Bill24's fee on each bill, in the bill's currency (the seeded Bill24 bills are in USD). */
    static final double BILL24_FEE = 0.50;

    private final State state;
    /** Category code → description, in the order the app lists them. */
    final Map<String, String> categories = new LinkedHashMap<>();
    final Map<Integer, Biller> billers = new LinkedHashMap<>();
    /** Provider id → logo path. */
    final Map<Integer, String> providers = new LinkedHashMap<>();
    /** Details of each bill, by the same key as State.billsDue. */
    final Map<String, Bill> bills = new LinkedHashMap<>();

    static class Biller {
        int id;
        String name;
        String categoryCode;
        String utilityCode;
        String providerCode;
        int providerId;
        String referenceLabel;
        /** "prefix|regex" of the account number. */
        String accountFormat;
        String currencies;
        /** "Y" when the amount due is looked up before paying. */
        String lookup;
        String scheduled;
        /** Top-up packages by plan; empty for a biller without packages. */
        final Map<String, List<Map<String, Object>>> packages = new LinkedHashMap<>();
    }

    static class Bill {
        String invoiceNo;
        String currency;
        String dueDate;
    }

    UtilityRoutes(Backend backend) {
        this.state = backend.state;
        seed();

        backend.on("GET", "utility-merchants", this::utilityMerchants);
        backend.on("GET", "utility-merchants/{id}", this::utilityMerchant);
        backend.on("POST", "utility-merchants/{id}", this::utilityMerchant);
        backend.on("GET", "utility-providers/{id}", this::provider);
        backend.on("GET", "reload-merchants", this::reloadMerchants);
        backend.on("GET", "reload-merchants/packages/{id}", this::packages);
        backend.on("GET", "bills/banhji/{account}", this::banhji);
        backend.on("POST", "bills/bill24", this::bill24);
    }

    private void seed() {
        categories.put("UTILITY", "Water and electricity");
        categories.put("TELCO", "Mobile top-up");
        providers.put(1, "providers/banhji.png");
        providers.put(2, "providers/bill24.png");
        providers.put(3, "providers/telco.png");

        biller(301, "Phnom Penh Water Supply", "UTILITY", "PPWSA", BANHJI, 1, "Customer No", "|\\d{8}", "USD|KHR", "Y");
        biller(302, "Electricite du Cambodge", "UTILITY", "EDC", BILL24, 2, "Consumer No", "|EDC\\d{6}", "USD", "Y");
        biller(303, "Siem Reap Water Supply", "UTILITY", "SRWSA", BANHJI, 1, "Customer No", "|\\d{8}", "USD|KHR", "Y");
        biller(304, "Battambang Water Supply", "UTILITY", "BBWSA", BANHJI, 1, "Customer No", "|\\d{8}", "USD|KHR", "Y");
        biller(305, "Kampot Electricity", "UTILITY", "KPE", BANHJI, 1, "Meter No", "|\\d{8}", "USD|KHR", "Y");
        biller(306, "Cintri Waste Collection", "UTILITY", "CINTRI", "DIRECT", 3, "House No", "|\\d{6}", "USD", "N");

        Biller cellcard = biller(401, "Cellcard", "TELCO", "CELC", "DIRECT", 3, "Mobile No", "0|0\\d{8,9}", "USD", "N");
        plan(cellcard, "Airtime", "AIRTIME", "1.00", "Top up $1", "5.00", "Top up $5");
        plan(cellcard, "Data", "DATA", "1.00", "1 GB for 7 days", "3.00", "5 GB for 30 days");
        Biller smart = biller(402, "Smart", "TELCO", "SMRT", "DIRECT", 3, "Mobile No", "0|0\\d{8,9}", "USD", "N");
        plan(smart, "Airtime", "AIRTIME", "2.00", "Top up $2", "10.00", "Top up $10");
        Biller metfone = biller(403, "Metfone", "TELCO", "METF", "DIRECT", 3, "Mobile No", "0|0\\d{8,9}", "USD", "N");
        plan(metfone, "Airtime", "AIRTIME", "1.00", "Top up $1", "2.00", "Top up $2");

        bill(301, "10020030", 25.50, "USD", "INV-301-0001", "25-01-2026");
        bill(303, "20030040", 48000, "KHR", "INV-303-0001", "28-01-2026");
        bill(302, "EDC123456", 42.00, "USD", "EDC-INV-9001", "30-01-2026");

        for (Map<String, Object> category : categoryList(null)) {
            state.utilityCategories.add(category);
        }
    }

    private Biller biller(int id, String name, String category, String code, String provider, int providerId,
                          String label, String format, String currencies, String lookup) {
        Biller biller = new Biller();
        biller.id = id;
        biller.name = name;
        biller.categoryCode = category;
        biller.utilityCode = code;
        biller.providerCode = provider;
        biller.providerId = providerId;
        biller.referenceLabel = label;
        biller.accountFormat = format;
        biller.currencies = currencies;
        biller.lookup = lookup;
        biller.scheduled = BANHJI.equals(provider) ? "N" : "Y";
        billers.put(id, biller);
        State.Account account = new State.Account();
        account.upid = "UUP" + id;
        account.bankName = name;
        account.accountNumber = String.valueOf(800000 + id);
        account.nickName = name;
        account.isDefault = true;
        state.merchantAccounts.put(account.upid, account);
        return biller;
    }

    /** Two packages of one plan: amount and name of each. */
    private static void plan(Biller biller, String plan, String category, String amount1, String name1,
                             String amount2, String name2) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] item : new String[][]{{amount1, name1}, {amount2, name2}}) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", biller.id * 100 + biller.packages.size() * 10 + list.size() + 1);
            json.put("currencyType", biller.currencies);
            json.put("isDiscountEnable", "N");
            json.put("packageAmount", item[0]);
            json.put("packageCategory", category);
            json.put("packageName", item[1]);
            list.add(json);
        }
        biller.packages.put(plan, list);
    }

    private void bill(int billerId, String account, double due, String currency, String invoiceNo, String dueDate) {
        Bill bill = new Bill();
        bill.invoiceNo = invoiceNo;
        bill.currency = currency;
        bill.dueDate = dueDate;
        bills.put(billerId + "/" + account, bill);
        state.billsDue.put(billerId + "/" + account, due);
    }

    /**
     * Lowers what is due on a looked-up bill by a payment of that amount (never below zero).
     * Returns null when done, or the reason the payment can't be taken: an account the biller
     * has no bill for, or more than is due. Billers that don't look bills up take any account.
     */
    static String settleBill(State state, int utilityMerchantId, String accountNo, double amount) {
        String key = utilityMerchantId + "/" + (accountNo == null ? "" : accountNo.trim());
        Double due = state.billsDue.get(key);
        if (due == null) {
            boolean looksUp = false;
            for (String known : state.billsDue.keySet()) {
                looksUp |= known.startsWith(utilityMerchantId + "/");
            }
            return looksUp ? "No bill was found for this account number" : null;
        }
        if (amount > due + 0.005) {
            return "The amount is more than the amount due";
        }
        state.billsDue.put(key, Math.max(0, due - amount));
        return null;
    }

    private Map<String, Object> billerJson(Biller biller) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("utilityMerchantId", biller.id);
        json.put("utilityMerchantName", biller.name);
        json.put("utilityCode", biller.utilityCode);
        json.put("utilityCategoryCode", biller.categoryCode);
        json.put("utilityCategoryDescription", categories.get(biller.categoryCode));
        json.put("utilityCategoryId", new ArrayList<>(categories.keySet()).indexOf(biller.categoryCode) + 1);
        json.put("utilityProviderCode", biller.providerCode);
        json.put("utilityProviderId", biller.providerId);
        json.put("referenceAccountLabel", biller.referenceLabel);
        json.put("accountFormat", biller.accountFormat);
        json.put("allowedCurrencies", biller.currencies);
        json.put("isAdditionalApiRequired", biller.lookup);
        json.put("scheduledPaymentEnabled", biller.scheduled);
        json.put("favouriteEnabled", "Y");
        json.put("packageCountIsAvalable", biller.packages.isEmpty() ? "N" : "Y");
        json.put("logoImagePath", "billers/" + biller.id + "/logo.png");
        json.put("status", "A");
        json.put("visibility", "Y");
        json.put("search", true);
        return json;
    }

    /** The categories with their billers (UtilityMerchantCategoryResponse); only those with packages when asked. */
    private List<Map<String, Object>> categoryList(Boolean withPackages) {
        List<Map<String, Object>> result = new ArrayList<>();
        int id = 0;
        for (Map.Entry<String, String> category : categories.entrySet()) {
            id++;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Biller biller : billers.values()) {
                if (biller.categoryCode.equals(category.getKey())
                        && (withPackages == null || withPackages != biller.packages.isEmpty())) {
                    list.add(billerJson(biller));
                }
            }
            if (!list.isEmpty()) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", id);
                json.put("code", category.getKey());
                json.put("description", category.getValue());
                json.put("merchantList", list);
                result.add(json);
            }
        }
        return result;
    }

    /**
     * utility-merchants?user=NAME: every category with its billers (State.utilityCategories). Without
     * a user: the billers the signed-in customer has paid (CustomerRelatedUtilityMerchant), for the
     * history filter.
     */
    private Reply utilityMerchants(Backend.Call call) {
        if (call.query("user") != null) {
            call.requireToken();
            return Reply.ok(state.utilityCategories);
        }
        State.Customer customer = call.customer();
        List<Map<String, Object>> paid = new ArrayList<>();
        for (Biller biller : billers.values()) {
            for (State.Transaction transaction : customer.transactions) {
                if (biller.name.equalsIgnoreCase(transaction.payee) || biller.utilityCode.equalsIgnoreCase(transaction.payee)
                        || ("UUP" + biller.id).equals(transaction.payee)) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("utilityMerchantCode", biller.utilityCode);
                    json.put("utilityMerchantName", biller.name);
                    paid.add(json);
                    break;
                }
            }
        }
        return Reply.ok(paid);
    }

    private Biller find(Backend.Call call) {
        try {
            return billers.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply utilityMerchant(Backend.Call call) {
        call.requireToken();
        Biller biller = find(call);
        return biller == null ? Reply.error("404", "No such biller") : Reply.ok(billerJson(biller));
    }

    private Reply provider(Backend.Call call) {
        call.requireToken();
        String logo;
        try {
            logo = providers.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            logo = null;
        }
        if (logo == null) {
            return Reply.error("404", "No such provider");
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("logo", logo);
        return Reply.ok(json);
    }

    private Reply reloadMerchants(Backend.Call call) {
        call.requireToken();
        return Reply.ok(categoryList(true));
    }

    /** The plans of a top-up merchant (UtilityPackageCategory), each with its packages. */
    private Reply packages(Backend.Call call) {
        call.requireToken();
        Biller biller = find(call);
        if (biller == null || biller.packages.isEmpty()) {
            return Reply.error("404", "This merchant has no top-up packages");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> plan : biller.packages.entrySet()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("utilityCategory", plan.getKey());
            json.put("utilityPackages", plan.getValue());
            result.add(json);
        }
        return Reply.ok(result);
    }

    private static String money(double amount, String currency) {
        return "KHR".equals(currency) ? String.format(Locale.ROOT, "%.0f", amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    /** bills/banhji/{account}: what is due on the account at a BanhJi biller (BanhjiOutstanding). */
    private Reply banhji(Backend.Call call) {
        call.customer();
        String account = call.path("account").trim();
        for (Map.Entry<String, Bill> entry : bills.entrySet()) {
            Biller biller = billers.get(Integer.parseInt(entry.getKey().substring(0, entry.getKey().indexOf('/'))));
            if (BANHJI.equals(biller.providerCode) && entry.getKey().endsWith("/" + account)) {
                double due = state.billsDue.get(entry.getKey());
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("amountRemained", money(due, entry.getValue().currency));
                json.put("currency", entry.getValue().currency);
                json.put("dueDate", due > 0 ? entry.getValue().dueDate : null);
                return Reply.ok(json);
            }
        }
        return Reply.error("404", "No bill was found for account number " + account);
    }

    /**
     * bills/bill24 (Bill24OutstandingRequest): the open invoice of a bill code at a Bill24
     * biller, one entry for each currency it can be paid in; none once it is paid.
     */
    private Reply bill24(Backend.Call call) {
        call.customer();
        JsonObject body = call.json();
        String code = body.has("billCode") ? body.get("billCode").getAsString().trim() : "";
        String merchantId = body.has("utilityMerchantId") ? body.get("utilityMerchantId").getAsString() : "";
        String key = merchantId + "/" + code;
        Bill bill = bills.get(key);
        if (bill == null) {
            return Reply.error("404", "No bill was found for bill code " + code);
        }
        double due = state.billsDue.get(key);
        List<Map<String, Object>> entries = new ArrayList<>();
        if (due > 0) {
            // Bill24 writes each amount as "CURRENCY amount"; its fee is added to what is due.
            String total = bill.currency + " " + money(due + BILL24_FEE, bill.currency);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("currency", bill.currency);
            json.put("dueDate", bill.dueDate);
            json.put("feeAmount", bill.currency + " " + money(BILL24_FEE, bill.currency));
            json.put("invoiceAmount", bill.currency + " " + money(due, bill.currency));
            json.put("invoiceNo", bill.invoiceNo);
            json.put("minAmount", bill.currency + " " + money(due, bill.currency));
            json.put("maxAmount", bill.currency + " " + money(due, bill.currency));
            json.put("totalOutstanding", total);
            json.put("paymentToken", bill.invoiceNo + "-" + money(due, bill.currency));
            json.put("allowPartialPayment", false);
            json.put("allowExceedPayment", false);
            entries.add(json);
        }
        return Reply.ok(entries);
    }
}
