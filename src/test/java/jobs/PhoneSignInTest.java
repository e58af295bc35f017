package jobs;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import ag.a24h.AgreementActivity;
import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.common.tools.GlobalVar;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in with a phone number and an SMS code, with the agreement (J03), through Login2Activity's own flow. */
public class PhoneSignInTest extends AppHost {

    @Before
    public void newBox() {
        // A box that the server does not know yet, in a fresh process (the launcher's flow sets the login type).
        serial("serial-new-2");
        // Device.device is static and would otherwise keep a value from an earlier test in this
        // JVM.
        Device.device = null;
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.phone);
    }

    /**
     * Each space-separated token is one key press.
     */
    private void keys(String digitsOrKeys) {
        for (String k : digitsOrKeys.split(" ")) key(k);
    }

    /** Launches Login2Activity, goes past Welcome and types the phone after "+7". */
    private void typePhone(String digits) {
        launch(Login2Activity.class);
        waitText("Добро пожаловать");
        keys("ENTER");
        waitText("Вход по номеру договора и паролю");
        keys("ENTER");
        // This wait's result is not checked; a missing phone screen shows up in the later steps.
        waitFor(() -> current().findViewById(R.id.numsButton) != null, 5000);
        // split("") gives one string per character, so "9001234567" becomes "9 0 0 1 2 3 4 5 6 7":
        // one key press per digit.
        keys(String.join(" ", digits.split("")));
    }

    /** From the phone screen: Next, the agreement shown, OK. */
    private void acceptAgreement() {
        keys("ENTER");
        waitActivity(AgreementActivity.class);
        waitText("Пользовательское соглашение");
        // The focus starts on Back: RIGHT moves it to OK.
        keys("RIGHT ENTER");
        waitActivity(Login2Activity.class);
    }

    private String text(int id) {
        return ((TextView) current().findViewById(id)).getText().toString();
    }

    @Test
    public void phoneAgreementAndCodeReachTheProfileChooser() {
        typePhone("9001234567");
        assertTrue(screen(), screen().contains("900 123 4567"));
        acceptAgreement();
        waitText("Код отправлен на номер +7 (900) 123-45-67");
        // The server keys codes by "7" plus the ten digits typed.
        keys(String.join(" ", server.lastCode("79001234567").split("")) + " ENTER");
        waitText("Папа");
    }

    @Test
    public void shortPhoneWrongCodeAndResend() {
        typePhone("900123456");
        // Next stays disabled until all ten digits are in.
        assertFalse("Next with 9 digits", current().findViewById(R.id.nextButton).isEnabled());
        // 7 completes the ten digits; 8 would be the 11th.
        keys("7 8");  // the 11th digit is dropped
        assertTrue(screen(), screen().contains("900 123 4567") && !screen().contains("45678"));
        acceptAgreement();
        waitText("Код отправлен");
        String first = server.lastCode("79001234567");
        View resend = current().findViewById(R.id.btnPassword);
        assertFalse(resend.isEnabled());
        assertTrue(text(R.id.btnPassword), text(R.id.btnPassword).matches("Выслать повторно \\(\\d+ сек\\.\\)"));

        // Any four digits other than the sent code.
        String wrong = first.equals("0000") ? "1111" : "0000";
        keys(String.join(" ", wrong.split("")) + " ENTER");
        waitText("Неверный код");

        // A minute goes by: the countdown reads the wall clock, so the last send is moved back a minute.
        ((Login2Activity) current()).nSendTime -= 60000;
        // Lets the countdown tick once it sees the minute has passed.
        run(1500);
        assertEquals("ПОЛУЧИТЬ ПАРОЛЬ", text(R.id.btnPassword));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Passes only once a code different from the first is recorded.
        assertTrue("a new code is sent", waitFor(() -> !first.equals(server.lastCode("79001234567")), 5000));
        assertFalse(resend.isEnabled());
        assertTrue(text(R.id.btnPassword), text(R.id.btnPassword).startsWith("Выслать повторно"));
    }

    @Test
    public void agreementBackAndBlockedPhoneCloseTheApp() {
        typePhone("9001234567");
        keys("ENTER");
        waitActivity(AgreementActivity.class);
        waitText("Пользовательское соглашение");
        keys("ENTER");  // focus starts on Back
        assertTrue("Back on the agreement closes the app", waitFor(() -> current() == null, 5000));

        // The server answers this number as blocked.
        typePhone("9005550403");
        acceptAgreement();
        waitText("Номер заблокирован");
        keys("DOWN ENTER");  // to Ok (under the host the focus starts on the message)
        assertTrue("Ok closes the app", waitFor(() -> current() == null, 5000));
    }

    @Test
    public void unknownPhoneIsRegisteredAndSignsIn() {
        typePhone("9115550000");
        acceptAgreement();
        waitText("Код отправлен на номер +7 (911) 555-00-00");
        // The code can be recorded after the message is shown, so it is waited for.
        assertTrue(waitFor(() -> server.lastCode("79115550000") != null, 5000));
        keys(String.join(" ", server.lastCode("79115550000").split("")) + " ENTER");
        waitText("Основной");
    }
}
