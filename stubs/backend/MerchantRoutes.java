/*
 * Backend stand-in (see Backend): merchants. Lists them near a point (the distance computed from
 * the branches' coordinates), by name or category and by category with each branch's position
 * for the map; serves a merchant's profile, branches, the account each branch is paid into and
 * its operating times; takes reports on merchant photos. The merchants are seeded here; the
 * account of each branch is put in State.merchantAccounts so that payments can reach it.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonObject;

import backend.Backend.Reply;

class MerchantRoutes {

    /** Mean radius of the earth in km, for the distance between two points. */
    static final double EARTH_RADIUS_KM = 6371.0;
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    private final State state;
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Merchant> merchants = new LinkedHashMap<>();
    /** Reasons a merchant photo can be reported for, by id. */
    final Map<Integer, Criteria> criteria = new LinkedHashMap<>();
    final List<ImageReport> imageReports = new ArrayList<>();

    static class Category {
        int id;
        String code;
        String description;
        String categoryIcon;
    }

    static class Merchant {
        int id;
        String name;
        String categoryCode;
        String logoImagePath;
        String accountFormat;
        String description;
        String operatingSince;
        String websiteUrl;
        String specialServices;
        String address;
        String contactNo;
        String email;
        final List<Branch> branches = new ArrayList<>();
        /** Payment cards taken at the counter, by name. */
        final List<String> cards = new ArrayList<>();
        /** Photo id → path. */
        final Map<Integer, String> images = new LinkedHashMap<>();
        /** Stars (1 to 5) the customers gave. */
        final List<Integer> ratings = new ArrayList<>();
    }

    static class Branch {
        int id;
        String branchName;
        String addressLine1;
        String addressLine2;
        String city;
        String contactNo;
        double latitude;
        double longitude;
        /** The account the branch is paid into. */
        String upid;
        /** Opening and closing time of each day (Monday first); null when closed. */
        final String[][] hours = new String[7][];
    }

    static class Criteria {
        int id;
        String code;
        String description;
        String status;
    }

    static class ImageReport {
        int imageId;
        String reportedBy;
    }

    MerchantRoutes(Backend backend) {
        this.state = backend.state;
        seed();

        // Fixed paths before "merchants/{id}", which would take any second segment.
        backend.on("GET", "merchants/nearby", this::nearby);
        backend.on("GET", "merchants/search", this::search);
        backend.on("GET", "merchants/categories", this::locations);
        backend.on("GET", "merchants/report-criteria", this::reportCriteria);
        backend.on("GET", "merchants/{id}", this::merchant);
        backend.on("POST", "merchants/{id}", this::merchant);
        backend.on("GET", "merchants/{id}/profile", this::profile);
        backend.on("GET", "merchants/{id}/branches", this::branches);
        backend.on("GET", "merchants/{id}/branches/{branch}/bank-account", this::branchAccount);
        backend.on("GET", "merchants/{id}/branches/{branch}/operating-times", this::operatingTimes);
        backend.on("POST", "merchants/{id}/image-reports", this::reportImage);
    }

    private void seed() {
        category(1, "FOOD", "Food and drink");
        category(2, "SHOP", "Shopping");
        category(3, "SERV", "Services");

        Merchant coffee = merchant(101, "Brown Coffee", "FOOD", "Coffee, tea and pastries roasted and baked in Phnom Penh.",
                "2009", "https://browncoffee.example.com", "Free wifi, outdoor seating", "info@browncoffee.example.com");
        branch(coffee, 1011, "Riverside", "17 Sisowath Quay", "Daun Penh", 11.5696, 104.9282, "MUP200001", "07:00", "21:00", true);
        branch(coffee, 1012, "BKK1", "208 Street 57", "Chamkarmon", 11.5490, 104.9240, "MUP200011", "07:00", "22:00", true);
        coffee.cards.addAll(Arrays.asList("Visa", "Mastercard"));
        coffee.ratings.addAll(Arrays.asList(5, 4, 4));

        Merchant lucky = merchant(102, "Lucky Supermarket", "SHOP", "Groceries, fresh food and household goods.",
                "1993", "https://lucky.example.com", "Home delivery", "care@lucky.example.com");
        branch(lucky, 1021, "Sihanouk Blvd", "160 Sihanouk Blvd", "Chamkarmon", 11.5533, 104.9245, "MUP200002", "08:00", "22:00", true);
        lucky.cards.add("Visa");
        lucky.ratings.addAll(Arrays.asList(4, 3));

        Merchant parking = merchant(103, "City Parking", "SERV", "Covered parking by the hour.",
                "2015", null, null, "parking@example.com");
        branch(parking, 1031, "Central Market", "Street 126", "Daun Penh", 11.5697, 104.9213, "MUP200003", "06:00", "23:00", true);
        parking.ratings.add(3);

        Merchant kitchen = merchant(104, "Khmer Kitchen", "FOOD", "Home-style Khmer dishes.",
                "2012", null, "Family set menus", "hello@khmerkitchen.example.com");
        branch(kitchen, 1041, "Toul Kork", "45 Street 315", "Toul Kork", 11.5826, 104.8998, "MUP200004", "10:00", "22:00", false);
        kitchen.ratings.addAll(Arrays.asList(5, 5, 4, 4));

        Merchant books = merchant(105, "Angkor Books", "SHOP", "New and used books in four languages.",
                "2004", null, null, "books@example.com");
        branch(books, 1051, "Old Market", "Pub Street", "Siem Reap", 13.3544, 103.8554, "MUP200005", "09:00", "20:00", true);

        criteria(1, "wrong", "Not a photo of this merchant", "A");
        criteria(2, "offensive", "Offensive or inappropriate", "A");
        criteria(3, "outdated", "Out of date", "I");
        criteria(4, "other", "Other", "A");
    }

    private void category(int id, String code, String description) {
        Category category = new Category();
        category.id = id;
        category.code = code;
        category.description = description;
        category.categoryIcon = "merchants/categories/" + code.toLowerCase(Locale.ROOT) + ".png";
        categories.put(code, category);
    }

    private Merchant merchant(int id, String name, String categoryCode, String description, String since,
                              String website, String special, String email) {
        Merchant merchant = new Merchant();
        merchant.id = id;
        merchant.name = name;
        merchant.categoryCode = categoryCode;
        merchant.logoImagePath = "merchants/" + id + "/logo.png";
        merchant.description = description;
        merchant.operatingSince = since;
        merchant.websiteUrl = website;
        merchant.specialServices = special;
        merchant.email = email;
        merchant.images.put(id * 10 + 1, "merchants/" + id + "/images/1.jpg");
        merchant.images.put(id * 10 + 2, "merchants/" + id + "/images/2.jpg");
        merchants.put(id, merchant);
        return merchant;
    }

    private void branch(Merchant merchant, int id, String name, String address, String city, double latitude,
                        double longitude, String upid, String open, String close, boolean openSunday) {
        Branch branch = new Branch();
        branch.id = id;
        branch.branchName = name;
        branch.addressLine1 = address + ", ";
        branch.city = city;
        branch.contactNo = "8552310" + id;
        branch.latitude = latitude;
        branch.longitude = longitude;
        branch.upid = upid;
        for (int day = 0; day < 7; day++) {
            branch.hours[day] = day == 6 && !openSunday ? null : new String[]{open, close};
        }
        merchant.branches.add(branch);
        if (merchant.address == null) {
            merchant.address = branch.addressLine1 + city;
            merchant.contactNo = branch.contactNo;
        }
        State.Account account = new State.Account();
        account.upid = upid;
        account.bankName = merchant.name;
        account.accountNumber = String.valueOf(700000 + id);
        account.nickName = merchant.name + " " + name;
        account.isDefault = true;
        state.merchantAccounts.put(upid, account);
    }

    private void criteria(int id, String code, String description, String status) {
        Criteria item = new Criteria();
        item.id = id;
        item.code = code;
        item.description = description;
        item.status = status;
        criteria.put(id, item);
    }

    /** Great-circle distance in km (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double number(String text, String name) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(name);
        }
    }

    private static boolean matches(String text, String query) {
        return query == null || query.trim().isEmpty()
                || (text != null && text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT)));
    }

    /** The merchants grouped by category (MerchantCategoryResponse), categories without any left out. */
    private List<Map<String, Object>> byCategory(List<Merchant> found) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Category category : categories.values()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Merchant merchant : found) {
                if (merchant.categoryCode.equals(category.code)) {
                    items.add(merchantJson(merchant));
                }
            }
            if (!items.isEmpty()) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("description", category.description);
                json.put("merchants", items);
                result.add(json);
            }
        }
        return result;
    }

    private static Map<String, Object> merchantJson(Merchant merchant) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", merchant.id);
        json.put("name", merchant.name);
        json.put("logoImagePath", merchant.logoImagePath);
        json.put("accountFormat", merchant.accountFormat);
        return json;
    }

    /**
     * merchants/nearby?q=&lat=&lng=&distance=: merchants with a branch within distance km of the
     * point whose name holds q.
     */
    private Reply nearby(Backend.Call call) {
        call.requireToken();
        double lat;
        double lng;
        double km;
        try {
            lat = number(call.query("lat"), "lat");
            lng = number(call.query("lng"), "lng");
            km = number(call.query("distance"), "distance");
        } catch (IllegalArgumentException e) {
            return Reply.error("400", "A location and a distance are required");
        }
        List<Merchant> found = new ArrayList<>();
        for (Merchant merchant : merchants.values()) {
            if (!matches(merchant.name, call.query("q"))) {
                continue;
            }
            for (Branch branch : merchant.branches) {
                if (distanceKm(lat, lng, branch.latitude, branch.longitude) <= km) {
                    found.add(merchant);
                    break;
                }
            }
        }
        return Reply.ok(byCategory(found));
    }

    /** merchants/search?q=: merchants whose name or category holds q; all of them for an empty q. */
    private Reply search(Backend.Call call) {
        call.requireToken();
        String query = call.query("q");
        List<Merchant> found = new ArrayList<>();
        for (Merchant merchant : merchants.values()) {
            if (matches(merchant.name, query) || matches(categories.get(merchant.categoryCode).description, query)) {
                found.add(merchant);
            }
        }
        return Reply.ok(byCategory(found));
    }

    /** merchants/categories: each category (MerchantLocationCategory) with every branch's position. */
    private Reply locations(Backend.Call call) {
        call.requireToken();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Category category : categories.values()) {
            List<Map<String, Object>> places = new ArrayList<>();
            for (Merchant merchant : merchants.values()) {
                if (!merchant.categoryCode.equals(category.code)) {
                    continue;
                }
                for (Branch branch : merchant.branches) {
                    Map<String, Object> place = new LinkedHashMap<>();
                    place.put("merchantId", merchant.id);
                    place.put("merchantName", merchant.name);
                    place.put("merchantBranchId", branch.id);
                    place.put("merchantBranchName", branch.branchName);
                    place.put("latitude", String.valueOf(branch.latitude));
                    place.put("longitude", String.valueOf(branch.longitude));
                    places.add(place);
                }
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", category.id);
            json.put("code", category.code);
            json.put("description", category.description);
            json.put("categoryIcon", category.categoryIcon);
            json.put("merchants", places);
            result.add(json);
        }
        return Reply.ok(result);
    }

    private Merchant find(Backend.Call call) {
        try {
            return merchants.get(Integer.parseInt(call.path("id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Branch branch(Merchant merchant, String id) {
        for (Branch branch : merchant.branches) {
            if (String.valueOf(branch.id).equals(id)) {
                return branch;
            }
        }
        return null;
    }

    private static Reply noMerchant() {
        return Reply.error("404", "No such merchant");
    }

    private Reply merchant(Backend.Call call) {
        call.requireToken();
        Merchant merchant = find(call);
        return merchant == null ? noMerchant() : Reply.ok(merchantJson(merchant));
    }

    /** The average of the stars given, as text with two decimals ("0.00" while there are none). */
    static String averageRating(Merchant merchant) {
        double sum = 0;
        for (int stars : merchant.ratings) {
            sum += stars;
        }
        return String.format(Locale.ROOT, "%.2f", merchant.ratings.isEmpty() ? 0 : sum / merchant.ratings.size());
    }

    private Reply profile(Backend.Call call) {
        call.requireToken();
        Merchant merchant = find(call);
        if (merchant == null) {
            return noMerchant();
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("merchantName", merchant.name);
        json.put("logoPath", merchant.logoImagePath);
        json.put("avgRating", averageRating(merchant));
        json.put("description", merchant.description);
        json.put("operatingSince", merchant.operatingSince);
        json.put("websiteUrl", merchant.websiteUrl);
        json.put("specialServices", merchant.specialServices);
        json.put("address", merchant.address);
        json.put("contactNo", merchant.contactNo);
        json.put("displayContact", merchant.contactNo == null ? "N" : "Y");
        json.put("email", merchant.email);
        json.put("cardAcceptance", merchant.cards.isEmpty() ? "N" : "Y");
        List<Map<String, Object>> cards = new ArrayList<>();
        for (String card : merchant.cards) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", card);
            item.put("logoPath", "cards/" + card.toLowerCase(Locale.ROOT) + ".png");
            cards.add(item);
        }
        json.put("cardResponse", cards);
        json.put("imageAvailability", merchant.images.isEmpty() ? "N" : "Y");
        List<Map<String, Object>> images = new ArrayList<>();
        for (Map.Entry<Integer, String> image : merchant.images.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", image.getKey());
            item.put("imagePath", image.getValue());
            images.add(item);
        }
        json.put("merchantImage", images);
        json.put("merchantBranchList", branchList(merchant));
        return Reply.ok(json);
    }

    private static List<Map<String, Object>> branchList(Merchant merchant) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Branch branch : merchant.branches) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", branch.id);
            json.put("branchName", branch.branchName);
            json.put("addressLine1", branch.addressLine1);
            json.put("addressLine2", branch.addressLine2);
            json.put("city", branch.city);
            json.put("contactNo", branch.contactNo);
            json.put("latitude", branch.latitude);
            json.put("longitude", branch.longitude);
            list.add(json);
        }
        return list;
    }

    private Reply branches(Backend.Call call) {
        call.requireToken();
        Merchant merchant = find(call);
        return merchant == null ? noMerchant() : Reply.ok(branchList(merchant));
    }

    /** The account a branch is paid into (MerchantBranchBankAcc). */
    private Reply branchAccount(Backend.Call call) {
        call.requireToken();
        Merchant merchant = find(call);
        Branch branch = merchant == null ? null : branch(merchant, call.path("branch"));
        if (branch == null) {
            return Reply.error("404", "No such merchant branch");
        }
        State.Account account = state.merchantAccounts.get(branch.upid);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", branch.id);
        json.put("isDefault", "Y");
        json.put("nickname", account.nickName);
        json.put("upid", account.upid);
        return Reply.ok(json);
    }

    private Reply operatingTimes(Backend.Call call) {
        call.requireToken();
        Merchant merchant = find(call);
        Branch branch = merchant == null ? null : branch(merchant, call.path("branch"));
        if (branch == null) {
            return Reply.error("404", "No such merchant branch");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("day", DAYS[day]);
            json.put("isWorkingDay", branch.hours[day] == null ? "N" : "Y");
            json.put("openTime", branch.hours[day] == null ? null : branch.hours[day][0]);
            json.put("closeTime", branch.hours[day] == null ? null : branch.hours[day][1]);
            list.add(json);
        }
        return Reply.ok(list);
    }

    private Reply reportCriteria(Backend.Call call) {
        call.requireToken();
        return Reply.ok(new ArrayList<>(criteria.values()));
    }

    /** A report on one of the merchant's photos (ImageReportRequest); "other" needs a comment. */
    private Reply reportImage(Backend.Call call) {
        State.Customer customer = call.customer();
        Merchant merchant = find(call);
        if (merchant == null) {
            return noMerchant();
        }
        JsonObject body = call.json();
        int imageId = body.has("imageId") ? body.get("imageId").getAsInt() : 0;
        int criteriaId = body.has("criteriaId") ? body.get("criteriaId").getAsInt() : 0;
        String comment = body.has("comment") && !body.get("comment").isJsonNull() ? body.get("comment").getAsString().trim() : "";
        if (!merchant.images.containsKey(imageId)) {
            return Reply.error("404", "This merchant has no such photo");
        }
        Criteria reason = criteria.get(criteriaId);
        if (reason == null || !"A".equals(reason.status)) {
            return Reply.error("400", "Choose a reason for the report");
        }
        if ("other".equals(reason.code) && comment.isEmpty()) {
            return Reply.error("400", "Tell us what is wrong with the photo");
        }
        for (ImageReport earlier : imageReports) {
            if (earlier.imageId == imageId && earlier.reportedBy.equals(customer.username)) {
                return Reply.error("409", "You have already reported this photo");
            }
        }
        ImageReport report = new ImageReport();
        report.imageId = imageId;
        report.reportedBy = customer.username;
        imageReports.add(report);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("message", "Thank you, the photo will be reviewed");
        return Reply.ok(json);
    }
}
