/*
 * Tests in-app purchase handling against BillingSpy, a subclass of the unpaid billing service that
 * is bound in place of the store for TestDevice.BILLING_INTENT. BillingSpy records each SKU asked
 * for in getBuyIntent and either keeps its parent's reply or returns a PendingIntent under
 * BUY_INTENT. The tests drive GameStartActivity or IabHelper against it and then check what was
 * asked for, which activity was launched and what Settings holds. Billing setup reports back by
 * posting to the main looper, so idleUntil repeatedly runs that looper until a condition holds.
 * The purchase listener stores its arguments in the result and purchase fields for the assertions.
 */
package ua.daltefen;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ua.daltefen.util.IabHelper;
import ua.daltefen.util.IabResult;
import ua.daltefen.util.Purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BillingTest {
    /** The unpaid stand-in, noting the items asked for; with offerBuyIntent it hands out a buy screen. */
    static class BillingSpy extends UnpaidBillingService {
        /**
         * SKUs in call order; tests read index 0 as the first request made.
         */
        final List<String> buyRequests = new ArrayList<>();
        /**
         * False by default, so every request gets the parent's reply unless a test turns this on.
         */
        boolean offerBuyIntent;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Recorded before the branch, so requests the parent refuses are still counted.
            buyRequests.add(sku);
            if (!offerBuyIntent) {
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
            Bundle reply = new Bundle();
            // IabHelper reads the launchable PendingIntent under BUY_INTENT; FLAG_IMMUTABLE meets
            // the explicit mutability flag recent Android versions require for PendingIntent.
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        /**
         * Must run before the activity or helper binds, so that bindService for the billing intent
         * connects to this spy; returning this allows "new BillingSpy().install()".
         */
        BillingSpy install() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(TestDevice.BILLING_INTENT,
                    new ComponentName("com.android.vending", "BillingService"), this);
            return this;
        }
    }

    /** Idles the main looper until done holds (work of other threads posts to it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of real time; each round runs the queued
        // main-looper work, and the sleep gives background threads time to post more.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Both fields stay null until the listener is called, so a null result shows no callback
     * happened.
     */
    private IabResult result;
    private Purchase purchase;

    private final IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> {
        result = r;
        purchase = p;
    };

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, passing null where the first test stores 0.
        GameStartActivityTest.storeDemoSeconds(null);
    }

    // The demo is over in the online database; at start the unpaid inventory leads to the
    // purchase offer, the stand-in refuses it and the game stays unbought and gated.
    @Test
    public void purchaseOfferedAtStartIsRefusedAndGameStaysUnbought() throws Exception {
        // Gives any media source a 500 ms duration and no preparation delay, so sound played by
        // the start screen can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BillingSpy billing = new BillingSpy().install();
        // Zero seconds left is stored before the activity starts, so the start-up check already
        // sees the demo as over.
        GameStartActivityTest.storeDemoSeconds(0L);
        GameStartActivity activity = Robolectric.setupActivity(GameStartActivity.class);
        // The inventory check finishes off the main thread, so the test waits until it has led to
        // a getBuyIntent call.
        idleUntil(() -> !billing.buyRequests.isEmpty());

        assertEquals(GameStartActivity.ITEM_SKU, billing.buyRequests.get(0));
        Settings settings = new Settings(activity);
        assertFalse(settings.isGameBought());
        assertEquals(0, settings.getSecondsLeftUntilDemoExpiration());
        // The parent's reply carries no buy intent, so no purchase screen was launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    // handleActivityResult leaves other request codes (the game's) alone; a purchase whose
    // signature doesn't verify is a failure.
    @Test
    public void purchaseResultOnlyForItsRequestCodeAndOnlyIfSigned() throws Exception {
        BillingSpy billing = new BillingSpy().install();
        // With a PendingIntent in the reply, launchPurchaseFlow can start the buy screen, which
        // the assertion at the end of this block confirms.
        billing.offerBuyIntent = true;
        Activity activity = Robolectric.setupActivity(Activity.class);
        IabHelper helper = new IabHelper(activity, "placeholder");
        boolean[] ready = new boolean[1];
        // Setup succeeds asynchronously; the one-element array lets the lambda record the outcome
        // for the waiting loop.
        helper.startSetup(r -> ready[0] = r.isSuccess());
        idleUntil(() -> ready[0]);
        // Request code 10001 differs from GAME_ACTIVITY, which is what the next check depends on.
        helper.launchPurchaseFlow(activity, GameStartActivity.ITEM_SKU, 10001, listener, "token");
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

        // False means not handled: the listener is not called and result stays null.
        assertFalse(helper.handleActivityResult(GameStartActivity.GAME_ACTIVITY, Activity.RESULT_OK, new Intent()));
        assertNull(result);

        // Extras shaped like a store reply: response code 0 and a productId equal to the SKU, with
        // a signature that does not verify against the key given to IabHelper.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + GameStartActivity.ITEM_SKU + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        // The matching request code makes the helper handle the reply, and the failed verification
        // makes it a failure with no Purchase.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, forged));
        assertTrue(result.isFailure());
        assertNull(purchase);
    }

    // Without a billing service: setup reports a failure, and the title screen's purchase offer
    // does not crash.
    @Test
    public void withoutBillingServiceSetupFailsQuietly() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // bindService for the billing action now fails, as on a device without the store.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(TestDevice.BILLING_INTENT.getAction());
        GameStartActivity activity = Robolectric.setupActivity(GameStartActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        IabResult[] setup = new IabResult[1];
        new IabHelper(activity, "placeholder").startSetup(r -> setup[0] = r);
        // No idling comes between these lines, so the setup listener must have been called before
        // startSetup returned.
        assertTrue(setup[0].isFailure());

        // Called with billing unavailable; the test passes if this neither throws nor marks the
        // game bought.
        activity.launchPurchaseFlow();
        assertFalse(new Settings(activity).isGameBought());
    }
}
