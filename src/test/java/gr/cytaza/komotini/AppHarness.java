package gr.cytaza.komotini;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import backend.Backend;
import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as a user does: the backend replacement on a free port of this machine, api_url
 * pointed at it, location permission granted, MainActivity started, and Volley's real HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Backend backend;
    protected String api;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SharedPreferences prefs;
    /** What the backend printed: its SMS gateway and mail stand-ins write there. */
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void startBackend() throws Exception {
        // System.out is swapped before the backend starts, so everything it prints lands in log
        // and still reaches the console.
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
        Application app = RuntimeEnvironment.getApplication();
        // Built with the same credentials the app's requests and post() send as Basic auth.
        backend = new Backend(app.getString(R.string.api_username), app.getString(R.string.api_password));
        // Port 0 lets the backend take any free port; the one it returns forms api.
        api = "http://127.0.0.1:" + backend.start(0);
        // Must be stored before launch(), or the app would not talk to this backend.
        SecurePreferences.setValue(app, "api_url", api);
        // Granted before the app starts; MapTest denies them later to test the refused case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopBackend() {
        // The backend is stopped first, so its last output still goes to log.
        backend.stop();
        System.setOut(out);
    }

    /** Starts the app and waits for the map with the stations loaded. */
    protected MapActivity startApp() {
        launch();
        return waitForScreen(MapActivity.class);
    }

    protected void launch() {
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        // Both type and resumed state: a screen of the right class still being added does not
        // count.
        waitFor(() -> type.isInstance(screen()) && screen().isResumed());
        return type.cast(screen());
    }

    /** Lets the main looper run (Volley answers arrive there) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // 15 s of wall-clock time, as Volley's threads and the backend run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what is due on the main looper, where Volley delivers its answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting on " + (activity == null ? null : screen()));
            }
            try {
                // Gives the network threads time to answer between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app's delayed work (dialogs closing, timers) run. */
    protected void later(int seconds) {
        // Moves the looper's clock, so delayed messages run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected void show(Fragment fragment) {
        activity.showFragment(fragment);
        waitForScreen(fragment.getClass());
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    /** Waits for a dialog other than the progress one and gives its title. */
    protected String dialogTitle() {
        // A previous dialog still showing would be returned again; tests call later(3) after each
        // one so it closes first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Runs the steps while the backend holds its answers (it answers one request at a time, under
     * its own lock), then lets them through and waits until the dialog shown last, such as a
     * screen's progress dialog, has been closed by its answer.
     */
    protected void answersHeldDuring(Runnable steps) {
        AlertDialog shown;
        // Steps must not wait on a backend answer here: it would block on this lock and waitFor
        // would fail after 15 s.
        synchronized (backend) {
            steps.run();
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Null when the steps opened no dialog.
        waitFor(() -> shown == null || !shown.isShowing());
    }

    protected String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** POSTs to the backend as the app does, for setting up what a test starts from. */
    protected JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + "/mobile/v2/" + endpoint).openConnection();
        String creds = string(R.string.api_username) + ":" + string(R.string.api_password);
        // NO_WRAP keeps the encoded credentials on one header line.
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // A non-2xx answer makes getInputStream() throw, which fails the test.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A user the backend holds, signed up and, when asked, verified with the code sent by SMS. */
    protected JSONObject user(String email, boolean verified) throws Exception {
        // Tests rely on these values: name Eleni Petrou, password "Bike2go", gender "1", and the
        // mobile shown as "+306912345678".
        JSONObject user = post("user_add", new JSONObject().put("type", "1").put("first_name", "Eleni").put("last_name", "Petrou")
                .put("email", email).put("password", "Bike2go").put("mobile_telephone", "6912345678")
                .put("mobile_telephone_code", "+30").put("mobile_telephone_name_code", "GR").put("postcode", "69100")
                .put("birth_date", "1990-05-17").put("gender", "1").put("balance", "0"))
                .getJSONArray("bikers").getJSONObject(0);
        if (verified) {
            // Must follow user_add directly, so the last code in the log is this user's.
            user = post("user_verify/" + user.getString("id"), new JSONObject().put("code", smsCode()))
                    .getJSONArray("users").getJSONObject(0);
        }
        return user;
    }

    /** Starts the app and signs in through the sign-in screen as a verified user; ends on the map. */
    protected JSONObject signIn(String email) throws Exception {
        JSONObject user = user(email, true);
        // a rider who has seen the info slides, which otherwise open over the map once
        prefs.edit().putString("ViewedInfo", "1").commit();
        startApp();
        show(new LoginActivity());
        type(R.id.login_email, email);
        type(R.id.login_password, "Bike2go");
        click(R.id.btn_login);
        waitForScreen(MapActivity.class);
        return user;
    }

    /** The last verification code the SMS gateway stand-in sent. */
    protected String smsCode() {
        // Only four-digit codes; the last match wins, and null is returned when none was sent.
        Matcher matcher = Pattern.compile("verification code (\\d{4})").matcher(log.toString());
        String code = null;
        while (matcher.find()) {
            code = matcher.group(1);
        }
        return code;
    }
}
