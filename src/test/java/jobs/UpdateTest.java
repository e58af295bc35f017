package jobs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import a24h.tv.ag.ufanet.LoginActivity;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update at start-up (J37): a newer version on the server is offered, downloaded and handed to the installer. */
public class UpdateTest extends AppHost {
    private static final String OFFER = "Доступна версия 2 (установлена 1). Обновить?";

    /** What System.exit does here: it stops the test's run of the app where the process would end. */
    private static class Exit extends Error {
        Exit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    @Before
    public void newerVersionOnTheServer() {
        serial("serial-known-1");
        server.setAppVersion(2);
    }

    @Test
    @SuppressWarnings("removal")
    public void acceptingDownloadsTheUpdateAndStartsTheInstaller() throws Exception {
        Activity login = launch(LoginActivity.class);
        waitText(OFFER);
        key("LEFT");  // from "Нет" to "Обновить"
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        boolean exited = false;
        try {
            key("ENTER");
            waitFor(() -> false, 10000);
        } catch (Exit e) {
            exited = true;
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue("the app did not exit for the installer", exited);
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("stand-in update package\n", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void decliningOrAFailedDownloadGoesOnToTheProfiles() throws Exception {
        launch(LoginActivity.class);
        waitText(OFFER);
        key("ENTER");  // "Нет"
        waitText("Папа");
        run(500);
        current().finish();
        waitFor(() -> current() == null, 5000);

        // The download cannot be stored: its file's place is taken by a folder that is not empty.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my.apk");
        assertTrue(new File(apk, "x").mkdirs());
        launch(LoginActivity.class);
        waitText(OFFER);
        key("LEFT");
        key("ENTER");
        waitText("Попробуйте вставить флешкарту.");
        ok();
        waitText("Не удалось обновить приложение");
        ok();
        waitText("Папа");
    }
}
