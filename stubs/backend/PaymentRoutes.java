/*
 * Backend stand-in (see Backend): the payment screen's server side. The payer's accounts, the bank
 * list, payment purposes, beneficiary account validation, transaction limits, fees, the secure
 * payments themselves (bank transfer, payment to a customer or merchant upid, send to a mobile
 * number, web checkout / instrument, utility bill), the send-to-anyone contact and payee-name
 * lookups, and the web-checkout payment info. Payments come encrypted (PaymentSecureRequest) with a
 * key made from the caller's access token, as the app's PayloadCipher makes it.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Instrument;

class PaymentRoutes {

    /** Units of each currency per US dollar. */
    static final Map<String, Double> RATES = new LinkedHashMap<>();
    /** Per transaction type, in USD: minimum and maximum per transaction, maximum per day. */
    static final Map<String, double[]> LIMITS = new HashMap<>();
    /** Refusal codes: an amount outside the limits, and a balance that can't cover amount + fee. */
    static final String OUT_OF_LIMITS = "061";
    static final String INSUFFICIENT_FUNDS = "051";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Payee-name look-ups a customer may make per day. */
    static final int PAYEE_NAME_LOOKUPS = 10;

    static {
        RATES.put("USD", 1.0);
        RATES.put("KHR", 4000.0);
        RATES.put("THB", 35.0);
        LIMITS.put("FUND_TRANSFER", new double[]{1.00, 1000.00, 2000.00});
        LIMITS.put("SEND_ANYONE", new double[]{1.00, 500.00, 1000.00});
        LIMITS.put("CUSTOMER_MERCHANT", new double[]{0.10, 1000.00, 3000.00});
        LIMITS.put("INSTRUMENT_PAYMENT", new double[]{0.10, 1000.00, 3000.00});
        LIMITS.put("UTILITY_PAYMENT", new double[]{0.10, 1000.00, 3000.00});
    }

    /** Hours (server time) in which transfers through the interbank networks go straight out. */
    static final int NETWORK_OPENS = 8;
    static final int NETWORK_CLOSES = 20;
    /** Fees in USD: to another person's bank account, and to a mobile number that is no customer. */
    static final double TRANSFER_FEE = 0.50;
    static final double SEND_ANYONE_FEE = 1.00;

    private final State state;
    /** Accounts at banks outside iPay that the payment networks can validate: number → holder. */
    final Map<String, String> externalAccounts = new LinkedHashMap<>();
    /** Purposes by transaction type: the first is the default; a type with one purpose has it fixed. */
    final Map<String, List<String>> purposes = new LinkedHashMap<>();
    private final Map<String, Integer> payeeNameLookups = new HashMap<>();

    PaymentRoutes(Backend backend) {
        this.state = backend.state;
        addBank(1, "ABA Bank", "ABAAKHPP", "^\\d{9}$", "Y", "N", "N", "N");
        addBank(2, "ACLEDA Bank", "ACLBKHPP", "^\\d{12}$", "Y", "N", "N", "N");
        addBank(3, "iPay Wallet", "IPAYKHPP", "^\\d{9}$", "Y", "N", "N", "N");
        addBank(4, "Canadia Bank", "CADIKHPP", "^\\d{10}$", "N", "Y", "Y", "Y");
        externalAccounts.put("1234567890", "Vannak Chea");
        purposes.put("FUND_TRANSFER", Arrays.asList("Family support", "Salary", "Rent", "Loan repayment", "Goods and services"));
        purposes.put("NORMAL_MERCHANT", Arrays.asList("Purchase of goods", "Services", "Donation"));
        purposes.put("INSTRUMENT_MERCHANT", purposes.get("NORMAL_MERCHANT"));
        purposes.put("INSTRUMENT_PAY", Arrays.asList("Online purchase"));
        purposes.put("CUSTOMER_PAYMENT", Arrays.asList("Family support", "Gift", "Shared expenses"));
        purposes.put("UTILITY_MERCHANT", Arrays.asList("Bill payment"));
        purposes.put("TELCO", Arrays.asList("Mobile top-up"));
        purposes.put("TOPUP", Arrays.asList("Mobile top-up"));
        purposes.put("BAKONG_TOPUP", Arrays.asList("Wallet top-up"));

        // A second customer to pay, and a web shop with a checkout waiting for Dara.
        Customer sophea = state.addCustomer("sophea", "Sophea@2024");
        sophea.firstName = "Sophea";
        sophea.lastName = "Chan";
        sophea.phone = "85570112233";
        sophea.kycStatus = "A";
        state.addAccount(sophea, "iPay Wallet", "100200301", 80.00);
        state.addAccount(sophea, "ACLEDA Bank", "000123456789", 300.00);
        Account shop = new Account();
        shop.upid = "MUP300001";
        shop.bankName = "Angkor Mart Online";
        shop.accountNumber = "300001";
        state.merchantAccounts.put(shop.upid, shop);
        Instrument checkout = new Instrument();
        checkout.reference = "WEB-700001";
        checkout.name = "Angkor Mart Online";
        checkout.upid = shop.upid;
        checkout.logoImagePath = "merchants/angkor-mart/logo.png";
        checkout.amount = 12.50;
        checkout.customer = State.TEST_USER;
        checkout.oneOff = true;
        state.instruments.put(checkout.reference, checkout);

        backend.on("GET", "customers/{customerId}/bank-accounts", this::payerAccounts);
        backend.on("GET", "banks", this::banks);
        backend.on("GET", "purposes/{type}", this::purposes);
        backend.on("POST", "accounts/validate", this::validateAccount);
        backend.on("POST", "accounts/validate-network", this::validateAccount);
        backend.on("POST", "transactions/limits", this::limits);
        backend.on("GET", "transactions/time-check", this::timeCheck);
        backend.on("POST", "fees/{kind}", this::fee);
        backend.on("POST", "payments/fund-transfer", call -> pay(call, "fund-transfer"));
        backend.on("POST", "payments/merchant", call -> pay(call, "merchant"));
        backend.on("POST", "payments/external-transfer", call -> pay(call, "secondary"));
        backend.on("POST", "payments/web-merchant", call -> pay(call, "web"));
        backend.on("POST", "payments/utility", call -> pay(call, "utility"));
        backend.on("POST", "customers/{user}/contacts", this::contacts);
        backend.on("GET", "customers/payee-name/{number}", this::payeeName);
    }

    private void addBank(int id, String name, String code, String regex, String validation,
                         String rft, String fast, String bakong) {
        Map<String, String> bank = new LinkedHashMap<>();
        bank.put("id", String.valueOf(id));
        bank.put("name", name);
        bank.put("shortName", code.substring(0, 4));
        bank.put("code", code);
        bank.put("accountRegexPattern", regex);
        bank.put("accValidationRequired", validation);
        bank.put("isRftEnabled", rft);
        bank.put("isFastEnabled", fast);
        bank.put("isBakongEnabled", bakong);
        bank.put("standingOrderEnabled", "N");
        bank.put("fixedDepositEnabled", "N");
        state.banks.put(id, bank);
    }

    // ---- what the payment screen loads ----

    /** The signed-in customer's accounts, as AssociatedBankAccount. */
    private Reply payerAccounts(Backend.Call call) {
        Customer customer = call.customer();
        if (!String.valueOf(customer.customerId).equals(call.path("customerId"))) {
            return Reply.error("403", "These accounts belong to another customer.");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Account account : customer.accounts) {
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
            // What the bank screens read (BankAccount): balance, currency, upid and full number.
            json.put("availableAmmount", String.format(Locale.ROOT, "%.2f", account.balance));
            json.put("currency", account.currency);
            json.put("upId", account.upid);
            json.put("bankAccountNumber", account.accountNumber);
            json.put("isDba", "N");
            json.put("isSavingsScheme", account.savingsScheme ? "Y" : "N");
            json.put("fullKycStatus", "A".equals(customer.kycStatus) ? "Y" : "N");
            list.add(json);
        }
        return Reply.ok(list);
    }

    private Reply banks(Backend.Call call) {
        call.requireToken();
        if (state.bankListRefusal != null) {
            return Reply.error(null, state.bankListRefusal);
        }
        return Reply.ok(new ArrayList<>(state.banks.values()));
    }

    private Reply purposes(Backend.Call call) {
        call.requireToken();
        List<String> remarks = purposes.get(call.path("type"));
        if (remarks == null) {
            return Reply.error("404", "No purposes for " + call.path("type"));
        }
        boolean fixed = remarks.size() == 1;
        List<Map<String, Object>> list = new ArrayList<>();
        for (String remark : remarks) {
            Map<String, Object> purpose = new LinkedHashMap<>();
            purpose.put("id", list.size() + 1);
            purpose.put("remark", remark);
            purpose.put("status", "A");
            purpose.put("transactionType", call.path("type"));
            purpose.put("isDefault", list.isEmpty() ? "Y" : "N");
            purpose.put("isFreezed", fixed ? "Y" : "N");
            list.add(purpose);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("isDefault", "Y");
        response.put("defaultPurpose", remarks.get(0));
        response.put("isFreezed", fixed ? "Y" : "N");
        response.put("freezedPurpose", fixed ? remarks.get(0) : null);
        response.put("transactionPurpose", list);
        return Reply.ok(response);
    }

    /**
     * An account number at a bank (by id, or code): "A" with the holder's name when the bank has
     * it, "I" when not. Answers both AccountValidationResponse and the KYC fields of
     * BakongAccountValidationResponse.
     */
    private Reply validateAccount(Backend.Call call) {
        call.customer();
        JsonObject body = call.json();
        Map<String, String> bank = bank(body);
        if (bank == null) {
            return Reply.error("404", "Unknown bank.");
        }
        String number = string(body, "account");
        Map<String, Object> result = new LinkedHashMap<>();
        String holder = holder(bank, number);
        result.put("status", holder != null ? "A" : "I");
        result.put("customer_name", holder);
        result.put("kycStatus", holder != null ? "FULL_KYC" : null);
        return Reply.ok(result);
    }

    private Map<String, String> bank(JsonObject body) {
        int id = body.has("bankId") ? body.get("bankId").getAsInt() : 0;
        String code = string(body, "bankCode");
        for (Map<String, String> bank : state.banks.values()) {
            if (bank.get("id").equals(String.valueOf(id)) || bank.get("code").equals(code)) {
                return bank;
            }
        }
        return null;
    }

    /** The name on the account at that bank, or null when there is no such account. */
    private String holder(Map<String, String> bank, String number) {
        Account account = bankAccount(bank, number);
        if (account != null) {
            Customer owner = state.ownerOf(account);
            return owner.firstName + " " + owner.lastName;
        }
        return "N".equals(bank.get("accValidationRequired")) ? externalAccounts.get(number) : null;
    }

    private Account bankAccount(Map<String, String> bank, String number) {
        for (Customer customer : state.customers.values()) {
            for (Account account : customer.accounts) {
                if (bank.get("name").equals(account.bankName) && account.accountNumber.equals(number)) {
                    return account;
                }
            }
        }
        return null;
    }

    // ---- limits and fees ----

    /** TransactionLimits of the payer account for a transaction type, in the currency asked for. */
    private Reply limits(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject body = call.json();
        Account payer = payer(customer, string(body, "payer"));
        if (payer == null) {
            return Reply.error("404", "The paying account was not found.");
        }
        String currency = currency(body);
        double[] limits = LIMITS.getOrDefault(string(body, "transactionType"), LIMITS.get("CUSTOMER_MERCHANT"));
        double spent = spentToday(customer);
        double rate = RATES.get(currency);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("min_per_transaction_amount", money(limits[0] * rate));
        result.put("max_per_transaction_amount", money(Math.max(0, Math.min(limits[1], limits[2] - spent)) * rate));
        result.put("max_daily_transaction_amount", money(limits[2] * rate));
        result.put("total_daily_transaction", money(spent * rate));
        result.put("total_available_amount", money(convert(payer.balance, payer.currency, currency)));
        return Reply.ok(result);
    }

    /** FtExternalTImeChek: whether an interbank (FAST) transfer goes out now, and the hours it does. */
    private Reply timeCheck(Backend.Call call) {
        call.customer();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("isTxnPossible", hour >= NETWORK_OPENS && hour < NETWORK_CLOSES ? "Y" : "N");
        result.put("fromHour", String.format(Locale.ROOT, "%02d:00", NETWORK_OPENS));
        result.put("toHour", String.format(Locale.ROOT, "%02d:00", NETWORK_CLOSES));
        return Reply.ok(result);
    }

    /** The fee of a payment (FeesResponse), once it passes the checks a payment must pass. */
    private Reply fee(Backend.Call call) {
        Customer customer = call.customer();
        String kind = call.path("kind");
        JsonObject request = decrypt(call);
        if (request == null) {
            return Reply.error("400", "The payment request could not be read.");
        }
        if ("transaction".equals(kind)) {
            kind = "fund-transfer";
        }
        Payment payment = new Payment(customer, kind, request);
        if (payment.check() != null) {
            return payment.refusal;
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("transactionFee", money(payment.fee));
        return Reply.ok(result);
    }

    // ---- payments ----

    private Reply pay(Backend.Call call, String kind) {
        Customer customer = call.customer();
        JsonObject request = decrypt(call);
        if (request == null) {
            return Reply.error("400", "The payment request could not be read.");
        }
        Payment payment = new Payment(customer, kind, request);
        if (payment.check() != null) {
            return payment.refusal;
        }
        // What else the payment pays (a payment request, a bill share, a gift) is settled first.
        String settles = string(request, "additionalKey") != null ? string(request, "additionalKey")
                : "Y".equals(string(request, "isGiftPayment")) ? "GIFT" : null;
        String refusal = "utility".equals(kind)
                ? UtilityRoutes.settleBill(state, request.get("utilityMerchantId").getAsInt(), string(request, "utilityCustAccountNo"), payment.amount)
                : state.settle(settles, customer, request);
        if (refusal != null) {
            return Reply.error("400", refusal);
        }
        return Reply.ok(payment.execute());
    }

    /** One payment request: its payer, payee, amount and fee, checked and then carried out. */
    private class Payment {
        final Customer customer;
        final String kind;
        final JsonObject request;
        Account payer;
        /** The account credited, or null when the money leaves iPay (another bank, a non-customer). */
        Account payee;
        String payeeName;
        String type;
        String currency;
        double amount;
        double fee;
        Instrument instrument;
        String mobile;
        Reply refusal;

        Payment(Customer customer, String kind, JsonObject request) {
            this.customer = customer;
            this.kind = kind;
            this.request = request;
        }

        /** Resolves the payment; null when it may go ahead, else the refusal's message. */
        String check() {
            payer = payer(customer, string(request, "payer"));
            if (payer == null) {
                return refuse("404", "The paying account was not found.");
            }
            currency = currency(request);
            try {
                amount = Double.parseDouble(string(request, "amount"));
            } catch (RuntimeException e) {
                return refuse("400", "The amount is not valid.");
            }
            String problem;
            switch (kind) {
                case "fund-transfer":
                    problem = resolveBankPayee();
                    break;
                case "secondary":
                    problem = resolveMobilePayee();
                    break;
                case "web":
                    problem = resolveInstrument();
                    break;
                case "utility":
                    problem = resolveBiller();
                    break;
                default:
                    problem = resolveUpidPayee();
                    break;
            }
            if (problem != null) {
                return refuse("404", problem);
            }
            if (payee == payer) {
                return refuse("400", "You can't pay into the account you pay from.");
            }
            double[] limits = LIMITS.get(type);
            double usd = convert(amount, currency, "USD");
            if (usd < limits[0] - 0.00001 || usd > limits[1] + 0.00001) {
                return refuse(OUT_OF_LIMITS, "The amount must be between " + currency + " " + money(limits[0] * RATES.get(currency))
                        + " and " + currency + " " + money(limits[1] * RATES.get(currency)) + " for each transaction.");
            }
            if (spentToday(customer) + usd > limits[2] + 0.00001) {
                return refuse(OUT_OF_LIMITS, "This payment would go over your daily limit of USD " + money(limits[2]) + ".");
            }
            if (convert(amount + fee, currency, payer.currency) > payer.balance + 0.00001) {
                return refuse(INSUFFICIENT_FUNDS, "Insufficient balance: " + currency + " " + money(amount + fee)
                        + " is needed with the fee, and your account holds " + payer.currency + " " + money(payer.balance) + ".");
            }
            return null;
        }

        private String refuse(String code, String message) {
            refusal = Reply.error(code, message);
            return message;
        }

        private String resolveBankPayee() {
            type = "FUND_TRANSFER";
            Map<String, String> bank = state.banks.get(request.has("payeeBankId") ? request.get("payeeBankId").getAsInt() : 0);
            if (bank == null) {
                return "Unknown beneficiary bank.";
            }
            String mobileNo = string(request, "payeeMobile");
            if (mobileNo != null) {
                Customer receiver = state.customerByPhone(mobileNo);
                payee = receiver == null ? null : state.defaultAccount(receiver);
                if (payee == null) {
                    return "No account is registered for " + mobileNo + " at " + bank.get("name") + ".";
                }
                payeeName = receiver.firstName + " " + receiver.lastName;
            } else {
                String number = string(request, "payeeAccountNo");
                int beneficiaryId = request.has("beneficiaryId") ? request.get("beneficiaryId").getAsInt() : 0;
                // Paid "via beneficiary ID", the number comes masked as shown: the saved favourite holds it.
                String account = "Y".equals(string(request, "isTxnViaBeneficiaryId")) && beneficiaryId != 0
                        ? state.favouriteAccount.apply(customer, beneficiaryId) : number;
                payeeName = holder(bank, account);
                if (payeeName == null) {
                    return "The beneficiary account " + number + " was not found at " + bank.get("name") + ".";
                }
                payee = bankAccount(bank, account);
            }
            fee = payee != null && customer.accounts.contains(payee) ? 0 : TRANSFER_FEE * RATES.get(currency(request));
            return null;
        }

        private String resolveMobilePayee() {
            type = "SEND_ANYONE";
            mobile = string(request, "mobileNo");
            if (mobile == null || mobile.replaceAll("[^0-9]", "").length() < 8) {
                return "A valid mobile number is required.";
            }
            Customer receiver = state.customerByPhone(mobile);
            payee = receiver == null ? null : state.defaultAccount(receiver);
            // The app sends no name ("") for a typed number, and the contact's name (or null) for a gift.
            String named = string(request, "payeeName");
            payeeName = receiver != null ? receiver.firstName + " " + receiver.lastName
                    : named == null || named.trim().isEmpty() ? mobile : named;
            fee = SEND_ANYONE_FEE * RATES.get(currency(request));
            return null;
        }

        private String resolveInstrument() {
            type = "INSTRUMENT_PAYMENT";
            instrument = state.instruments.get(string(request, "instrumentReference"));
            if (instrument == null || (instrument.customer != null && !instrument.customer.equals(customer.username))) {
                return "No payment request was found for this reference.";
            }
            if (instrument.paid) {
                return "This payment request has already been paid.";
            }
            if (instrument.amount != null && (!instrument.currency.equals(currency(request))
                    || Math.abs(instrument.amount - Double.parseDouble(string(request, "amount"))) > 0.00001)) {
                return "The payment request is for " + instrument.currency + " " + money(instrument.amount) + ".";
            }
            payee = state.accountByUpid(instrument.upid);
            payeeName = instrument.name;
            return payee == null ? "The merchant's account was not found." : null;
        }

        /** A bill: the biller's account is the one UtilityRoutes opened for it; a Bill24 fee comes with the bill. */
        private String resolveBiller() {
            type = "UTILITY_PAYMENT";
            payee = state.accountByUpid("UUP" + (request.has("utilityMerchantId") ? request.get("utilityMerchantId").getAsInt() : 0));
            if (payee == null) {
                return "Unknown biller.";
            }
            payeeName = payee.bankName;
            String billFee = string(request, "feeAmount");
            fee = billFee == null ? 0 : Double.parseDouble(billFee.replace(",", ""));
            return null;
        }

        private String resolveUpidPayee() {
            type = "CUSTOMER_MERCHANT";
            payee = state.accountByUpid(string(request, "payee"));
            if (payee == null) {
                return "The payee account was not found.";
            }
            Customer owner = state.ownerOf(payee);
            payeeName = owner != null ? owner.firstName + " " + owner.lastName : payee.bankName;
            return null;
        }

        /** Moves the money and answers a PaymentResponse. */
        Map<String, String> execute() {
            payer.balance -= convert(amount + fee, currency, payer.currency);
            String remark = string(request, "remark");
            State.Transaction out = state.record(customer, payer, type, remark, payeeName, currency, -amount, fee);
            if (payee != null) {
                payee.balance += convert(amount, currency, payee.currency);
                Customer owner = state.ownerOf(payee);
                if (owner != null) {
                    state.record(owner, payee, type, remark, customer.firstName + " " + customer.lastName, currency, amount, 0);
                }
            } else if (mobile != null) {
                // No customer has the number: the money waits for the receiver, who gets a code.
                String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                state.send(mobile, customer.firstName + " " + customer.lastName + " sent you " + currency + " "
                        + money(amount) + " with iPay. Collect it with code " + code + ".");
            }
            if (instrument != null && instrument.oneOff) {
                instrument.paid = true;
            }
            Map<String, String> response = new LinkedHashMap<>();
            response.put("code", "A");
            response.put("message", "Paid " + currency + " " + money(amount) + " to " + payeeName + ".");
            response.put("transactionId", out.id);
            return response;
        }
    }

    /** The customer's verified account by upid; with no upid, the customer's default account. */
    private Account payer(Customer customer, String upid) {
        Account account = upid == null ? state.defaultAccount(customer) : state.accountByUpid(upid);
        return account != null && account.verified && customer.accounts.contains(account) ? account : null;
    }

    /** What the customer paid out today, in USD. */
    private double spentToday(Customer customer) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        double total = 0;
        for (State.Transaction transaction : customer.transactions) {
            if (transaction.amount < 0 && transaction.time >= midnight.getTimeInMillis()) {
                total += convert(-transaction.amount, transaction.currency, "USD");
            }
        }
        return total;
    }

    // ---- web checkout, send to anyone ----

    /** ContactResponse: which of the numbers sent belong to customers (ContactPicker). */
    private Reply contacts(Backend.Call call) {
        call.customer();
        List<Map<String, String>> existing = new ArrayList<>();
        List<Map<String, String>> fresh = new ArrayList<>();
        List<Map<String, String>> all = new ArrayList<>();
        JsonElement numbers = call.json().get("contacts");
        if (numbers != null && numbers.isJsonArray()) {
            for (JsonElement element : numbers.getAsJsonArray()) {
                String number = element.getAsString();
                Customer owner = state.customerByPhone(number);
                Account account = owner == null ? null : state.defaultAccount(owner);
                Map<String, String> contact = new LinkedHashMap<>();
                contact.put("contact", number);
                contact.put("status", owner != null ? "Y" : "N");
                contact.put("swipeAndPay", account != null && account.verified ? "Y" : "N");
                if (owner != null) {
                    contact.put("name", owner.firstName + " " + owner.lastName);
                    contact.put("otherUserName", owner.username);
                    contact.put("upid", account == null ? null : account.upid);
                    existing.add(contact);
                } else {
                    fresh.add(contact);
                }
                all.add(contact);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("existingMobileNumbers", existing);
        response.put("newMobileNumbers", fresh);
        response.put("allMobileNumbers", all);
        return Reply.ok(response);
    }

    /** SendAnyonePayeeNameRequest: whether the number is a customer's, and the name behind it. */
    private Reply payeeName(Backend.Call call) {
        Customer customer = call.customer();
        String key = customer.username + "/" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int count = payeeNameLookups.merge(key, 1, Integer::sum);
        Customer payee = state.customerByPhone(call.path("number"));
        Account account = payee == null ? null : state.defaultAccount(payee);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("isAttemptExceed", count > PAYEE_NAME_LOOKUPS ? "Y" : "N");
        result.put("isPayeeIpayCustomer", account != null ? "Y" : "N");
        if (count <= PAYEE_NAME_LOOKUPS && payee != null) {
            result.put("payeeName", payee.firstName + " " + payee.lastName);
            result.put("payeeUpid", account == null ? null : account.upid);
        }
        return Reply.ok(result);
    }

    // ---- helpers ----

    /**
     * The payment request inside a PaymentSecureRequest: Base64(IV || AES/CBC) keyed by the first
     * 16 bytes of SHA-256 over the caller's access token; null when it can't be read.
     */
    private static JsonObject decrypt(Backend.Call call) {
        try {
            String content = call.json().get("content").getAsString();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(call.bearer().getBytes(StandardCharsets.UTF_8));
            byte[] data = Base64.getDecoder().decode(content);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
            String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            return Backend.GSON.fromJson(plain, JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String currency(JsonObject body) {
        String currency = string(body, "txnCurrencyType");
        return currency != null && RATES.containsKey(currency) ? currency : "USD";
    }

    static double convert(double amount, String from, String to) {
        return amount / RATES.getOrDefault(from, 1.0) * RATES.getOrDefault(to, 1.0);
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
