package jobs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import host.AppHost;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up (J01, J38): the network probe, automatic sign-in of a known device and its error paths. */
public class StartUpTest extends AppHost {
    private static final String SIGN_IN = "Введите номер договора";
    private static final String NETWORK_ERROR = "Нет соединения с сервером";

    /** Leaves the app after a moment on its screen, so that the next launch starts afresh. */
    private void close() {
        run(500);
        current().finish();
        waitFor(() -> current() == null, 5000);
    }

    @Test
    public void knownSerialSignsInAndReachesTheMainScreen() {
        serial("serial-known-1");
        Activity login = launch(LoginActivity.class);
        waitText("Папа");
        String info = ((TextView) login.findViewById(R.id.version)).getText().toString();
        assertTrue(info, info.contains("127.0.0.1") && info.contains("Demo Provider"));
        String support = ((TextView) login.findViewById(R.id.support)).getText().toString();
        assertTrue(support, support.contains("help@provider.example") && support.contains("8 800 111-11-11"));
        key("ENTER");
        waitActivity(Main2Activity.class);
    }

    @Test
    public void providerProxyAndAutologinGoStraightToTheMainScreen() {
        ApiServer proxy = ApiServer.start(0);
        try {
            String proxyBase = proxy.api().substring(0, proxy.api().length() - "v2/".length());
            server.setProxy(proxyBase);
            proxy.setProxy(proxyBase);
            serial("serial-known-1");
            GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
            launch(LoginActivity.class);
            waitActivity(Main2Activity.class);
            assertEquals(proxy.api(), HTTPTransport.api);
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void unknownSerialOrDeviceOpensTheSignInScreen() {
        serial("serial-unknown");
        launch(LoginActivity.class);
        waitText(SIGN_IN);
        close();
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "dev-deleted");
        launch(LoginActivity.class);
        waitText(SIGN_IN);
    }

    @Test
    public void blockedDeviceShowsTheServersMessageAndItsOkClosesTheApp() {
        // The serial of a blocked device: the banner tells why.
        serial("serial-blocked-1");
        launch(LoginActivity.class);
        waitText("Устройство заблокировано");
        close();
        // A stored id of a blocked device: the alert, and its Ok closes the app.
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "dev-2");
        launch(LoginActivity.class);
        waitText("Устройство заблокировано");
        ok();
        assertTrue(waitFor(() -> current() == null, 5000));
    }

    @Test
    public void failedProbeAlertsAndProbesAgainAndNetworkErrorsAreToasted() throws IOException {
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        HTTPTransport.api = "http://127.0.0.1:" + deadPort + "/v2/";
        serial("serial-unknown");
        launch(LoginActivity.class);
        // No answer: the alert with the network error, the transport's toast and the login screen's own.
        assertTrue(waitFor(() -> screen().contains(NETWORK_ERROR), 30000));
        assertEquals(2, ShadowToast.shownToastCount());
        // An address the server does not serve: the alert with the server's message.
        HTTPTransport.api = server.api().replace("/v2/", "/v1/");
        ok();
        waitText("Not found");
        HTTPTransport.api = server.api();
        ok();
        waitText(SIGN_IN);

        // No network: the application's check toasts within 10 s.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());
    }
}
