/*
 * Backend stand-in (see Backend): the app's QR, NFC and beacon payments. It makes the customer's
 * receive QR (a KHQR / EMVCo payload drawn as a PNG with ZXing), looks up the payment details
 * behind a scanned QR, an NFC tag's instrument reference or a beacon, and serves the app
 * settings that choose the QR screen. The merchants' payment instruments (counter QR codes, NFC
 * tags, beacons) are seeded here.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend.Reply;
import backend.State.Account;
import backend.State.Customer;
import backend.State.Instrument;

public class QrRoutes {

    /** Side in pixels of the QR picture the app shows. */
    static final int QR_SIZE = 300;
    /** EMVCo numeric currency codes (ISO 4217) of the currencies an account may hold. */
    static final Map<String, String> CURRENCY_CODES = new LinkedHashMap<>();

    static {
        CURRENCY_CODES.put("USD", "840");
        CURRENCY_CODES.put("KHR", "116");
    }

    /**
     * The merchants' instruments at start: reference, name, the upid of the branch account it pays
     * (MerchantRoutes' branches), a fixed amount or null.
     */
    private static final String[][] SEED_INSTRUMENTS = {
            {"INS-100001", "Brown Coffee", "MUP200001", null},
            {"INS-100002", "Lucky Supermarket", "MUP200002", null},
            {"INS-100003", "City Parking", "MUP200003", "1.50"},
    };
    /** The beacon at Lucky Supermarket's till, as the app reports it: "proximityUUID-major-minor". */
    public static final String SEED_BEACON = "b9407f30-f5f8-466e-aff9-25556b57fe6d-100-1";

    private final State state;
    /** App settings by name (ipaySettingKey → ipaySettingValue). */
    final Map<String, String> settings = new LinkedHashMap<>();
    /** The instrument reference (in State.instruments) of each beacon. */
    final Map<String, String> beacons = new LinkedHashMap<>();

    QrRoutes(Backend backend) {
        this.state = backend.state;
        settings.put("REMITTANCE_QR_ENABLED", "Y");
        for (String[] seed : SEED_INSTRUMENTS) {
            Instrument instrument = seedInstrument(seed[0]);
            state.instruments.put(instrument.reference, instrument);
        }
        beacons.put(SEED_BEACON, "INS-100002");

        backend.on("GET", "settings/{name}", this::setting);
        backend.on("GET", "qr", this::myQr);
        backend.on("GET", "payment-info/{reference}", this::paymentInfo);
        // ActCommon.openPaymentScreen (web checkout push) posts to the same lookup.
        backend.on("POST", "payment-info/{reference}", this::paymentInfo);
    }

    private static Instrument seedInstrument(String reference) {
        for (String[] seed : SEED_INSTRUMENTS) {
            if (seed[0].equals(reference)) {
                Instrument instrument = new Instrument();
                instrument.reference = seed[0];
                instrument.name = seed[1];
                instrument.upid = seed[2];
                instrument.amount = seed[3] == null ? null : Double.valueOf(seed[3]);
                instrument.logoImagePath = "merchants/" + seed[0] + "/logo.png";
                return instrument;
            }
        }
        throw new IllegalArgumentException("No instrument " + reference);
    }

    /** The QR code printed at the counter of a seeded merchant instrument, as ZXing draws it. */
    public static BitMatrix counterQrCode(String instrumentReference) throws WriterException {
        return qrMatrix(merchantPayload(seedInstrument(instrumentReference)));
    }

    private Reply setting(Backend.Call call) {
        call.requireToken();
        String name = call.path("name");
        if (!settings.containsKey(name)) {
            return Reply.error("404", "No setting named " + name);
        }
        Map<String, Object> setting = new LinkedHashMap<>();
        setting.put("id", new ArrayList<>(settings.keySet()).indexOf(name) + 1);
        setting.put("ipaySettingKey", name);
        setting.put("ipaySettingValue", settings.get(name));
        return Reply.ok(Collections.singletonList(setting));
    }

    /**
     * qr?type=C&upid=..&amount=..&name=..[&currency=..]: the signed-in customer's receive QR for one
     * of their accounts (upid, or their user name for the default account), as a Base64 PNG. A
     * customer whose identity is not approved gets isNewQR "N" with error 486 instead.
     */
    private Reply myQr(Backend.Call call) throws WriterException, IOException {
        Customer customer = call.customer();
        if (!"C".equalsIgnoreCase(call.query("type"))) {
            return Reply.status(400, "{\"errorCode\":\"400\",\"errorMessage\":\"Unknown QR type\"}");
        }
        Account account = ownAccount(customer, call.query("upid"));
        if (account == null || !account.verified) {
            return Reply.status(404, "{\"errorCode\":\"404\",\"errorMessage\":\"No verified account of yours has that upid\"}");
        }
        String currency = call.query("currency") == null ? account.currency : call.query("currency").toUpperCase(Locale.ROOT);
        if (!CURRENCY_CODES.containsKey(currency)) {
            return Reply.status(400, "{\"errorCode\":\"400\",\"errorMessage\":\"Unsupported currency\"}");
        }
        double amount;
        try {
            amount = call.query("amount") == null ? 0 : Double.parseDouble(call.query("amount"));
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < 0) {
            return Reply.status(400, "{\"errorCode\":\"400\",\"errorMessage\":\"The amount is not valid\"}");
        }
        JsonObject result = new JsonObject();
        if (!"A".equalsIgnoreCase(customer.kycStatus)) {
            result.addProperty("qrcode", "");
            result.addProperty("isNewQR", "N");
            result.addProperty("errorCode", "486");
            result.addProperty("errorMessage", "Your identity details must be approved before you can receive money by QR.");
            return Reply.json(result);
        }
        String name = call.query("name") == null || call.query("name").trim().isEmpty()
                ? customer.firstName + " " + customer.lastName : call.query("name").trim();
        result.addProperty("qrcode", qrPng(customerPayload(account.upid, name, currency, amount)));
        result.addProperty("isNewQR", "Y");
        return Reply.json(result);
    }

    private Account ownAccount(Customer customer, String upid) {
        for (Account account : customer.accounts) {
            if (account.upid.equals(upid)) {
                return account;
            }
        }
        return customer.username.equals(upid) ? state.defaultAccount(customer) : null;
    }

    /**
     * payment-info/{reference}: the payee behind a scanned KHQR (a customer's, tag 29, or a
     * merchant's, tag 30), an NFC tag's instrument reference, a beacon or a web checkout.
     */
    private Reply paymentInfo(Backend.Call call) {
        Customer payer = call.customer();
        String reference = call.path("reference");
        Map<String, Object> info = new LinkedHashMap<>();
        String instrumentReference = beacons.containsKey(reference.toLowerCase(Locale.ROOT))
                ? beacons.get(reference.toLowerCase(Locale.ROOT)) : reference;
        if (reference.startsWith("000201")) {
            Map<String, String> tags = parseTlv(reference);
            if (tags == null || reference.length() < 8
                    || !crc(reference.substring(0, reference.length() - 4)).equals(tags.get("63"))) {
                return Reply.error("470", "This QR code is not a valid KHQR code.");
            }
            Map<String, String> merchant = tags.containsKey("30") ? parseTlv(tags.get("30")) : null;
            Map<String, String> individual = tags.containsKey("29") ? parseTlv(tags.get("29")) : null;
            if (merchant != null) {
                instrumentReference = merchant.get("00");
            } else if (individual != null) {
                Account account = state.accountByUpid(individual.get("00"));
                Customer payee = account == null ? null : state.ownerOf(account);
                if (payee == null || !account.verified) {
                    return Reply.error("471", "The account of this QR code can no longer receive payments.");
                }
                if (payee == payer) {
                    return Reply.error("472", "This is your own QR code.");
                }
                info.put("type", "C");
                info.put("upid", account.upid);
                info.put("name", tags.getOrDefault("59", payee.firstName + " " + payee.lastName));
                // The payer enters the amount where the code fixes none ("0.00").
                info.put("amount", tags.getOrDefault("54", "0.00"));
                info.put("txnCurrencyType", currencyOf(tags.get("53")));
                return Reply.ok(info);
            }
        }
        Instrument instrument = state.instruments.get(instrumentReference);
        // A web checkout (PaymentRoutes) is for one customer and is paid once.
        if (instrument == null || (instrument.customer != null && !instrument.customer.equals(payer.username))) {
            return Reply.error("404", "No payment details were found for this code.");
        }
        if (instrument.paid) {
            return Reply.error("409", "This payment request has already been paid.");
        }
        info.put("type", "M");
        info.put("instrumentReference", instrument.reference);
        info.put("name", instrument.name);
        info.put("upid", instrument.upid);
        info.put("logoImagePath", instrument.logoImagePath);
        info.put("amount", String.format(Locale.ROOT, "%.2f", instrument.amount == null ? 0 : instrument.amount));
        info.put("txnCurrencyType", instrument.currency);
        return Reply.ok(info);
    }

    private static String currencyOf(String numeric) {
        for (Map.Entry<String, String> entry : CURRENCY_CODES.entrySet()) {
            if (entry.getValue().equals(numeric)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A static (no amount) or dynamic KHQR payload for an individual's account. */
    static String customerPayload(String upid, String name, String currency, double amount) {
        StringBuilder qr = new StringBuilder();
        qr.append(tlv("00", "01")).append(tlv("01", amount > 0 ? "12" : "11"));
        qr.append(tlv("29", tlv("00", upid)));
        return finish(qr, name, currency, amount > 0 ? String.format(Locale.ROOT, "%.2f", amount) : null);
    }

    /** The counter QR code of a merchant's instrument. */
    static String merchantPayload(Instrument instrument) {
        StringBuilder qr = new StringBuilder();
        qr.append(tlv("00", "01")).append(tlv("01", instrument.amount != null ? "12" : "11"));
        qr.append(tlv("30", tlv("00", instrument.reference)));
        return finish(qr, instrument.name, instrument.currency,
                instrument.amount == null ? null : String.format(Locale.ROOT, "%.2f", instrument.amount));
    }

    private static String finish(StringBuilder qr, String name, String currency, String amount) {
        qr.append(tlv("52", "5999")).append(tlv("53", CURRENCY_CODES.get(currency)));
        if (amount != null) {
            qr.append(tlv("54", amount));
        }
        qr.append(tlv("58", "KH")).append(tlv("59", name.length() > 25 ? name.substring(0, 25) : name));
        qr.append(tlv("60", "Phnom Penh")).append("6304");
        return qr + crc(qr.toString());
    }

    private static String tlv(String tag, String value) {
        return tag + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }

    /** Tag → value of an EMVCo TLV string, or null when it does not parse. */
    static Map<String, String> parseTlv(String text) {
        Map<String, String> tags = new LinkedHashMap<>();
        int at = 0;
        try {
            while (at < text.length()) {
                int length = Integer.parseInt(text.substring(at + 2, at + 4));
                tags.put(text.substring(at, at + 2), text.substring(at + 4, at + 4 + length));
                at += 4 + length;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return tags;
    }

    /** CRC-16/CCITT-FALSE of the payload up to and including "6304", as 4 hex digits (EMVCo). */
    static String crc(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format(Locale.ROOT, "%04X", crc & 0xFFFF);
    }

    static BitMatrix qrMatrix(String payload) throws WriterException {
        Map<EncodeHintType, Object> hints = new LinkedHashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        return new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
    }

    /** The payload drawn as a QR code (ZXing), PNG, Base64. */
    static String qrPng(String payload) throws WriterException, IOException {
        BitMatrix matrix = qrMatrix(payload);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
