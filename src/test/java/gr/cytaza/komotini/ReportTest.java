/*
 * Sends a problem report from the account screen. An empty report must bring up the failure
 * dialog, and a filled one the success dialog. The sent text must reach the server log with its
 * newline turned into "<br />", together with the user id and type 1. The test then leaves the
 * screen while the request is held, and again during the thank-you dialog, and expects to land on
 * UserActivity both times.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ReportTest extends AppHarness {

    @Test
    public void reportAProblem() throws Exception {
        String id = signIn("eleni@example.com").getString("id");
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(R.id.btn_user_report);
        waitForScreen(ReportActivity.class);

        click(R.id.btn_send_report);
        assertEquals(string(R.string.code_send_report_failure), dialogTitle());
        later(3);

        type(R.id.input_problem, "Flat tyre\nat Agora");
        click(R.id.btn_send_report);
        assertEquals(string(R.string.code_send_report_success), dialogTitle());
        assertTrue(log.toString().contains("from user " + id + " (type 1): Flat tyre<br />at Agora"));
        later(4);
        waitForScreen(UserActivity.class);

        // the rider leaves the report screen while it sends...
        openReport("Loose saddle");
        answersHeldDuring(() -> {
            click(R.id.btn_send_report);
            activity.getOnBackPressedDispatcher().onBackPressed();
            waitForScreen(UserActivity.class);
        });
        // ...and during the thank-you
        openReport("Loose saddle");
        click(R.id.btn_send_report);
        assertEquals(string(R.string.code_send_report_success), dialogTitle());
        activity.getOnBackPressedDispatcher().onBackPressed();
        later(4);
        waitForScreen(UserActivity.class);
    }

    /**
     * Expects UserActivity to be showing. It opens the report screen and types the problem without
     * sending it.
     */
    private void openReport(String problem) {
        click(R.id.btn_user_report);
        waitForScreen(ReportActivity.class);
        type(R.id.input_problem, problem);
    }
}
