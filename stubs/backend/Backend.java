/*
 * STAND-IN for the real backend: the app's REST server (/mobile/v2/...), which is not part of this
 * project and is not served here. This is NOT the product's backend. It is a small, working,
 * in-memory replacement so the app can be started and tested on this machine: every request is
 * really checked and really changes the state below; nothing is a canned answer, nothing persists.
 *
 * Its own stand-ins, printed to the log (System.out) instead of being sent:
 *  - SMS gateway:  "[sms] to <code><number> (user <id>): verification code <4 digits>"
 *  - Mail service: "[mail] to <email>: invoice <id> ..."
 *  - Payment provider (a billing service): every transaction is unpaid unless the caller's own
 *    markPaid(transactionId) marked it paid; a paid transaction can be recorded once.
 *
 * Tariff (stated here, applied by rental_end): the first 30 minutes of a rental are free, then
 * 0.50 EUR for every started 30 minutes (31..60 min = 0.50, 61..90 min = 1.00, ...). The cost is
 * taken off the user's balance (which may go below zero) and listed as a payment of
 * transaction_type "1". Balance top-ups (payment_add) are transaction_type "3".
 *
 * Protocol: every endpoint is POST /mobile/v2/..., JSON body (may be empty), HTTP Basic auth with
 * the credentials given to the constructor (else 401), JSON answer whose values are strings.
 * Stations and docked bikes come from stations.json beside this class on the classpath.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Backend {

    private static final String DEFAULT_USERNAME = "komotini_mobile"; // as in res/values/settings.xml
    private static final String DEFAULT_PASSWORD = "Komotini2026";
    private static final int DEFAULT_PORT = 8080;
    private static final String PREFIX = "/mobile/v2/";

    // Tariff, see the top of the file.
    private static final long FREE_MINUTES = 30;
    private static final long BLOCK_MINUTES = 30;
    private static final long BLOCK_CENTS = 50;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static class Station {
        String id, label, lat, lng;
        int capacity;
        List<String> bikes = new ArrayList<>();
    }

    private static class User {
        String id, firstName, lastName, type, email, gender, mobile, mobileCode, mobileNameCode,
                postcode, birthDate, password, smsCode;
        boolean mobileVerified, paymentVerified;
        long balanceCents;
    }

    private static class Rental {
        String id, userId, bike, startLabel, endLabel;
        long start, end; // epoch millis; end 0 while open
        List<double[]> points = new ArrayList<>();
        long minutes, metres, costCents;
        int rate;
    }

    private static class Payment {
        String id, userId, paymentType, transactionType, desc;
        long date, amountCents;
    }

    private final String username;
    private final String password;
    private final Random random = new SecureRandom();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Rental> rentals = new LinkedHashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final Set<String> paidTransactions = new HashSet<>();
    private final Set<String> usedTransactions = new HashSet<>();
    private int lastUserId, lastRentalId, lastPaymentId;
    private HttpServer server;

    public Backend(String username, String password) {
        this.username = username;
        this.password = password;
        loadStations();
    }

    /** Starts serving on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public synchronized int start(int port) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) { // not held while stopping: stop() waits for a request being handled
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** Payment provider stand-in: the given transaction (viva_t or cardlink_txId) is now paid. */
    public synchronized void markPaid(String transactionId) {
        if (transactionId != null && !transactionId.trim().isEmpty()) paidTransactions.add(transactionId.trim());
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String user = args.length > 1 ? args[1] : DEFAULT_USERNAME;
        String pass = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        Backend backend = new Backend(user, pass);
        int bound = backend.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("[backend] stand-in REST backend on http://127.0.0.1:" + bound + PREFIX
                + " (Basic auth user '" + user + "')");
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status;
        JSONObject answer;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = new JSONObject().put("error", "unauthorized");
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"mobile\"");
            } else if (!path.startsWith(PREFIX)) {
                status = 404;
                answer = new JSONObject().put("error", "not found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                answer = new JSONObject().put("error", "POST only");
            } else {
                JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                answer = handle(path.substring(PREFIX.length()), request);
                status = answer == null ? 404 : 200;
                if (answer == null) answer = new JSONObject().put("error", "not found");
            }
        } catch (JSONException e) {
            status = 400;
            answer = jsonError("bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = jsonError(e.toString());
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + " -> " + status + " count " + answer.optString("count", "-"));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return creds.equals(username + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** One request at a time; null = unknown endpoint. */
    private synchronized JSONObject handle(String endpoint, JSONObject in) throws JSONException {
        String[] parts = endpoint.split("/", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "availability": return "20".equals(arg) ? availability() : null;
            case "user_add": return arg == null ? userAdd(in) : null;
            case "login": return arg == null ? login(in) : null;
            case "user_verify": return arg != null ? userVerify(arg, in) : null;
            case "user_edit": return arg != null ? userEdit(arg, in) : null;
            case "rental": return arg == null ? rentalList(in) : null;
            case "rental_add": return arg == null ? rentalAdd(in) : null;
            case "rental_polyline": return arg == null ? rentalPolyline(in) : null;
            case "rental_end": return arg == null ? rentalEnd(in) : null;
            case "add_rating": return arg == null ? addRating(in) : null;
            case "report": return arg == null ? report(in) : null;
            case "payment": return arg == null ? paymentList(in) : null;
            case "payment_add": return arg == null ? paymentAdd(in) : null;
            case "payment_send": return arg == null ? paymentSend(in) : null;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- stations

    private JSONObject availability() throws JSONException {
        JSONObject list = new JSONObject();
        for (Station s : stations.values()) {
            list.put(s.id, new JSONObject()
                    .put("station_id", s.id)
                    .put("label", s.label)
                    .put("lat", s.lat)
                    .put("lng", s.lng)
                    .put("available", String.valueOf(s.bikes.size()))
                    .put("spaces", String.valueOf(s.capacity)));
        }
        return count(stations.size()).put("stations", list);
    }

    // ---------------------------------------------------------------- users

    private JSONObject userAdd(JSONObject in) throws JSONException {
        User u = new User();
        u.password = str(in, "password");
        long balance;
        try {
            balance = str(in, "balance").isEmpty() ? 0 : cents(str(in, "balance"));
        } catch (ArithmeticException | NumberFormatException e) {
            return count(0).put("bikers", new JSONArray());
        }
        if (!applyProfile(u, in, null) || u.password.trim().isEmpty()) {
            return count(0).put("bikers", new JSONArray());
        }
        u.id = String.valueOf(++lastUserId);
        u.type = str(in, "type").isEmpty() ? "1" : str(in, "type");
        u.balanceCents = balance;
        users.put(u.id, u);
        sendSmsCode(u);
        return count(1).put("bikers", new JSONArray().put(userJson(u)));
    }

    private JSONObject login(JSONObject in) throws JSONException {
        User u = userByEmail(str(in, "email"));
        if (u == null || !u.password.equals(str(in, "password"))) {
            return count(0).put("bikers", new JSONArray());
        }
        return count(1).put("bikers", new JSONArray().put(userJson(u)));
    }

    private JSONObject userVerify(String id, JSONObject in) throws JSONException {
        User u = users.get(id);
        if (u == null || u.smsCode == null || !u.smsCode.equals(str(in, "code"))) {
            return count(0).put("users", new JSONArray());
        }
        u.mobileVerified = true;
        return count(1).put("users", new JSONArray().put(userJson(u)));
    }

    private JSONObject userEdit(String id, JSONObject in) throws JSONException {
        User u = users.get(id);
        String newPassword = str(in, "password");
        boolean keepPassword = "******".equals(newPassword);
        if (u == null || (!keepPassword && newPassword.trim().isEmpty())) return refusedEdit();
        String oldMobile = u.mobileCode + " " + u.mobile;
        User edited = new User();
        if (!applyProfile(edited, in, u)) return refusedEdit();
        u.firstName = edited.firstName;
        u.lastName = edited.lastName;
        u.email = edited.email;
        u.gender = edited.gender;
        u.mobile = edited.mobile;
        u.mobileCode = edited.mobileCode;
        u.mobileNameCode = edited.mobileNameCode;
        u.postcode = edited.postcode;
        u.birthDate = edited.birthDate;
        if (!keepPassword) u.password = newPassword;
        if (!oldMobile.equals(u.mobileCode + " " + u.mobile)) {
            u.mobileVerified = false;
            sendSmsCode(u);
        }
        return count(1).put("users", new JSONArray().put(userJson(u)));
    }

    private JSONObject refusedEdit() throws JSONException {
        return count(0).put("users", new JSONArray().put(new JSONObject().put("id", "0")));
    }

    /** Copies and checks the profile fields shared by user_add and user_edit; self = the user being edited. */
    private boolean applyProfile(User u, JSONObject in, User self) {
        u.firstName = str(in, "first_name");
        u.lastName = str(in, "last_name");
        u.email = str(in, "email");
        u.gender = str(in, "gender").isEmpty() ? "0" : str(in, "gender");
        u.mobile = str(in, "mobile_telephone");
        u.mobileCode = str(in, "mobile_telephone_code");
        u.mobileNameCode = str(in, "mobile_telephone_name_code");
        u.postcode = str(in, "postcode");
        u.birthDate = str(in, "birth_date");
        if (u.firstName.isEmpty() || u.lastName.isEmpty() || u.email.isEmpty() || u.mobile.isEmpty()
                || !isDate(u.birthDate)) {
            return false;
        }
        User sameEmail = userByEmail(u.email);
        return sameEmail == null || sameEmail == self;
    }

    private void sendSmsCode(User u) {
        u.smsCode = String.format("%04d", random.nextInt(10000));
        System.out.println("[sms] to " + u.mobileCode + u.mobile + " (user " + u.id + "): verification code " + u.smsCode);
    }

    private JSONObject userJson(User u) throws JSONException {
        return new JSONObject()
                .put("id", u.id)
                .put("first_name", u.firstName)
                .put("last_name", u.lastName)
                .put("type", u.type)
                .put("email", u.email)
                .put("gender", u.gender)
                .put("mobile_telephone", u.mobile)
                .put("mobile_telephone_code", u.mobileCode)
                .put("mobile_telephone_name_code", u.mobileNameCode)
                .put("postcode", u.postcode)
                .put("category", "1")
                .put("birth_date", u.birthDate)
                .put("mobile_verified", u.mobileVerified ? "1" : "0")
                .put("payment_verified", u.paymentVerified ? "1" : "0")
                .put("balance", euros(u.balanceCents));
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- rentals

    private JSONObject rentalList(JSONObject in) throws JSONException {
        String userId = str(in, "user_id");
        JSONArray list = new JSONArray();
        List<Rental> all = new ArrayList<>(rentals.values());
        for (int i = all.size() - 1; i >= 0; i--) { // newest first
            if (all.get(i).userId.equals(userId)) list.put(rentalJson(all.get(i)));
        }
        return count(list.length()).put("rentals", list);
    }

    private JSONObject rentalAdd(JSONObject in) throws JSONException {
        User u = users.get(str(in, "user_id"));
        String bike = str(in, "bike_label").toUpperCase();
        Station at = null;
        for (Station s : stations.values()) {
            if (s.bikes.contains(bike)) at = s;
        }
        if (u == null || !u.mobileVerified || openRental(u.id) != null || at == null) {
            return count(0).put("rentals", new JSONArray());
        }
        at.bikes.remove(bike);
        Rental r = new Rental();
        r.id = String.valueOf(++lastRentalId);
        r.userId = u.id;
        r.bike = bike;
        r.startLabel = at.label;
        r.start = System.currentTimeMillis();
        rentals.put(r.id, r);
        return count(1).put("rentals", new JSONArray().put(rentalJson(r)));
    }

    private JSONObject rentalPolyline(JSONObject in) throws JSONException {
        Rental r = rentals.get(str(in, "rental_id"));
        if (r == null || r.end != 0) return count(0);
        Object raw = in.opt("trip_polyline_coords");
        JSONArray coords = raw instanceof JSONArray ? (JSONArray) raw
                : raw instanceof String ? new JSONArray((String) raw) : new JSONArray();
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < coords.length(); i++) {
            JSONArray pair = coords.optJSONArray(i);
            if (pair == null || pair.length() != 2) return count(0);
            double lat = pair.getDouble(0), lng = pair.getDouble(1);
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return count(0);
            points.add(new double[]{lat, lng});
        }
        r.points.addAll(points);
        return count(1);
    }

    private JSONObject rentalEnd(JSONObject in) throws JSONException {
        Rental r = rentals.get(str(in, "rental_id"));
        Station to = stations.get(str(in, "station_id"));
        if (r == null || r.end != 0 || to == null || to.bikes.size() >= to.capacity) {
            return count(0).put("rentals", new JSONArray());
        }
        to.bikes.add(r.bike);
        r.end = System.currentTimeMillis();
        r.endLabel = to.label;
        r.minutes = (r.end - r.start) / 60000;
        r.metres = Math.round(pathMetres(r.points));
        r.costCents = r.minutes <= FREE_MINUTES ? 0
                : ((r.minutes - FREE_MINUTES + BLOCK_MINUTES - 1) / BLOCK_MINUTES) * BLOCK_CENTS;
        User u = users.get(r.userId);
        if (r.costCents > 0) {
            u.balanceCents -= r.costCents;
            addPayment(u.id, r.costCents, "0", "1", "Rental " + r.id + " (bike " + r.bike + ", " + r.minutes + " min)");
        }
        return count(1).put("rentals", new JSONArray().put(rentalJson(r)))
                .put("users", new JSONArray().put(userJson(u)));
    }

    private JSONObject addRating(JSONObject in) throws JSONException {
        Rental r = rentals.get(str(in, "rental_id"));
        int rate;
        try {
            rate = Integer.parseInt(str(in, "rate"));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (r == null || r.end == 0 || r.rate != 0 || rate < 1 || rate > 5) return count(0);
        r.rate = rate;
        return count(1);
    }

    private Rental openRental(String userId) {
        for (Rental r : rentals.values()) {
            if (r.userId.equals(userId) && r.end == 0) return r;
        }
        return null;
    }

    private JSONObject rentalJson(Rental r) throws JSONException {
        boolean returned = r.end != 0;
        String polyline = "";
        if (!r.points.isEmpty()) {
            JSONArray pts = new JSONArray();
            for (double[] p : r.points) pts.put(new JSONArray().put(p[0]).put(p[1]));
            polyline = pts.toString();
        }
        return new JSONObject()
                .put("id", r.id)
                .put("user_id", r.userId)
                .put("date_start", dateTime(r.start))
                .put("date_end", returned ? dateTime(r.end) : "-")
                .put("station_start_label", r.startLabel)
                .put("station_end_label", returned ? r.endLabel : "-")
                .put("duration", returned ? String.valueOf(r.minutes) : "0")
                .put("distance", returned ? String.valueOf(r.metres) : "0")
                .put("cost", returned ? euros(r.costCents) : "0")
                .put("bike_label", r.bike)
                .put("returned", returned ? "1" : "0")
                .put("rate", String.valueOf(r.rate))
                .put("trip_polyline", polyline);
    }

    /** Metres along the points (haversine, mean earth radius). */
    private static double pathMetres(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
            total += 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return total;
    }

    // ---------------------------------------------------------------- reports and payments

    private JSONObject report(JSONObject in) throws JSONException {
        String message = str(in, "message");
        if (message.isEmpty()) return count(0);
        reports.add(message);
        System.out.println("[backend] report " + reports.size() + " from user " + str(in, "user_id")
                + " (type " + str(in, "type") + "): " + message);
        return count(1);
    }

    private JSONObject paymentList(JSONObject in) throws JSONException {
        String userId = str(in, "user_id");
        JSONArray list = new JSONArray();
        List<Payment> all = new ArrayList<>(payments.values());
        for (int i = all.size() - 1; i >= 0; i--) { // newest first
            Payment p = all.get(i);
            if (!p.userId.equals(userId)) continue;
            list.put(new JSONObject()
                    .put("id", p.id)
                    .put("date", dateTime(p.date))
                    .put("amount", euros(p.amountCents))
                    .put("payment_type", p.paymentType)
                    .put("transaction_type", p.transactionType)
                    .put("desc", p.desc)
                    .put("paid", "1"));
        }
        return count(list.length()).put("payments", list);
    }

    private JSONObject paymentAdd(JSONObject in) throws JSONException {
        User u = users.get(str(in, "user_id"));
        String amount = str(in, "amount");
        String vivaT = str(in, "viva_t"), cardlinkTx = str(in, "cardlink_txId");
        String tx = null; // the first of the two ids that the provider has marked paid and that is unused
        for (String id : new String[]{vivaT, cardlinkTx}) {
            if (tx == null && paidTransactions.contains(id) && !usedTransactions.contains(id)) tx = id;
        }
        if (u == null || !amount.matches("[0-9]{1,7}") || Long.parseLong(amount) == 0 || tx == null) {
            return count(0).put("users", new JSONArray());
        }
        usedTransactions.add(tx);
        long cents = Long.parseLong(amount);
        u.balanceCents += cents;
        u.paymentVerified = true;
        String provider = tx.equals(vivaT) ? "1" : "2"; // payment_type: 1 Viva, 2 Cardlink
        addPayment(u.id, cents, provider, "3", "Balance top-up (transaction " + tx + ")");
        return count(1).put("users", new JSONArray().put(userJson(u)));
    }

    private JSONObject paymentSend(JSONObject in) throws JSONException {
        User u = users.get(str(in, "user_id"));
        Payment p = payments.get(str(in, "invoice_id"));
        if (u == null || p == null || !p.userId.equals(u.id) || !"3".equals(p.transactionType)) return count(0);
        System.out.println("[mail] to " + u.email + ": invoice " + p.id + " of " + dateTime(p.date)
                + ", " + euros(p.amountCents) + " EUR, " + p.desc);
        return count(1);
    }

    private void addPayment(String userId, long cents, String paymentType, String transactionType, String desc) {
        Payment p = new Payment();
        p.id = String.valueOf(++lastPaymentId);
        p.userId = userId;
        p.date = System.currentTimeMillis();
        p.amountCents = cents;
        p.paymentType = paymentType;
        p.transactionType = transactionType;
        p.desc = desc;
        payments.put(p.id, p);
    }

    // ---------------------------------------------------------------- helpers

    private void loadStations() {
        try (InputStream in = Backend.class.getResourceAsStream("stations.json")) {
            if (in == null) throw new IllegalStateException("stations.json is not on the classpath beside backend.Backend");
            JSONArray list = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("stations");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Station s = new Station();
                s.id = o.getString("station_id");
                s.label = o.getString("label");
                s.lat = o.getString("lat");
                s.lng = o.getString("lng");
                s.capacity = o.getInt("capacity");
                JSONArray bikes = o.getJSONArray("bikes");
                for (int j = 0; j < bikes.length(); j++) s.bikes.add(bikes.getString(j));
                stations.put(s.id, s);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read stations.json", e);
        }
    }

    private static JSONObject count(int n) throws JSONException {
        return new JSONObject().put("count", String.valueOf(n));
    }

    private static JSONObject jsonError(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request value as a trimmed string; "" when absent or null. */
    private static String str(JSONObject in, String key) {
        Object o = in.opt(key);
        return o == null || o == JSONObject.NULL ? "" : String.valueOf(o).trim();
    }

    private static boolean isDate(String s) {
        if (!s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
        try {
            LocalDate.parse(s);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static long cents(String euros) {
        return new BigDecimal(euros).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    private static String euros(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private static String dateTime(long millis) {
        return DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
