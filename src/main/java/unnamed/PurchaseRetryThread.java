/*
 * Runs SmsScreen.runPurchase for the given screen on a background thread, away from key handling.
 */
package unnamed;

final class PurchaseRetryThread extends Thread {
    private final SmsScreen screen;

    PurchaseRetryThread(SmsScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        SmsScreen.runPurchase(screen);
    }
}
