/*
 * Billing stand-in: a plain stand-in for the app store's billing service, which is not rebuilt here.
 * Every purchase answers unpaid. Only a test's own call to answerPaidForTest can make it answer paid;
 * no start, setting or class of the app calls it.
 */
package billing;

public final class BillingStandIn {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean paid);
	}

	private static boolean answerPaid = false;

	private BillingStandIn() {
	}

	public static void purchase(String productId, PurchaseListener listener) {
		listener.onPurchaseFinished(answerPaid);
	}

	/** For tests only. */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}
}
