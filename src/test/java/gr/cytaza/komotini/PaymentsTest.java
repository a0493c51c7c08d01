/*
 * Covers the payments list with its invoice mail and the top-up flow up to the payment web page.
 * The first test seeds a paid payment on the backend and opens the list. It sends an invoice,
 * finds the mail line in the captured output, and checks that the list refills after going back.
 * It also builds a charge row directly through the adapter. The second test picks an amount,
 * confirms it, and inspects the started intent. It then builds PaymentWVActivity with that intent
 * and fires the web view client's page-start callback with failure and success URLs, checking the
 * result code and extras.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaymentsTest extends AppHarness {

    /**
     * Prefix of the page addresses that end the payment. The suffix "fail" cancels, and "success"
     * with a query returns the transaction fields.
     */
    private static final String CALLBACK = "https://pay.provider.example/pay/callback/";

    private void openUserPage(int button) {
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(button);
    }

    @Test
    public void paymentsListAndInvoiceMail() throws Exception {
        String id = signIn("eleni@example.com").getString("id");
        // The transaction id is marked paid on the backend before the payment that names it is
        // added.
        backend.markPaid("T1");
        // The amount is sent as 500 and the row shows "5.00", so the list divides by 100.
        post("payment_add", new JSONObject().put("user_id", id).put("amount", "500").put("viva_t", "T1"));
        openUserPage(R.id.btn_user_payments);
        PaymentsActivity payments = waitForScreen(PaymentsActivity.class);
        ListView list = view(R.id.payments_list);
        waitFor(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("5.00", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        View invoice = row.findViewById(R.id.sendemail);
        assertEquals(View.VISIBLE, invoice.getVisibility());
        // The button hides at once, and the success dialog and the logged mail follow.
        invoice.performClick();
        assertEquals(View.GONE, invoice.getVisibility());
        assertEquals(string(R.string.code_invoice_sent_success), dialogTitle());
        assertTrue(log.toString().contains("[mail] to eleni@example.com: invoice "));
        // Showing UserActivity and going back makes PaymentsActivity load again, and its adapter
        // must again hold the one payment.
        show(new UserActivity());
        activity.onBackPressed();
        waitForScreen(PaymentsActivity.class);
        ListView again = view(R.id.payments_list);
        waitFor(() -> again.getAdapter() != null);
        assertEquals(1, again.getAdapter().getCount());

        // a rental charge (transaction_type "1") has no invoice to send
        Payments charge = new Payments("2", "2026-01-01 10:00:00", "0.50", "0", "1", "Rental 1", "1");
        // Builds a row outside the screen, with the shown PaymentsActivity as the adapter's second
        // argument.
        View chargeRow = new PaymentsAdapter(Collections.singletonList(charge), payments).getView(0, null, list);
        assertEquals(View.GONE, chargeRow.findViewById(R.id.sendemail).getVisibility());
    }

    @Test
    public void topUpOpensTheProviderPage() throws Exception {
        String id = signIn("eleni@example.com").getString("id");
        openUserPage(R.id.btn_user_topup);
        waitForScreen(SelectPriceActivity.class);
        // This choice travels as "500" in the intent, matching the earlier 500 to 5.00 conversion.
        click(R.id.radioPrice5);
        // Used here only to wait for the confirmation dialog.
        dialogTitle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(PaymentActivity.class);

        // The page is started for a result, so its outcome goes back to the screen that started
        // it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentWVActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("500", intent.getStringExtra("amount"));

        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.wvBrowser);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay.provider.example/pay?amount=500&"));
        // The query carries the customer id, the email with @ encoded as %40, the name with its
        // space as %20, and the phone without the country code.
        assertTrue(url, url.contains("&customer_id=" + id + "&email=eleni%40example.com&fullname=Eleni%20Petrou&phone=6912345678"));
        shadowOf(web).getWebViewClient().onPageStarted(web, CALLBACK + "fail", null);
        // A failure address cancels the page and closes it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // A fresh page is built because the first one has finished.
        page = Robolectric.buildActivity(PaymentWVActivity.class, intent).setup().get();
        web = page.findViewById(R.id.wvBrowser);
        // The s, t, orderid and txId parameters of the success address come back as the four
        // differently named extras checked below.
        shadowOf(web).getWebViewClient().onPageStarted(web, CALLBACK + "success?s=S1&t=T1&orderid=O1&txId=X1", null);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("S1", result.getStringExtra("viva_s"));
        assertEquals("T1", result.getStringExtra("viva_t"));
        assertEquals("O1", result.getStringExtra("cardlink_orderid"));
        assertEquals("X1", result.getStringExtra("cardlink_txId"));
    }
}
