/*
 * Tops up the balance through SelectPriceActivity and PaymentActivity. The test answers the
 * payment page's result itself, with a transaction id in "viva_t". The first id was never marked
 * paid, so the failure dialog appears. The second is marked paid with backend.markPaid before the
 * result arrives, so the balance reaches 10 in preferences and shows as "10.00€" on the account
 * screen.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TopUpTest extends AppHarness {

    @Test
    public void unpaidTopUpFailsThenPaidOneRaisesBalance() throws Exception {
        signIn("nikos@example.gr");
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(R.id.btn_user_topup);
        Intent page = choose(R.id.radioPrice5);
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("viva_t", "T-1"));
        assertEquals(string(R.string.user_payment_failure), dialogTitle());
        later(3);

        // Goes back to the price screen for a second try.
        activity.getOnBackPressedDispatcher().onBackPressed();
        page = choose(R.id.radioPrice10);
        backend.markPaid("T-2");
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("viva_t", "T-2"));
        waitForScreen(PaymentsActivity.class);
        assertEquals(10f, prefs.getFloat("UserBalance", 0), 0.001);
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        assertEquals("10.00€", ((TextView) view(R.id.user_balance)).getText().toString());
    }

    /**
     * Picks a price and confirms the dialog. It returns the intent PaymentActivity started for a
     * result, so the test can answer it with receiveResult.
     */
    private Intent choose(int price) {
        waitForScreen(SelectPriceActivity.class);
        click(price);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(PaymentActivity.class);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
