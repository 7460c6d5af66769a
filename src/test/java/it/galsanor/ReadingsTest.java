/*
 * Checks that the alarms and real-time lists show what the test gateway holds, follow its changes
 * after a wait, and write an edited real-time value to the device.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Current alarms and real-time values. */
public class ReadingsTest extends AppTest {

    @Test
    public void listsTheActiveAlarmsAndRefreshesThem() {
        loggedIn("0").click("Alarms");
        assertShows("Door open alarm | DOR | On");
        assertLacks("High temperature alarm", "No active alarms");

        // Clearing id 42 drops the door alarm, leaving the empty-list message.
        host.gateway.setValue(42, 0);
        host.waitSeconds(20.5);

        assertShows("No active alarms");
        assertLacks("Door open alarm");
    }

    @Test
    public void showsRefreshesAndEditsRealTimeValues() {
        loggedIn("0").click("Real time");
        assertShows("Cabinet temperature | T1 | 3.8 | °C", "Compressor | CMP | On", "Defrost running | DEF | Off");

        host.gateway.setValue(31, 45);
        host.waitSeconds(20.5);
        assertShows("Cabinet temperature | T1 | 4.5 | °C");

        host.click("Defrost running").type("entry_value_int", "On").click("Confirm").click("OK");
        // Picking On writes 1 at once, so nothing is left queued to send.
        assertEquals(1, host.gateway.getValue(34));
        assertShows("Defrost running | DEF | On");
        assertLacks("values to send");
    }
}
