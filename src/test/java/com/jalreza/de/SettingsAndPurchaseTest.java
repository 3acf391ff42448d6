/*
 * Robolectric tests for settings, purchases and the online login. Each test starts the app and
 * drives the settings or billing screen through its views. The licence state is then read back
 * through LicenceManager. Store and login replies come from the unpaid billing service and the
 * local servers that Host provides, and these must never turn on the full version.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.jalreza.de.units.LicenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPurchaseTest {

    /**
     * Forgets earlier started activities, clicks the settings item and returns the settings screen
     * that click started.
     */
    static SettingsActivity openSettings(FuhrerscheinActivity menu) {
        Host.forgetStartedActivities();
        menu.findViewById(R.id.mainMenuSettingsItem).performClick();
        return Host.follow(menu);
    }

    /**
     * One click must turn random answers off, so the test relies on the setting starting out on.
     * Choosing entry 1 of the start-screen spinner must make the next app start open
     * LearnActivity.
     */
    @Test
    public void aSettingChangesTheScreenThatReadsIt() throws Exception {
        Host.chooseClasses("B");
        SettingsActivity settings = openSettings(AppStart.start());
        ((CheckBox) settings.findViewById(R.id.settingsRandomAnswers)).performClick();
        ((Spinner) settings.findViewById(R.id.settingsStartScreen)).setSelection(1);
        Host.settle();
        assertFalse(new LicenceManager(settings).isRandomAnswers());

        FuhrerscheinActivity menu = AppStart.start();
        Intent startScreen = shadowOf(menu).getNextStartedActivity();
        assertEquals(LearnActivity.class.getName(), startScreen.getComponent().getClassName());
    }

    /**
     * At the unpaid store, buying must not set the full version. Restoring must end with the
     * restore-failure message and still no full version.
     */
    @Test
    public void buyingAndRestoringAtTheUnpaidStoreLeaveTheFreeVersion() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        BillingActivity billing = Host.open(menu, R.id.toolbarBuyButton);
        Host.settle();

        billing.findViewById(R.id.buyItemInApp).performClick();
        Host.settle();
        assertFalse(new LicenceManager(billing).isFullVersion());

        billing.findViewById(R.id.buyItemRestore).performClick();
        Host.waitFor(() -> Host.dialogMessage().equals(billing.getString(R.string.cRESTORE_FAIL)));
        assertFalse(new LicenceManager(billing).isFullVersion());
    }

    /**
     * A process restart with the store installed reports an owned product whose purchaseState is
     * 2. The expansion file is placed before the splash screen runs. That run must clear the full
     * version that was set beforehand.
     */
    @Test
    public void aRefundedPurchaseEndsTheFullVersionAtStart() throws Exception {
        Host.chooseClasses("B");
        new LicenceManager(Host.app()).setFullVersion(true);
        Host.newProcess();
        UnpaidBillingService store = Host.installStore();
        store.ownedPurchases.add("{\"productId\":\"jalreza.de.full\",\"purchaseState\":2}");
        Host.placeExpansionFile(Host.app());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.settle();

        assertFalse(new LicenceManager(Host.app()).isFullVersion());
    }

    @Test
    public void amazonAnswersNoPurchaseToBuyAndRestore() throws Exception {
        Host.chooseClasses("B");
        AppStart.start();
        // BillingActivityAmazon is built directly. Neither buying nor restoring there may turn on
        // the full version, and restoring ends with its own failure message.
        BillingActivityAmazon amazon = Robolectric.buildActivity(BillingActivityAmazon.class).setup().get();

        amazon.findViewById(R.id.buyItemInApp).performClick();
        Host.settle();
        assertFalse(new LicenceManager(amazon).isFullVersion());

        amazon.findViewById(R.id.buyItemRestore).performClick();
        Host.waitFor(() -> Host.dialogMessage().equals(amazon.getString(R.string.cRESTORE_FAIL_AMAZON)));
        assertFalse(new LicenceManager(amazon).isFullVersion());
    }

    /**
     * An empty login must be rejected with the missing-login message before any request is sent.
     * With a name and password, the server's refusal must show the refused message. Afterwards,
     * the licence state and the login stay empty and the app stays free.
     */
    @Test
    public void theOnlineCourseRefusesTheLoginAndTheAppStaysFree() throws Exception {
        Host.chooseClasses("B");
        SettingsActivity settings = openSettings(AppStart.start());
        com.sun.net.httpserver.HttpsServer servers = Host.startServers();
        try {
            settings.findViewById(R.id.settingsLoginButton).performClick();
            assertEquals(settings.getString(R.string.cERROR_NO_LOGINANDPASSWORD), Host.dialogMessage());

            ((android.widget.EditText) settings.findViewById(R.id.settingsLoginUser)).setText("max");
            ((android.widget.EditText) settings.findViewById(R.id.settingsLoginPassword)).setText("geheim");
            settings.findViewById(R.id.settingsLoginButton).performClick();
            Host.waitFor(() -> Host.dialogMessage().equals(settings.getString(R.string.cERROR_LOGIN_REFUSED)));
        } finally {
            servers.stop(0);
        }
        LicenceManager user = new LicenceManager(settings);
        assertEquals("", user.getLicenceState());
        assertEquals("", user.getLogin());
        assertFalse(user.isFullVersion());
    }
}
