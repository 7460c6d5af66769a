package it.galsanor.stub;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start's entry point: runs the app under Robolectric with AppHost, plays the steps file
 * given as the first argument, if any, and prints each screen; without steps it prints the
 * launcher's screen. Screens asked for with "screen" are saved as PNG files under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // Robolectric reports every broadcast on the error stream; the session shows the screens.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                line.append((char) b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = ")) {
                        err.print(line);
                    }
                    line.setLength(0);
                }
            }
        }, true));
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("galsanor.steps", args[0]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppHost host = new AppHost(System.out).start();
        System.out.print(host.screen());
        String steps = System.getProperty("galsanor.steps");
        if (steps != null) {
            host.play(new File(steps), new File("target/screens"));
        }
    }
}
