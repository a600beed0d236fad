package ua.daltefen;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device that Robolectric plays: the app's own Application on a device that has an ANDROID_ID
 * (never a developer device) and a Play Store whose billing service is the unpaid stand-in.
 */
public class TestDevice extends DalteFenApplication {
    static final String DEVICE_ID = "0a1b2c3d4e5f6789";
    static final Intent BILLING_INTENT = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    @Override
    public void onCreate() {
        android.provider.Settings.Secure.putString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(BILLING_INTENT,
                new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService());
        super.onCreate();
    }
}
