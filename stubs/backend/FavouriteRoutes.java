/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 * Favourites (saved transfer beneficiaries, merchants and billers) and scheduled payments.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;

class FavouriteRoutes {

    /** The favourite kinds: path segment of favourites/{type} (MerchantType name, lower case) and list type. */
    static final String FUND_TRANSFER = "fund_transfer";
    static final String MERCHANT = "normal_merchant";
    static final String UTILITY = "utility_merchant";
    private static final Map<String, String> LIST_TYPES = new LinkedHashMap<>();

    static {
        LIST_TYPES.put(FUND_TRANSFER, "FUND_TRANSFER");
        LIST_TYPES.put(UTILITY, "UTILITY_MERCHANTS");
        LIST_TYPES.put(MERCHANT, "MERCHANTS");
    }

    static final String SCHEDULE_TRANSFER = "SHEDULE_PAYMENT_FUND_TRANSFER";
    static final String SCHEDULE_BILL = "SHEDULE_BILL_PAYMENT";
    static final List<String> FREQUENCIES = Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "YEARLY");
    /** The schedule dates as the app sends and reads them. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final State state;
    /** Every customer's favourites, by id. */
    private final Map<Integer, Favourite> favourites = new LinkedHashMap<>();
    private final Map<Integer, Schedule> schedules = new LinkedHashMap<>();
    private int nextFavouriteId = 1;
    private int nextScheduleId = 1;

    /** One saved payee: its kind, owner, nickname and the details the app reads back. */
    static class Favourite {
        int id;
        String type;
        String owner;
        String nickname;
        /** Fund transfer: bank id and account or mobile; merchant: UPID; utility: merchant id and account. */
        int bankId;
        String accountNo;
        String mobile;
        String beneficiaryName;
        String txnChannel;
        String merchantUpid;
        int utilityMerchantId;
        String utilityAccountNo;
    }

    /** One scheduled payment. */
    static class Schedule {
        int id;
        String owner;
        String type;
        String payerUpid;
        String payerAccountNo;
        String payeeAccount;
        String payeeMobile;
        String payeeName;
        int payeeBankId;
        String txnChannel;
        int utilityMerchantId;
        String currency;
        String amount;
        String frequency;
        Date start;
        Date end;
        String status = "A";
    }

    FavouriteRoutes(Backend backend) {
        this.state = backend.state;
        backend.on("GET", "customers/{username}/favourites", this::list);
        backend.on("POST", "favourites/check", this::check);
        backend.on("POST", "favourites/{type}", this::add);
        backend.on("GET", "favourites/{type}/{id}", this::get);
        backend.on("PUT", "favourites/{type}/{id}", this::update);
        backend.on("DELETE", "favourites/{type}/{id}", this::delete);
        backend.on("GET", "schedules", this::schedules);
        backend.on("POST", "schedules", this::addSchedule);
        backend.on("PUT", "schedules/{id}", this::updateSchedule);
        backend.on("DELETE", "schedules/{id}", this::deleteSchedule);
        state.favouritesOf = customer -> {
            Map<String, String> mine = new LinkedHashMap<>();
            for (Favourite favourite : favourites.values()) {
                if (favourite.owner.equals(customer.username)) {
                    mine.put(favourite.nickname, FUND_TRANSFER.equals(favourite.type) ? (empty(favourite.accountNo) ? favourite.mobile : favourite.accountNo)
                            : MERCHANT.equals(favourite.type) ? favourite.merchantUpid : favourite.utilityAccountNo);
                }
            }
            return mine;
        };
        state.favouriteAccount = (customer, id) -> {
            Favourite favourite = favourites.get(id);
            return favourite != null && favourite.owner.equals(customer.username) && FUND_TRANSFER.equals(favourite.type)
                    ? favourite.accountNo : null;
        };
        seed();
    }

    /** The test customer's monthly electricity bill, whose schedule ended last month. */
    private void seed() {
        Customer dara = state.customers.get(State.TEST_USER);
        Schedule schedule = new Schedule();
        schedule.id = nextScheduleId++;
        schedule.owner = dara.username;
        schedule.type = SCHEDULE_BILL;
        Account payer = dara.accounts.get(0);
        schedule.payerUpid = payer.upid;
        schedule.payerAccountNo = payer.accountNumber;
        schedule.utilityMerchantId = 302;
        schedule.payeeAccount = "EDC004242";
        schedule.currency = "USD";
        schedule.amount = "35.00";
        schedule.frequency = "MONTHLY";
        long now = System.currentTimeMillis();
        schedule.start = new Date(now - 180 * DAY);
        schedule.end = new Date(now - 30 * DAY);
        schedules.put(schedule.id, schedule);
    }

    // ---- Favourites ----

    private Reply list(Backend.Call call) {
        Customer customer = call.customer();
        if (!customer.username.equals(call.path("username"))) {
            return Reply.error("403", "Not your favourites");
        }
        List<Map<String, Object>> categories = new ArrayList<>();
        for (Map.Entry<String, String> kind : LIST_TYPES.entrySet()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Favourite favourite : favourites.values()) {
                if (favourite.owner.equals(customer.username) && favourite.type.equals(kind.getKey())) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", String.valueOf(favourite.id));
                    item.put("name", favourite.nickname);
                    item.put("logo", logo(favourite));
                    item.put("logoImagePath", logo(favourite));
                    item.put("isVisible", "Y");
                    items.add(item);
                }
            }
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("type", kind.getValue());
            category.put("favouriteResponses", items);
            categories.add(category);
        }
        return Reply.ok(categories);
    }

    private Reply add(Backend.Call call) {
        Customer customer = call.customer();
        String type = call.path("type");
        if (!LIST_TYPES.containsKey(type)) {
            return Reply.error("404", "Unknown favourite type");
        }
        Favourite favourite = new Favourite();
        favourite.type = type;
        favourite.owner = customer.username;
        Reply refused = fill(favourite, call.json());
        if (refused != null) {
            return refused;
        }
        for (Favourite other : favourites.values()) {
            if (other.owner.equals(customer.username) && samePayee(other, favourite)) {
                return Reply.error("409", "This payee is already in your favourites as " + other.nickname);
            }
        }
        favourite.id = nextFavouriteId++;
        favourites.put(favourite.id, favourite);
        return Reply.ok(details(favourite));
    }

    private Reply get(Backend.Call call) {
        Favourite favourite = own(call);
        return favourite == null ? notFound() : Reply.ok(details(favourite));
    }

    /** Only the nickname (and the channel of a transfer) changes: the payee stays what was saved. */
    private Reply update(Backend.Call call) {
        Favourite favourite = own(call);
        if (favourite == null) {
            return notFound();
        }
        JsonObject body = call.json();
        String nickname = text(body, "nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            return Reply.error("400", "A nickname is required");
        }
        favourite.nickname = nickname;
        if (FUND_TRANSFER.equals(favourite.type) && text(body, "txnChannel") != null) {
            favourite.txnChannel = text(body, "txnChannel");
        }
        return Reply.ok(details(favourite));
    }

    private Reply delete(Backend.Call call) {
        Favourite favourite = own(call);
        if (favourite == null) {
            return notFound();
        }
        favourites.remove(favourite.id);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("message", favourite.nickname + " was removed from your favourites");
        return Reply.ok(result);
    }

    /**
     * After a payment the app asks whether the payee is a favourite already ("Y": it then offers
     * no "add to favourites"; "N": it does) and whether a bill reminder exists; "NA" where the
     * question doesn't apply.
     */
    private Reply check(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        String favType = text(body, "favType");
        Favourite payee = new Favourite();
        if ("FUND_TRANSFER".equals(favType) && body.has("checkFTFavRequest")) {
            JsonObject request = body.getAsJsonObject("checkFTFavRequest");
            payee.type = FUND_TRANSFER;
            payee.bankId = number(request, "bankId");
            payee.accountNo = text(request, "bankAccountNo");
            payee.mobile = text(request, "payeeMobile");
        } else if ("MERCHANTS".equals(favType) && body.has("checkMerchanFavRequest")) {
            payee.type = MERCHANT;
            payee.merchantUpid = text(body.getAsJsonObject("checkMerchanFavRequest"), "merchantUpid");
        } else if ("UTILITY_MERCHANTS".equals(favType) && body.has("checkUtilityFavRequest")) {
            JsonObject request = body.getAsJsonObject("checkUtilityFavRequest");
            payee.type = UTILITY;
            payee.utilityMerchantId = number(request, "utilityMerchantId");
            payee.utilityAccountNo = text(request, "utilityAccountNo");
        }
        String exists = "NA";
        if (payee.type != null) {
            exists = "N";
            for (Favourite favourite : favourites.values()) {
                if (favourite.owner.equals(customer.username) && samePayee(favourite, payee)) {
                    exists = "Y";
                }
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("isCustomerFavouriteExists", exists);
        result.put("isBillpresentmentExists", "NA");
        result.put("favType", favType);
        return Reply.ok(result);
    }

    /** Reads the request of one kind into the favourite; an error reply where a value is missing or wrong. */
    private Reply fill(Favourite favourite, JsonObject body) {
        favourite.nickname = text(body, "nickname");
        if (favourite.nickname == null || favourite.nickname.trim().isEmpty()) {
            return Reply.error("400", "A nickname is required");
        }
        if (FUND_TRANSFER.equals(favourite.type)) {
            favourite.bankId = number(body, "payeeBankId");
            favourite.accountNo = text(body, "payeeAccountNo");
            favourite.mobile = text(body, "payeeMobile");
            favourite.beneficiaryName = text(body, "beneficiaryName");
            favourite.txnChannel = text(body, "txnChannel");
            Map<String, String> bank = bank(favourite.bankId);
            if (bank == null) {
                return Reply.error("400", "Unknown bank");
            }
            if (empty(favourite.accountNo) && empty(favourite.mobile)) {
                return Reply.error("400", "An account number or a mobile number is required");
            }
            Object regex = bank.get("accountRegexPattern");
            if (!empty(favourite.accountNo) && regex != null && !favourite.accountNo.matches(regex.toString())) {
                return Reply.error("400", "Invalid beneficiary account number");
            }
            if (empty(favourite.beneficiaryName)) {
                return Reply.error("400", "The beneficiary name is required");
            }
        } else if (MERCHANT.equals(favourite.type)) {
            favourite.merchantUpid = text(body, "merchantUpid");
            if (state.accountByUpid(favourite.merchantUpid) == null) {
                return Reply.error("400", "Unknown merchant");
            }
        } else {
            favourite.utilityMerchantId = number(body, "utilityMerchantId");
            favourite.utilityAccountNo = text(body, "utilityCustAccountNo");
            if (favourite.utilityMerchantId == 0) {
                return Reply.error("400", "The biller is required");
            }
            if (empty(favourite.utilityAccountNo)) {
                return Reply.error("400", "The account number is required");
            }
        }
        return null;
    }

    private static boolean samePayee(Favourite a, Favourite b) {
        if (!a.type.equals(b.type)) {
            return false;
        }
        if (FUND_TRANSFER.equals(a.type)) {
            return a.bankId == b.bankId && (same(a.accountNo, b.accountNo) || same(a.mobile, b.mobile));
        }
        if (MERCHANT.equals(a.type)) {
            return same(a.merchantUpid, b.merchantUpid);
        }
        return a.utilityMerchantId == b.utilityMerchantId && same(a.utilityAccountNo, b.utilityAccountNo);
    }

    /** The favourite as the app reads it back (FundTransferFavResponse, MerchantFavResponse, UtilityMerchantFavResponse). */
    private Map<String, Object> details(Favourite favourite) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (FUND_TRANSFER.equals(favourite.type)) {
            Map<String, String> bank = bank(favourite.bankId);
            boolean accountBased = !empty(favourite.accountNo);
            json.put("beneficiaryId", favourite.id);
            json.put("beneficiaryName", favourite.beneficiaryName);
            json.put("beneficiaryAccountNo", accountBased ? censor(favourite.accountNo) : null);
            json.put("unCensoredBeneficiaryAccountNo", favourite.accountNo);
            json.put("beneficiaryBankId", String.valueOf(favourite.bankId));
            json.put("beneficiaryBank", bank == null ? null : bank.get("name"));
            json.put("beneficiaryBankLogo", bank == null ? null : bank.get("logoImagePath"));
            json.put("beneficiaryMobileNo", favourite.mobile);
            json.put("payeeMobile", favourite.mobile);
            json.put("isBankAccountBased", accountBased ? "Y" : "N");
            json.put("isRftEnabled", flag(bank, "isRftEnabled"));
            json.put("isFastEnabled", flag(bank, "isFastEnabled"));
            json.put("isBakongEnabled", flag(bank, "isBakongEnabled"));
            json.put("txnChannel", favourite.txnChannel);
        } else if (MERCHANT.equals(favourite.type)) {
            Account account = state.accountByUpid(favourite.merchantUpid);
            Customer customer = account == null ? null : state.ownerOf(account);
            json.put("favouriteId", favourite.id);
            json.put("merchantUpid", favourite.merchantUpid);
            json.put("merchantName", customer != null ? name(customer) : account != null ? account.bankName : favourite.nickname);
            json.put("merchantLogo", null);
            json.put("logoImagePath", null);
        } else {
            Map<String, Object> merchant = utilityMerchant(favourite.utilityMerchantId);
            if (merchant != null) {
                json.putAll(merchant);
            }
            json.put("favouriteId", favourite.id);
            json.put("utilityMerchantId", favourite.utilityMerchantId);
            json.put("utilityAccountNo", favourite.utilityAccountNo);
            json.putIfAbsent("utilityMerchantName", favourite.nickname);
            json.putIfAbsent("logo", json.get("logoImagePath"));
            json.putIfAbsent("purposeType", "TELCO".equals(json.get("utilityCategoryCode")) ? "TOPUP" : "UTILITY");
            json.putIfAbsent("referenceAccountLabel", "Account number");
        }
        return json;
    }

    private String logo(Favourite favourite) {
        if (FUND_TRANSFER.equals(favourite.type)) {
            Map<String, String> bank = bank(favourite.bankId);
            return bank == null ? null : bank.get("logoImagePath");
        }
        if (UTILITY.equals(favourite.type)) {
            Map<String, Object> merchant = utilityMerchant(favourite.utilityMerchantId);
            return merchant == null || merchant.get("logoImagePath") == null ? null : merchant.get("logoImagePath").toString();
        }
        return null;
    }

    private Favourite own(Backend.Call call) {
        Customer customer = call.customer();
        Favourite favourite;
        try {
            favourite = favourites.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            return null;
        }
        return favourite != null && favourite.owner.equals(customer.username)
                && favourite.type.equals(call.path("type")) ? favourite : null;
    }

    private static Reply notFound() {
        return Reply.error("404", "No such favourite");
    }

    /** "000111222" shows as "000***222". */
    static String censor(String account) {
        if (account == null || account.length() <= 6) {
            return account;
        }
        StringBuilder censored = new StringBuilder(account.substring(0, 3));
        for (int i = 3; i < account.length() - 3; i++) {
            censored.append('*');
        }
        return censored.append(account.substring(account.length() - 3)).toString();
    }

    // ---- Scheduled payments ----

    /** Newest first; error 335 is the app's "no schedules" answer. */
    private Reply schedules(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Schedule schedule : schedules.values()) {
            if (schedule.owner.equals(customer.username)) {
                list.add(0, json(schedule));
            }
        }
        return list.isEmpty() ? Reply.error("335", "You have no scheduled payments") : Reply.ok(list);
    }

    private Reply addSchedule(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        Schedule schedule = new Schedule();
        schedule.owner = customer.username;
        schedule.type = text(body, "schedularType");
        if (!SCHEDULE_TRANSFER.equals(schedule.type) && !SCHEDULE_BILL.equals(schedule.type)) {
            return Reply.error("400", "Unknown schedule type");
        }
        Account payer = account(customer, text(body, "customerUpid"));
        if (payer == null) {
            return Reply.error("400", "The paying account is not yours");
        }
        schedule.payerUpid = payer.upid;
        schedule.payerAccountNo = payer.accountNumber;
        schedule.payeeName = text(body, "payeeNameOrRemark");
        if (SCHEDULE_TRANSFER.equals(schedule.type)) {
            schedule.payeeBankId = number(body, "payeeBankId");
            schedule.payeeAccount = text(body, "payeeAccount");
            schedule.payeeMobile = text(body, "payeeMobile");
            schedule.txnChannel = text(body, "txnChannel");
            Map<String, String> bank = bank(schedule.payeeBankId);
            if (bank == null) {
                return Reply.error("400", "Unknown bank");
            }
            if (empty(schedule.payeeAccount) && empty(schedule.payeeMobile)) {
                return Reply.error("400", "An account number or a mobile number is required");
            }
            Object regex = bank.get("accountRegexPattern");
            if (!empty(schedule.payeeAccount) && regex != null && !schedule.payeeAccount.matches(regex.toString())) {
                return Reply.error("400", "Invalid beneficiary account number");
            }
        } else {
            schedule.utilityMerchantId = number(body, "utilityMerchantId");
            schedule.payeeAccount = text(body, "payeeAccount");
            if (schedule.utilityMerchantId == 0 || empty(schedule.payeeAccount)) {
                return Reply.error("400", "The biller and the account number are required");
            }
        }
        Reply refused = fillTerms(schedule, body);
        if (refused != null) {
            return refused;
        }
        if (schedule.start.getTime() < System.currentTimeMillis()) {
            return Reply.error("400", "The first payment must be in the future");
        }
        schedule.id = nextScheduleId++;
        schedules.put(schedule.id, schedule);
        return Reply.ok(message("Your payment is scheduled " + schedule.frequency.toLowerCase(Locale.ROOT)
                + " from " + day(schedule.start) + " to " + day(schedule.end), schedule.id));
    }

    /** An expired schedule can't be changed; the payee stays, the terms change. */
    private Reply updateSchedule(Backend.Call call) {
        Schedule schedule = ownSchedule(call);
        if (schedule == null) {
            return Reply.error("404", "No such scheduled payment");
        }
        if (schedule.end.getTime() < System.currentTimeMillis()) {
            return Reply.error("400", "This schedule has ended and can't be changed");
        }
        Schedule changed = new Schedule();
        Reply refused = fillTerms(changed, call.json());
        if (refused != null) {
            return refused;
        }
        if (!changed.start.equals(schedule.start) && changed.start.getTime() < System.currentTimeMillis()) {
            return Reply.error("400", "The first payment must be in the future");
        }
        schedule.currency = changed.currency;
        schedule.amount = changed.amount;
        schedule.frequency = changed.frequency;
        schedule.start = changed.start;
        schedule.end = changed.end;
        return Reply.ok(message("Your scheduled payment is updated", schedule.id));
    }

    private Reply deleteSchedule(Backend.Call call) {
        Schedule schedule = ownSchedule(call);
        if (schedule == null) {
            return Reply.error("404", "No such scheduled payment");
        }
        schedules.remove(schedule.id);
        return Reply.ok(message("Your scheduled payment is deleted", schedule.id));
    }

    /** Currency, amount, frequency and dates, the parts of a schedule an update may change. */
    private static Reply fillTerms(Schedule schedule, JsonObject body) {
        schedule.currency = text(body, "txn_currency_type");
        if (!Arrays.asList("USD", "KHR", "THB").contains(schedule.currency)) {
            return Reply.error("400", "Please select a currency");
        }
        try {
            double amount = Double.parseDouble(text(body, "transactionAmount"));
            if (amount <= 0) {
                return Reply.error("400", "The amount must be more than zero");
            }
            schedule.amount = String.format(Locale.ROOT, "%.2f", amount);
        } catch (RuntimeException e) {
            return Reply.error("400", "The amount is required");
        }
        schedule.frequency = text(body, "frequency");
        if (!FREQUENCIES.contains(schedule.frequency)) {
            return Reply.error("400", "Please select a frequency");
        }
        schedule.start = date(text(body, "scheduleStartDate"));
        schedule.end = date(text(body, "scheduleEndDate"));
        if (schedule.start == null || schedule.end == null) {
            return Reply.error("400", "The start and end dates are required");
        }
        if (!schedule.end.after(schedule.start)) {
            return Reply.error("400", "The end date must be after the start date");
        }
        return null;
    }

    private Schedule ownSchedule(Backend.Call call) {
        Customer customer = call.customer();
        Schedule schedule;
        try {
            schedule = schedules.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            return null;
        }
        return schedule != null && schedule.owner.equals(customer.username) ? schedule : null;
    }

    /** A schedule as the app reads it (ScheduledPayment). */
    private Map<String, Object> json(Schedule schedule) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", schedule.id);
        json.put("scheduleType", schedule.type);
        json.put("payerAccountNo", schedule.payerAccountNo);
        json.put("startDate", format(schedule.start));
        json.put("endDate", format(schedule.end));
        json.put("amount", schedule.amount);
        json.put("txnCurrencyType", schedule.currency);
        json.put("frequency", schedule.frequency);
        json.put("status", schedule.end.getTime() < System.currentTimeMillis() ? "E" : schedule.status);
        json.put("payeeNameOrRemark", schedule.payeeName);
        if (SCHEDULE_TRANSFER.equals(schedule.type)) {
            Map<String, String> bank = bank(schedule.payeeBankId);
            json.put("payeeAccountNo", schedule.payeeAccount);
            json.put("payeeMobile", schedule.payeeMobile);
            json.put("payeeBankId", schedule.payeeBankId);
            json.put("payeeBankName", bank == null ? null : bank.get("name"));
            json.put("bankLogo", bank == null ? null : bank.get("logoImagePath"));
        } else {
            Map<String, Object> merchant = utilityMerchant(schedule.utilityMerchantId);
            json.put("utilityMerchantId", schedule.utilityMerchantId);
            json.put("utilityAccNumber", schedule.payeeAccount);
            json.put("utilityMerchantName", merchant == null ? null : merchant.get("utilityMerchantName"));
            json.put("utilityMerchantLogo", merchant == null ? null : merchant.get("logoImagePath"));
        }
        return json;
    }

    private static Map<String, Object> message(String message, int id) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", Backend.SUCCESS);
        result.put("message", message);
        result.put("transactionId", String.valueOf(id));
        return result;
    }

    static Date date(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }

    // ---- Look-ups in the shared state ----

    /** The customer's own account with that UPID. */
    static Account account(Customer customer, String upid) {
        for (Account account : customer.accounts) {
            if (account.upid.equals(upid)) {
                return account;
            }
        }
        return null;
    }

    /** The bank with that id (Bank); null for an unknown one, an empty map while no bank list is published. */
    private Map<String, String> bank(int bankId) {
        if (state.banks.isEmpty()) {
            return bankId > 0 ? new LinkedHashMap<>() : null;
        }
        return state.banks.get(bankId);
    }

    /** The utility merchant with that id, wherever it stands in the utility list. */
    private Map<String, Object> utilityMerchant(int merchantId) {
        return find(state.utilityCategories, "utilityMerchantId", merchantId);
    }

    /** The first map, at any depth of the collection, whose key holds that number. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(Object tree, String key, int value) {
        if (tree instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) tree;
            Object id = map.get(key);
            if (id != null && String.valueOf(value).equals(String.valueOf(id).replaceAll("\\.0$", ""))) {
                return map;
            }
            tree = map.values();
        }
        if (tree instanceof Collection) {
            for (Object item : (Collection<Object>) tree) {
                Map<String, Object> found = find(item, key, value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- JSON helpers ----

    static String text(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static int number(JsonObject body, String key) {
        try {
            return (int) Double.parseDouble(text(body, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    private static String flag(Map<String, String> bank, String key) {
        return bank == null || bank.get(key) == null ? "N" : bank.get(key);
    }

    static String name(Customer customer) {
        return ((customer.firstName == null ? "" : customer.firstName) + " "
                + (customer.lastName == null ? "" : customer.lastName)).trim();
    }
}
