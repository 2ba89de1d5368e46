/*
 * Runs one SmsScreen purchase attempt on its own background thread.
 */
package unnamed;

final class PurchaseThread extends Thread {
    private final SmsScreen screen;

    PurchaseThread(SmsScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        SmsScreen.runPurchase(screen);
    }
}
