/*
 * Backend stand-in (see Backend): fixed deposits (terms and rates, opening, closing, maturity
 * condition) and loans (the customer's loans and their repayment schedules, loans against a
 * fixed deposit: products, rates, plans, applications, repayments). Every figure is computed from
 * amount, rate, term and dates; opening a deposit takes the money from the paying account and
 * closing it pays it back.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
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

class DepositRoutes {

    /** Withholding tax on deposit interest. */
    static final double INTEREST_TAX = 0.06;
    /** Early closure pays the savings rate instead of the deposit's rate. */
    static final double SAVINGS_RATE = 0.25;
    static final ZoneId ZONE = ZoneId.of("Asia/Phnom_Penh");
    static final String LOAN_AGAINST_FD = "IPAY_LOAN_AGAINST_FD";
    /** Margin over the deposit's rate of a loan against it, in % a year. */
    static final double LOAN_MARGIN = 2.0;
    /** Share of the deposit that can be lent against it. */
    static final double LOAN_TO_VALUE = 0.9;
    /** Processing fee of a loan against a deposit, share of the amount. */
    static final double LOAN_FEE = 0.01;

    private final State state;
    /** Terms offered: months -> yearly rate in % by currency. */
    private final Map<Integer, Map<String, Double>> terms = new LinkedHashMap<>();
    /** Amount limits of one deposit by currency: {min, max}. */
    private final Map<String, double[]> limits = new LinkedHashMap<>();
    /** Banks that take deposits opened through iPay. */
    private final List<String> depositBanks = new ArrayList<>();
    private final List<Deposit> deposits = new ArrayList<>();
    private final List<Loan> loans = new ArrayList<>();
    private final List<Application> applications = new ArrayList<>();
    private final List<Map<String, Object>> products = new ArrayList<>();
    private int nextDeposit = 1;
    private int nextApplication = 1;

    static class Deposit {
        Customer owner;
        String reference;
        String account;
        String sourceUpid;
        double amount;
        String currency;
        int months;
        double rate;
        LocalDate valueDate;
        String maturityType;
        String interestPayType;
        String principalCreditAccount;
        String interestCreditAccount;
        /** A change of maturity condition that applies from the next maturity. */
        String pendingMaturityType;
        boolean closed;
        /** Pledged for a loan application or loan: it can't be closed or pledged again. */
        boolean pledged;

        LocalDate maturityDate() {
            return valueDate.plusMonths(months);
        }
    }

    static class Loan {
        Customer owner;
        String loanId;
        String aa;
        String currency;
        double amount;
        double rate;
        int months;
        LocalDate start;
        /** Instalments repaid so far. */
        int paid;
        String settlementAccount;
    }

    static class Application {
        Customer owner;
        int id;
        String reference;
        Deposit deposit;
        String currency;
        double amount;
        String term;
        String rate;
        String paymentType;
        String status = "P";
    }

    DepositRoutes(Backend backend) {
        this.state = backend.state;
        addTerm(1, 2.75, 3.25);
        addTerm(3, 3.50, 4.00);
        addTerm(6, 4.25, 4.75);
        addTerm(12, 5.50, 6.00);
        addTerm(24, 6.00, 6.50);
        limits.put("USD", new double[]{100, 50000});
        limits.put("KHR", new double[]{400000, 200000000});
        limits.put("THB", new double[]{3000, 1500000});
        depositBanks.add("ABA Bank");
        depositBanks.add("ACLEDA Bank");
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("id", 1);
        product.put("loanCode", LOAN_AGAINST_FD);
        product.put("name", "Loan against fixed deposit");
        products.add(product);

        // The test customer's deposit opened earlier and a loan being repaid.
        Customer dara = state.customers.get(State.TEST_USER);
        Account aba = dara.accounts.get(1);
        Deposit deposit = new Deposit();
        deposit.owner = dara;
        deposit.reference = "FD" + (260000 + nextDeposit);
        deposit.account = "88" + String.format(Locale.ROOT, "%07d", nextDeposit++);
        deposit.sourceUpid = aba.upid;
        deposit.amount = 1000;
        deposit.currency = "USD";
        deposit.months = 12;
        deposit.rate = rate(12, "USD");
        deposit.valueDate = today().minusDays(92);
        deposit.maturityType = "MATURITY";
        deposit.interestPayType = "MATURITY";
        deposit.principalCreditAccount = aba.accountNumber;
        deposit.interestCreditAccount = aba.accountNumber;
        deposits.add(deposit);
        Loan loan = new Loan();
        loan.owner = dara;
        loan.loanId = "LN0012345";
        loan.aa = "AA2401012345";
        loan.currency = "USD";
        loan.amount = 2400;
        loan.rate = 9;
        loan.months = 12;
        loan.start = today().minusMonths(3).minusDays(10);
        loan.paid = 3;
        loan.settlementAccount = "009100123";
        loans.add(loan);

        backend.on("GET", "fixed-deposits/terms", this::terms);
        backend.on("GET", "fixed-deposits/banks", this::banks);
        backend.on("POST", "fixed-deposits/effective-date", this::effectiveDate);
        backend.on("POST", "fixed-deposits/limits", this::limits);
        backend.on("POST", "fixed-deposits/calculation", this::calculate);
        backend.on("GET", "fixed-deposits", this::deposits);
        backend.on("POST", "fixed-deposits", this::open);
        backend.on("POST", "fixed-deposits/close-inquiry", call -> close(call, false));
        backend.on("POST", "fixed-deposits/close", call -> close(call, true));
        backend.on("PUT", "fixed-deposits/condition", this::changeCondition);
        backend.on("GET", "loans", this::loans);
        backend.on("GET", "loans/{id}/detail", this::loanDetail);
        backend.on("GET", "loans/{id}/repayment-schedule", this::schedule);
        backend.on("POST", "loans/validate", this::validateLoan);
        backend.on("POST", "loans/transactions/validate", this::validateRepayment);
        backend.on("POST", "payments/loan-repayment", this::repay);
        backend.on("GET", "loans/products", call -> {
            call.customer();
            return Reply.ok(products);
        });
        backend.on("GET", "loans/{product}/loan-rate", this::loanRate);
        backend.on("POST", "loans/fd/validate-term", this::validateTerm);
        backend.on("POST", "loans/fd/limits", this::loanLimits);
        backend.on("POST", "loans/repayment-plan", this::repaymentPlan);
        backend.on("POST", "loans/products/{id}/apply", this::apply);
        backend.on("GET", "loans/applications", this::applications);
        backend.on("GET", "loans/applications/{id}", this::application);
        backend.on("POST", "loans/applications/cancel", this::withdraw);
    }

    private void addTerm(int months, double usd, double khr) {
        Map<String, Double> rates = new LinkedHashMap<>();
        rates.put("USD", usd);
        rates.put("KHR", khr);
        rates.put("THB", usd - 0.5);
        terms.put(months, rates);
    }

    private double rate(int months, String currency) {
        return terms.get(months).get(currency);
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    // ---- fixed deposits ----

    private Reply terms(Backend.Call call) {
        call.customer();
        List<Map<String, String>> list = new ArrayList<>();
        for (int months : terms.keySet()) {
            Map<String, String> term = new LinkedHashMap<>();
            term.put("term", months + "M");
            term.put("termDesc", months + (months == 1 ? " Month" : " Months"));
            list.add(term);
        }
        return Reply.ok(list);
    }

    private Reply banks(Backend.Call call) {
        call.customer();
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> bank : state.banks.values()) {
            Map<String, String> copy = new LinkedHashMap<>(bank);
            // A bank whose record leaves the flag out is served without it.
            if (bank.containsKey("fixedDepositEnabled")) {
                copy.put("fixedDepositEnabled", depositBanks.contains(bank.get("name")) ? "Y" : "N");
            }
            list.add(copy);
        }
        return Reply.ok(list);
    }

    private Reply effectiveDate(Backend.Call call) {
        call.customer();
        Map<String, String> date = new LinkedHashMap<>();
        date.put("systemDate", today() + "T09:00:00+0700");
        return Reply.ok(date);
    }

    private Reply limits(Backend.Call call) {
        call.customer();
        double[] range = limits.get(string(call.json(), "txnCurrencyType"));
        if (range == null) {
            return Reply.error("400", "Fixed deposits are not offered in this currency.");
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("min_per_transaction_amount", money(range[0]));
        json.put("max_per_transaction_amount", money(range[1]));
        json.put("max_daily_transaction_amount", money(range[1]));
        return Reply.ok(json);
    }

    /** A deposit as the request describes it, checked; the refusal is in refusal[0]. */
    private Deposit proposed(Customer customer, JsonObject request, Reply[] refusal) {
        Account payer = own(customer, string(request, "payer"));
        if (payer == null) {
            refusal[0] = Reply.error("404", "The paying account was not found.");
            return null;
        }
        Deposit deposit = new Deposit();
        deposit.owner = customer;
        deposit.sourceUpid = payer.upid;
        deposit.currency = string(request, "currencyType");
        double[] range = limits.get(deposit.currency);
        if (range == null || !deposit.currency.equals(payer.currency)) {
            refusal[0] = Reply.error("400", "A deposit from this account must be in " + payer.currency + ".");
            return null;
        }
        try {
            deposit.amount = Double.parseDouble(string(request, "amount"));
        } catch (RuntimeException e) {
            refusal[0] = Reply.error("400", "The amount is not valid.");
            return null;
        }
        if (deposit.amount < range[0] || deposit.amount > range[1]) {
            refusal[0] = Reply.error("061", "The amount must be between " + deposit.currency + " " + money(range[0])
                    + " and " + deposit.currency + " " + money(range[1]) + ".");
            return null;
        }
        String term = string(request, "term");
        deposit.months = term == null ? 0 : Integer.parseInt("0" + term.replaceAll("[^0-9]", ""));
        if (!terms.containsKey(deposit.months)) {
            refusal[0] = Reply.error("400", "This term is not offered.");
            return null;
        }
        deposit.rate = rate(deposit.months, deposit.currency);
        String effective = string(request, "effectiveDate");
        deposit.valueDate = effective == null || effective.length() < 10 ? today() : LocalDate.parse(effective.substring(0, 10));
        if (deposit.valueDate.isBefore(today())) {
            refusal[0] = Reply.error("400", "The effective date can't be in the past.");
            return null;
        }
        deposit.maturityType = string(request, "maturityType");
        deposit.interestPayType = string(request, "interestPayType");
        String problem = conditionProblem(deposit.maturityType, deposit.interestPayType);
        if (problem != null) {
            refusal[0] = Reply.error("400", problem);
            return null;
        }
        if ("ROLLOVER-PI".equals(deposit.maturityType)) {
            deposit.interestPayType = "MATURITY";
        }
        return deposit;
    }

    private static String conditionProblem(String maturityType, String interestPayType) {
        if (!"ROLLOVER".equals(maturityType) && !"ROLLOVER-PI".equals(maturityType) && !"MATURITY".equals(maturityType)) {
            return "Choose what happens at maturity.";
        }
        boolean payType = "MATURITY".equals(interestPayType) || "MONTHLY".equals(interestPayType);
        if ("ROLLOVER-PI".equals(maturityType) ? "MONTHLY".equals(interestPayType) : !payType) {
            return "ROLLOVER-PI".equals(maturityType) ? "Interest rolled over with the principal can't be paid monthly."
                    : "Choose how the interest is paid.";
        }
        return null;
    }

    /** Interest over the whole term, before tax. */
    private static double grossInterest(Deposit deposit) {
        return round(deposit.amount * deposit.rate / 100 * deposit.months / 12);
    }

    private static double netInterest(Deposit deposit) {
        return round(grossInterest(deposit) * (1 - INTEREST_TAX));
    }

    private Reply calculate(Backend.Call call) {
        Customer customer = call.customer();
        Reply[] refusal = new Reply[1];
        Deposit deposit = proposed(customer, call.json(), refusal);
        if (deposit == null) {
            return refusal[0];
        }
        Map<String, String> quote = new LinkedHashMap<>();
        quote.put("status", "OK");
        quote.put("maturity", deposit.maturityDate().toString());
        quote.put("rate", String.format(Locale.ROOT, "%.2f", deposit.rate));
        quote.put("netInterest", deposit.currency + " " + money(netInterest(deposit)));
        quote.put("responseCode", Backend.SUCCESS);
        return Reply.ok(quote);
    }

    private Reply open(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Reply[] refusal = new Reply[1];
        Deposit deposit = proposed(customer, request, refusal);
        if (deposit == null) {
            return refusal[0];
        }
        deposit.principalCreditAccount = string(request, "principalCreditAccount");
        deposit.interestCreditAccount = string(request, "interestCreditAccount");
        if (ownByNumber(customer, deposit.principalCreditAccount) == null || ownByNumber(customer, deposit.interestCreditAccount) == null) {
            return Reply.error("400", "The credit accounts must be accounts of yours.");
        }
        Account payer = own(customer, deposit.sourceUpid);
        if (payer.balance + 0.00001 < deposit.amount) {
            return Reply.error("051", "Insufficient balance: your account holds " + payer.currency + " " + money(payer.balance) + ".");
        }
        payer.balance = round(payer.balance - deposit.amount);
        deposit.reference = "FD" + (260000 + nextDeposit);
        deposit.account = "88" + String.format(Locale.ROOT, "%07d", nextDeposit++);
        deposits.add(deposit);
        state.record(customer, payer, "FIXED_DEPOSIT", "Fixed deposit " + deposit.account, "Fixed deposit",
                deposit.currency, -deposit.amount, 0);
        return Reply.ok(json(deposit));
    }

    private Reply deposits(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Deposit deposit : deposits) {
            if (deposit.owner == customer && !deposit.closed) {
                list.add(json(deposit));
            }
        }
        return Reply.ok(list);
    }

    /** A deposit as both the deposit list (FixedDepositResponse) and the loan screens (FixedDeposit) read it. */
    private static Map<String, Object> json(Deposit deposit) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("fdReference", deposit.reference);
        json.put("account", deposit.account);
        json.put("amount", money(deposit.amount));
        json.put("currency", deposit.currency);
        json.put("customerName", deposit.owner.firstName + " " + deposit.owner.lastName);
        json.put("fdType", "TERM_DEPOSIT");
        json.put("term", deposit.months + "M");
        json.put("termDesc", deposit.months + " Months");
        json.put("interestRate", String.format(Locale.ROOT, "%.2f", deposit.rate));
        json.put("interestAfterTax", money(netInterest(deposit)));
        json.put("maturityType", deposit.maturityType);
        json.put("interestPayType", deposit.interestPayType);
        json.put("rollover", "ROLLOVER".equals(deposit.maturityType) ? "PRINCIPAL ONLY"
                : "ROLLOVER-PI".equals(deposit.maturityType) ? "PRINCIPAL + INTEREST" : "NONE");
        json.put("principalCreditAccount", deposit.principalCreditAccount);
        json.put("interestCreditAccount", deposit.interestCreditAccount);
        json.put("channel", "iPay");
        json.put("valueDate", deposit.valueDate.toString());
        json.put("startDate", deposit.valueDate.toString());
        json.put("maturityDate", deposit.maturityDate().toString());
        json.put("renewalDate", deposit.maturityDate().toString());
        json.put("closeApplicable", deposit.pledged ? "NO" : "YES");
        json.put("updateRolloverType", deposit.pendingMaturityType != null ? "PENDING" : deposit.pledged ? "NO" : "YES");
        json.put("arrangementID", deposit.reference);
        json.put("plainAccount", deposit.account);
        json.put("hideAcount", "****" + deposit.account.substring(deposit.account.length() - 4));
        return json;
    }

    private Deposit ownDeposit(Customer customer, String account) {
        for (Deposit deposit : deposits) {
            if (deposit.owner == customer && !deposit.closed && deposit.account.equals(account)) {
                return deposit;
            }
        }
        return null;
    }

    /**
     * The payout of closing a deposit today. Before maturity the interest earned so far is
     * recalculated at the savings rate (the adjustment), all net of tax.
     */
    private Reply close(Backend.Call call, boolean execute) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Deposit deposit = ownDeposit(customer, string(request, "accountNumber"));
        if (deposit == null || !deposit.reference.equals(string(request, "fdReference"))) {
            return Reply.error("404", "The fixed deposit was not found.");
        }
        if (deposit.pledged) {
            return Reply.error("400", "This deposit secures a loan and can't be closed.");
        }
        LocalDate end = today().isBefore(deposit.maturityDate()) ? today() : deposit.maturityDate();
        long days = Math.max(0, ChronoUnit.DAYS.between(deposit.valueDate, end));
        double interest = round(deposit.amount * deposit.rate / 100 * days / 365 * (1 - INTEREST_TAX));
        double adjustment = end.equals(deposit.maturityDate()) ? 0
                : round(deposit.amount * SAVINGS_RATE / 100 * days / 365 * (1 - INTEREST_TAX)) - interest;
        double total = round(deposit.amount + interest + adjustment);
        Account credit = ownByNumber(customer, deposit.principalCreditAccount);
        if (!execute) {
            Map<String, String> inquiry = new LinkedHashMap<>();
            inquiry.put("principal", deposit.currency + " " + money(deposit.amount));
            inquiry.put("interest", deposit.currency + " " + money(interest));
            inquiry.put("interestAdjustment", deposit.currency + " " + money(adjustment));
            inquiry.put("feeCharge", deposit.currency + " " + money(0));
            inquiry.put("totalAmountReceived", deposit.currency + " " + money(total));
            inquiry.put("creditAccountNumber", deposit.principalCreditAccount);
            inquiry.put("responseCode", Backend.SUCCESS);
            return Reply.ok(inquiry);
        }
        deposit.closed = true;
        credit.balance = round(credit.balance + total);
        state.record(customer, credit, "FIXED_DEPOSIT_CLOSE", "Fixed deposit " + deposit.account + " closed",
                "Fixed deposit", deposit.currency, total, 0);
        Map<String, String> closed = new LinkedHashMap<>();
        closed.put("accountNumber", deposit.account);
        closed.put("totalAmountReceived", deposit.currency + " " + money(total));
        return Reply.ok(closed);
    }

    private Reply changeCondition(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Deposit deposit = ownDeposit(customer, string(request, "accountNumber"));
        if (deposit == null) {
            return Reply.error("404", "The fixed deposit was not found.");
        }
        if (deposit.pledged || deposit.pendingMaturityType != null) {
            return Reply.error("400", "The maturity condition of this deposit can't be changed now.");
        }
        String maturityType = string(request, "changeToMaturityType");
        String interestPayType = string(request, "changeToInterestPayType");
        String problem = conditionProblem(maturityType, interestPayType);
        if (problem != null) {
            return Reply.error("400", problem);
        }
        if (maturityType.equals(deposit.maturityType) && interestPayType.equals(deposit.interestPayType)) {
            return Reply.error("400", "This is already the deposit's condition.");
        }
        deposit.pendingMaturityType = maturityType;
        return Reply.ok(json(deposit));
    }

    // ---- loans ----

    private Loan ownLoan(Customer customer, String id) {
        for (Loan loan : loans) {
            if (loan.owner == customer && (loan.loanId.equals(id) || loan.aa.equals(id))) {
                return loan;
            }
        }
        return null;
    }

    /** Instalment i (1-based) of a loan: equal principal, interest on what is still owed. */
    private static double[] instalment(Loan loan, int i) {
        double principal = round(loan.amount / loan.months);
        double owed = round(loan.amount - principal * (i - 1));
        if (i == loan.months) {
            principal = owed;
        }
        double interest = round(owed * loan.rate / 100 / 12);
        return new double[]{principal, interest, round(principal + interest), round(owed - principal)};
    }

    private static double balance(Loan loan) {
        return round(loan.amount - round(loan.amount / loan.months) * loan.paid);
    }

    private Reply loans(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, String>> list = new ArrayList<>();
        for (Loan loan : loans) {
            if (loan.owner == customer) {
                Map<String, String> json = new LinkedHashMap<>();
                json.put("loanId", loan.loanId);
                json.put("aa", loan.aa);
                json.put("amount", money(loan.amount));
                json.put("loanBalance", money(balance(loan)));
                json.put("loanCurrency", loan.currency);
                json.put("installmentDueDate", loan.paid < loan.months ? loan.start.plusMonths(loan.paid + 1).toString() : null);
                list.add(json);
            }
        }
        return Reply.ok(list);
    }

    private Reply loanDetail(Backend.Call call) {
        Loan loan = ownLoan(call.customer(), call.path("id"));
        if (loan == null) {
            return Reply.error("404", "The loan was not found.");
        }
        boolean open = loan.paid < loan.months;
        double[] next = open ? instalment(loan, loan.paid + 1) : new double[4];
        Map<String, String> json = new LinkedHashMap<>();
        json.put("amount", money(loan.amount));
        json.put("startDate", loan.start.toString());
        json.put("term", String.valueOf(loan.months));
        json.put("termRemain", String.valueOf(loan.months - loan.paid));
        json.put("dueDate", open ? loan.start.plusMonths(loan.paid + 1).toString() : "");
        json.put("monthlyPayment", money(next[2]));
        json.put("remainBalance", money(balance(loan)));
        boolean overdue = open && !loan.start.plusMonths(loan.paid + 1).isAfter(today());
        json.put("dueInstallment", money(overdue ? next[2] : 0));
        json.put("penaltyCharge", money(0));
        return Reply.ok(json);
    }

    private Reply schedule(Backend.Call call) {
        Loan loan = ownLoan(call.customer(), call.path("id"));
        if (loan == null) {
            return Reply.error("404", "The loan was not found.");
        }
        List<Map<String, String>> list = new ArrayList<>();
        double totalDue = 0;
        for (int i = 1; i <= loan.months; i++) {
            totalDue += instalment(loan, i)[2];
        }
        for (int i = 1; i <= loan.months; i++) {
            double[] row = instalment(loan, i);
            Map<String, String> json = new LinkedHashMap<>();
            json.put("date", loan.start.plusMonths(i).toString());
            json.put("totalDue", money(totalDue));
            json.put("totalCap", money(row[0] + (loan.amount - row[0] - row[3])));
            json.put("principal", money(row[0]));
            json.put("interest", money(row[1]));
            json.put("charge", money(0));
            json.put("tax", money(0));
            json.put("totalPayment", money(row[2]));
            json.put("outstanding", money(row[3]));
            list.add(json);
            totalDue = round(totalDue - row[2]);
        }
        return Reply.ok(list);
    }

    /** The next instalment due on a loan (LoanValidateResponse). */
    private Reply validateLoan(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Loan loan = ownLoan(customer, string(request, "loanNumber"));
        if (loan == null) {
            return Reply.error("404", "The loan was not found.");
        }
        if (loan.paid >= loan.months) {
            return Reply.error("400", "This loan is repaid in full.");
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("loanNumber", loan.loanId);
        json.put("loanCurrency", loan.currency);
        json.put("amount", money(instalment(loan, loan.paid + 1)[2]));
        json.put("customerName", customer.firstName + " " + customer.lastName);
        json.put("nextPay", loan.start.plusMonths(loan.paid + 1).toString());
        json.put("responseCode", Backend.SUCCESS);
        return Reply.ok(json);
    }

    /** Where a repayment of the amount goes (LoanCreditAccountResponse). */
    private Reply validateRepayment(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        Loan loan = ownLoan(customer, string(request, "loanNumber"));
        if (loan == null) {
            return Reply.error("404", "The loan was not found.");
        }
        double amount = Double.parseDouble(string(request, "txnAmount"));
        if (amount <= 0 || amount > balance(loan) + instalment(loan, Math.min(loan.paid + 1, loan.months))[1] + 0.00001) {
            return Reply.error("400", "The amount is more than the loan owes.");
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("loanNumber", loan.loanId);
        json.put("loanCurrency", loan.currency);
        json.put("txnAmount", money(amount));
        json.put("settlementAcc", loan.settlementAccount);
        json.put("customerName", customer.firstName + " " + customer.lastName);
        json.put("responseCode", Backend.SUCCESS);
        return Reply.ok(json);
    }

    /** Pays the next instalment of a loan from the payer account (a PaymentSecureRequest). */
    private Reply repay(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = decrypt(call);
        if (request == null) {
            return Reply.error("400", "The payment request could not be read.");
        }
        Loan loan = ownLoan(customer, string(request, "loanNo"));
        if (loan == null || !loan.settlementAccount.equals(string(request, "payeeAccountNo"))) {
            return Reply.error("404", "The loan was not found.");
        }
        if (loan.paid >= loan.months) {
            return Reply.error("400", "This loan is repaid in full.");
        }
        Account payer = own(customer, string(request, "payer"));
        if (payer == null) {
            return Reply.error("404", "The paying account was not found.");
        }
        double due = instalment(loan, loan.paid + 1)[2];
        double amount = Double.parseDouble(string(request, "amount"));
        if (Math.abs(amount - due) > 0.005) {
            return Reply.error("400", "The instalment due is " + loan.currency + " " + money(due) + ".");
        }
        if (!loan.currency.equals(payer.currency)) {
            return Reply.error("400", "The loan is repaid in " + loan.currency + ".");
        }
        if (payer.balance + 0.00001 < amount) {
            return Reply.error("051", "Insufficient balance: your account holds " + payer.currency + " " + money(payer.balance) + ".");
        }
        payer.balance = round(payer.balance - amount);
        loan.paid++;
        State.Transaction transaction = state.record(customer, payer, "LOAN_REPAYMENT", "Loan " + loan.loanId + " repayment",
                "Loan " + loan.loanId, loan.currency, -amount, 0);
        transaction.otherAccount = loan.settlementAccount;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", "A");
        json.put("message", "Paid " + loan.currency + " " + money(amount) + " to loan " + loan.loanId + ".");
        json.put("transactionId", transaction.id);
        return Reply.ok(json);
    }

    // ---- loans against a fixed deposit ----

    private Reply loanRate(Backend.Call call) {
        call.customer();
        if (!LOAN_AGAINST_FD.equals(call.path("product"))) {
            return Reply.error("404", "No such loan product.");
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("rate", String.format(Locale.ROOT, "%.2f", LOAN_MARGIN));
        return Reply.ok(json);
    }

    /** The customer's open deposit that can secure a loan, by account number; the refusal in refusal[0]. */
    private Deposit collateral(Customer customer, String account, String term, Reply[] refusal) {
        Deposit deposit = ownDeposit(customer, account);
        if (deposit == null) {
            refusal[0] = Reply.error("404", "The fixed deposit was not found.");
            return null;
        }
        if (deposit.pledged) {
            refusal[0] = Reply.error("400", "This deposit already secures a loan.");
            return null;
        }
        int months = term == null ? 0 : Integer.parseInt("0" + term.replaceAll("[^0-9]", ""));
        if (months < 1 || today().plusMonths(months).isAfter(deposit.maturityDate())) {
            refusal[0] = Reply.error("400", "The loan must be repaid by the deposit's maturity on " + deposit.maturityDate() + ".");
            return null;
        }
        return deposit;
    }

    private Reply validateTerm(Backend.Call call) {
        JsonObject request = call.json();
        Reply[] refusal = new Reply[1];
        Deposit deposit = collateral(call.customer(), string(request, "fixedDepositId"), string(request, "requestTerm"), refusal);
        if (deposit == null) {
            return refusal[0];
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("fdRate", String.format(Locale.ROOT, "%.2f", deposit.rate));
        json.put("statusCode", Backend.SUCCESS);
        json.put("message", "OK");
        return Reply.ok(json);
    }

    private double[] loanRange(String currency, double capital) {
        return new double[]{limits.getOrDefault(currency, limits.get("USD"))[0], Math.floor(capital * LOAN_TO_VALUE)};
    }

    private Reply loanLimits(Backend.Call call) {
        call.customer();
        JsonObject request = call.json();
        double[] range = loanRange(string(request, "txnCurrencyType"), Double.parseDouble(string(request, "fdCapital")));
        Map<String, String> json = new LinkedHashMap<>();
        json.put("min_per_transaction_amount", money(range[0]));
        json.put("max_per_transaction_amount", money(range[1]));
        return Reply.ok(json);
    }

    /** The plan of a loan (RePaymentPlan): per month when paid monthly, else all at maturity. */
    private static Map<String, String> plan(double amount, double rate, int months, boolean monthly) {
        double fee = round(amount * LOAN_FEE);
        double interest = round(amount * rate / 100 / 12 * (monthly ? 1 : months));
        double principal = monthly ? round(amount / months) : amount;
        if (monthly) {
            fee = round(fee / months);
        }
        Map<String, String> json = new LinkedHashMap<>();
        json.put("monthlyPrinciple", money(principal));
        json.put("monthlyInterest", money(interest));
        json.put("monthlyFee", money(fee));
        json.put("totalPay", money(principal + interest + fee));
        return json;
    }

    private Reply repaymentPlan(Backend.Call call) {
        call.customer();
        JsonObject request = call.json();
        String term = string(request, "requestTerm");
        int months = term == null ? 0 : Integer.parseInt("0" + term.replaceAll("[^0-9]", ""));
        double amount;
        double rate;
        try {
            amount = Double.parseDouble(string(request, "requestAmount"));
            rate = Double.parseDouble(string(request, "loanRate"));
        } catch (RuntimeException e) {
            return Reply.error("400", "The amount or rate is not valid.");
        }
        if (months < 1 || amount <= 0) {
            return Reply.error("400", "The amount or term is not valid.");
        }
        return Reply.ok(plan(amount, rate, months, "Monthly".equalsIgnoreCase(string(request, "type"))));
    }

    private Reply apply(Backend.Call call) {
        Customer customer = call.customer();
        JsonObject request = call.json();
        if (!"1".equals(call.path("id"))) {
            return Reply.error("404", "No such loan product.");
        }
        Reply[] refusal = new Reply[1];
        Deposit deposit = collateral(customer, string(request, "fixedDepositId"), string(request, "term"), refusal);
        if (deposit == null) {
            return refusal[0];
        }
        if (own(customer, string(request, "payer")) == null) {
            return Reply.error("404", "The paying account was not found.");
        }
        double amount = Double.parseDouble(string(request, "loanAmount"));
        double[] range = loanRange(deposit.currency, deposit.amount);
        if (amount < range[0] || amount > range[1]) {
            return Reply.error("061", "The loan must be between " + deposit.currency + " " + money(range[0])
                    + " and " + deposit.currency + " " + money(range[1]) + ".");
        }
        double rate = deposit.rate + LOAN_MARGIN;
        if (Math.abs(Double.parseDouble(string(request, "rate")) - rate) > 0.001) {
            return Reply.error("400", "The loan rate has changed; please start again.");
        }
        Application application = new Application();
        application.owner = customer;
        application.id = nextApplication++;
        application.reference = "LA" + (700000 + application.id);
        application.deposit = deposit;
        application.currency = deposit.currency;
        application.amount = amount;
        application.term = string(request, "term");
        application.rate = String.valueOf(rate);
        application.paymentType = string(request, "paymentType");
        applications.add(application);
        deposit.pledged = true;
        return Reply.ok(json(application));
    }

    private static Map<String, Object> json(Application application) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", application.id);
        json.put("ipayRefNo", application.reference);
        json.put("status", application.status);
        json.put("currencyType", application.currency);
        json.put("requestedAmount", money(application.amount));
        json.put("loanTerm", application.term);
        json.put("loanRate", application.rate);
        json.put("paymentType", application.paymentType);
        json.put("fixedDeposit", "****" + application.deposit.account.substring(application.deposit.account.length() - 4)
                + " - " + application.deposit.currency + " " + money(application.deposit.amount));
        json.put("descriptions", "Loan against fixed deposit " + application.deposit.reference);
        return json;
    }

    private Reply applications(Backend.Call call) {
        Customer customer = call.customer();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Application application : applications) {
            if (application.owner == customer) {
                list.add(json(application));
            }
        }
        return Reply.ok(list);
    }

    private Application ownApplication(Customer customer, String key) {
        for (Application application : applications) {
            if (application.owner == customer && (String.valueOf(application.id).equals(key) || application.reference.equals(key))) {
                return application;
            }
        }
        return null;
    }

    private Reply application(Backend.Call call) {
        Application application = ownApplication(call.customer(), call.path("id"));
        return application == null ? Reply.error("404", "The application was not found.") : Reply.ok(json(application));
    }

    private Reply withdraw(Backend.Call call) {
        Application application = ownApplication(call.customer(), string(call.json(), "ipayReference"));
        if (application == null) {
            return Reply.error("404", "The application was not found.");
        }
        if (!"P".equals(application.status)) {
            return Reply.error("400", "Only a pending application can be withdrawn.");
        }
        application.status = "C";
        application.deposit.pledged = false;
        return Reply.ok(json(application));
    }

    // ---- helpers ----

    private static Account own(Customer customer, String upid) {
        for (Account account : customer.accounts) {
            if (account.upid.equals(upid)) {
                return account;
            }
        }
        return null;
    }

    private static Account ownByNumber(Customer customer, String number) {
        for (Account account : customer.accounts) {
            if (account.accountNumber.equals(number)) {
                return account;
            }
        }
        return null;
    }

    /** The payment inside a PaymentSecureRequest, as PaymentRoutes reads it; null when it can't be read. */
    private static JsonObject decrypt(Backend.Call call) {
        try {
            String content = call.json().get("content").getAsString();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(call.bearer().getBytes(StandardCharsets.UTF_8));
            byte[] data = Base64.getDecoder().decode(content);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
            return Backend.GSON.fromJson(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
