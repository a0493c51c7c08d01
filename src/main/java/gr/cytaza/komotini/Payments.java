/*
 * Holds one payment record as the plain strings read from the payments JSON, with a getter for
 * each field used by the list adapter; nothing is parsed or checked here, so the amount stays text
 * until it is displayed.
 */
package gr.cytaza.komotini;

public class Payments {
    String payment_id;

    String payment_date;

    String payment_amount;

    String payment_type;

    String payment_transaction_type;

    String payment_desc;

    String payment_paid;

    /**
     * Arguments are stored in the given order, so swapping two of them mislabels fields without
     * any error.
     */
    public Payments(String id,
    String date, String amount, String type, String transaction, String desc, String paid) {
        payment_id = id;
        payment_date = date;
        payment_amount = amount;
        payment_type = type;
        payment_transaction_type = transaction;
        payment_desc = desc;
        payment_paid = paid;
    }

    public String getPaymentID() {
        return payment_id;
    }

    public String getPaymentDate() {
        return payment_date;
    }

    public String getPaymentAmount() {
        return payment_amount;
    }

    public String getPaymentType() {
        return payment_type;
    }

    public String getPaymentTransactionType() {
        return payment_transaction_type;
    }

    public String getPaymentDesc() {
        return payment_desc;
    }

    public String getPaymentPaid() {
        return payment_paid;
    }

}
