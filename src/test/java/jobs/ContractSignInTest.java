package jobs;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.api.Device;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in with the contract number and password from the launcher (J02), and the device limit (J04). */
public class ContractSignInTest extends AppHost {

    @Before
    public void newBox() {
        // A box that the server does not know yet, in a fresh process.
        serial("serial-new-1");
        // Clears the static device left by an earlier test in the same JVM.
        Device.device = null;
    }

    /** Launches the app and types the contract number on the number screen. */
    private void typeNumber(String digits) {
        launch(LoginActivity.class);
        waitText("Введите номер договора");
        for (char c : digits.toCharArray()) key(String.valueOf(c));
    }

    private boolean enabled(int id) {
        View v = current().findViewById(id);
        return v != null && v.isEnabled();
    }

    @Test
    public void contractAndPasswordReachTheProfileChooser() {
        typeNumber("100200");
        keys("ENTER");
        waitText("Введите пароль для договора 100200");
        keys("2", "4", "6", "8", "ENTER");
        waitText("Папа");
        assertTrue(screen(), screen().contains("Дети"));
    }

    @Test
    public void numberLengthWrongPasswordBackAndExit() {
        typeNumber("10020");
        // Five digits are one short of a contract number.
        assertFalse("Next before the full length", enabled(R.id.nextButton));
        keys("0", "9");  // the 7th digit is dropped
        // The number holds at six digits.
        assertTrue(screen(), screen().contains("100200") && !screen().contains("1002009"));
        assertTrue(enabled(R.id.nextButton));
        keys("ENTER");
        waitText("Введите пароль для договора 100200");
        keys("1", "1", "1", "1", "ENTER");
        waitText("Неверный номер договора или пароль");
        // 5.5 s: past the banner's 5 s.
        run(5500);
        assertFalse("the banner hides after 5 s", current().findViewById(R.id.errorMessage).isShown());
        // BACK and the screen's own Back button return to the number, kept.
        keys("BACK");
        waitText("Введите номер договора");
        assertTrue(screen(), screen().contains("100200"));
        keys("ENTER");
        waitText("Введите пароль для договора 100200");
        // The screen's Back button works as BACK does.
        current().findViewById(R.id.btnBack).performClick();
        waitText("Введите номер договора");
        assertTrue(screen(), screen().contains("100200"));
        // Exit closes the app.
        current().findViewById(R.id.btnExit).performClick();
        // No activity left means the app closed.
        assertTrue(waitFor(() -> current() == null, 5000));
    }

    @Test
    public void deviceLimitExitClosesRemovingOneFinishesSignIn() throws Exception {
        // One more device on the account before sign-in, so the sign-in reaches the device limit.
        addDevice("serial-other-1");
        typeNumber("100200");
        keys("ENTER", "2", "4", "6", "8", "ENTER");
        waitActivity(DeviceActivity.class);
        waitText("Гостиная");
        current().findViewById(R.id.btnExit).performClick();
        // Leaving the limit screen without removing a device closes the app.
        assertTrue("leaving without a device closes the app", waitFor(() -> current() == null, 5000));

        launch(LoginActivity.class);
        waitText("Введите номер договора");
        keys("ENTER");  // the number is kept from the last time
        waitText("Введите пароль для договора 100200");
        keys("2", "4", "6", "8", "ENTER");
        waitActivity(DeviceActivity.class);
        waitText("Гостиная");
        // Removes the focused device, which makes room for the new box.
        keys("ENTER");
        waitText("Папа");
        // Three devices in the end, the new box among them.
        assertEquals(3, count(get("users/self/devices"), "\"serial\""));
        assertTrue(get("users/self/devices").contains("serial-new-1"));
    }

    /** Registers another device on the account through the stand-in's API. */
    private void addDevice(String serial) throws Exception {
        String d = api("POST", "users/self/devices", "{\"serial\":\"" + serial + "\",\"name\":\"Спальня\",\"device_type\":\"tablet\"}");
        assertTrue(d, d.contains(serial));
    }

    private String get(String path) throws Exception {
        return api("GET", path, null);
    }

    private static int count(String s, String what) {
        // The limit -1 keeps trailing empty parts, so a match at the very end counts: "a,b," split
        // on "," gives 3 parts, 2 matches. what is a regex.
        return s.split(what, -1).length - 1;
    }
}
