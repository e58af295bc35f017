package host;

import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import a24h.tv.ag.ufanet.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app from its launcher activity against the stand-in server and
 * reads remote-control keys from standard input, one a line; after each it prints the current activity
 * and the texts on the screen, then the text of each toast shown since ("toast: ..."). "shot FILE" saves a
 * PNG of the screen; "quit" or the end of input stops.
 * Run through JUnitCore, so that Robolectric hosts the app.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        System.out.println("stand-in API server: " + server.api());
        launch(LoginActivity.class);
        // Gives the launcher 3 s to sign in and draw before the first screen is printed.
        run(3000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("shot ")) {
                    // Drops "shot " and surrounding spaces to get the file name.
                    shot(line.substring(5).trim());
                    System.out.println("saved " + line.substring(5).trim());
                    // A shot prints its own line only, without the screen.
                    continue;
                }
                key(line);
                run(1500);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
            print();
            // Once no activity is left, further keys have nothing to reach, so reading stops.
            if (current() == null) break;
        }
    }

    /**
     * How many toasts are already printed, so each toast is printed once across calls.
     */
    private int toasts;

    private void print() {
        System.out.println("== " + (current() == null ? "(the app has closed)" : current().getClass().getName()));
        System.out.print(screen());
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read from the shadow's "text" field by reflection.
            String text = ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text");
            System.out.println("toast: " + text.replace('\n', ' '));
        }
        System.out.flush();
    }
}
