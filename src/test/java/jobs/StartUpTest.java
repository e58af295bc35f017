package jobs;

import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.Main2Activity;
import ag.a24h.R;
import host.AppHost;

import static org.junit.Assert.assertTrue;

/** Start-up: the network probe fills the info line, a serial that the server knows signs in. */
public class StartUpTest extends AppHost {
    @Test
    public void knownSerialSignsInAndReachesTheMainScreen() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "serial-known-1");
        Activity login = launch(LoginActivity.class);
        waitText("Папа");
        String info = ((TextView) login.findViewById(R.id.version)).getText().toString();
        assertTrue(info, info.contains("127.0.0.1") && info.contains("Demo Provider"));
        key("ENTER");
        waitActivity(Main2Activity.class);
    }
}
