package it.galsanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.galsanor.stub.AppHost;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app as its users run it: the launcher under AppHost, with the stand-in gateway in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {

    protected final AppHost host = new AppHost();

    /** Picks the gateway in the launcher and sends the password typed in the popup. */
    protected AppHost openGateway(String password) {
        return host.start().click("GW-0042 - BLUETOOTH").type("password", password).click("Confirm");
    }

    /** Logged in, with the gateway's clock set when the app asks: the home screen is ready. */
    protected AppHost loggedIn(String password) {
        return openGateway(password).click("Confirm");
    }

    protected void assertShows(String... texts) {
        String screen = host.screen();
        for (String text : texts) {
            assertTrue("\"" + text + "\" is not on\n" + screen, screen.contains(text));
        }
    }

    protected void assertLacks(String... texts) {
        String screen = host.screen();
        for (String text : texts) {
            assertFalse("\"" + text + "\" is on\n" + screen, screen.contains(text));
        }
    }
}
