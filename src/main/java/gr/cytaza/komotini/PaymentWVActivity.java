/*
 * Shows a payment page inside a WebView and reports the outcome to the launching activity as an
 * activity result. onCreate reads the "amount" extra, then openWebView builds the payment address
 * from that amount and the user details kept in default shared preferences, and loads it. The
 * WebViewClient checks every page start: reaching the success callback address ends the activity
 * with RESULT_OK and the callback's query parameters as extras, and reaching the fail callback
 * address ends it with RESULT_CANCELED.
 */
package gr.cytaza.komotini;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWVActivity extends Activity {

    String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wv);
        // The launching intent must carry extras, since getExtras returns null when it has none.
        amount = this.getIntent().getExtras().getString("amount");
        openWebView();
    }

    public void openWebView() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String id = pref.getString("UserID", "");
        String email = pref.getString("UserEmail", "");
        String mobile = pref.getString("UserMobile", "");
        String fullname = pref.getString("UserFirstname", "") + " " + pref.getString("UserLastname", "");

        WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
        // The amount goes in as given, but each user value is passed through Uri.encode so a space
        // or ampersand in, for example, the full name cannot split the query; the address is
        // always the fixed "-".
        String url = ApiHelper.getAPI_payment_url()+"?amount=" + amount;
        url = url + "&customer_id=" + Uri.encode(id);
        url = url + "&email=" + Uri.encode(email);
        url = url + "&fullname=" + Uri.encode(fullname);
        url = url + "&phone=" + Uri.encode(mobile);
        url = url + "&address=-";
        Log.wtf("URL", url);
        wvBrowser.loadUrl(url);
        WebSettings settings = wvBrowser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        wvBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each link in this same view keeps the whole payment flow inside the
                // activity instead of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.wtf("onPageStarted", url);
                // Checking in onPageStarted ends the flow as soon as navigation to the callback
                // begins, before that page renders; contains also matches when query text follows
                // the path.
                if (url.contains("https://pay.provider.example/pay/callback/success")) {

                    // A parameter missing from the callback address comes back as null and is put
                    // into the result as a null extra.
                    String viva_s = Uri.parse(url).getQueryParameter("s");
                    String viva_t = Uri.parse(url).getQueryParameter("t");

                    String cardlink_orderid = Uri.parse(url).getQueryParameter("orderid");
                    String cardlink_txId = Uri.parse(url).getQueryParameter("txId");

                    Log.wtf("PaymentWVActivity viva_s", viva_s);
                    Log.wtf("PaymentWVActivity viva_t", viva_t);
                    Log.wtf("PaymentWVActivity cardlink_orderid", cardlink_orderid);
                    Log.wtf("PaymentWVActivity cardlink_txId", cardlink_txId);

                    Intent output = new Intent();
                    output.putExtra("viva_s", viva_s);
                    output.putExtra("viva_t", viva_t);
                    output.putExtra("cardlink_orderid", cardlink_orderid);
                    output.putExtra("cardlink_txId", cardlink_txId);
                    setResult(RESULT_OK,output);
                    finish();
                }
                if (url.contains("https://pay.provider.example/pay/callback/fail")) {
                    Intent output = new Intent();
                    // No extras are returned on failure, so the caller sees only the result code.
                    setResult(RESULT_CANCELED,output);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
