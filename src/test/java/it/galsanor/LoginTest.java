/*
 * Goes through connecting and logging in on the gateway held by AppHost. It covers the password
 * popup, the clock check, the home screen, logging out, and how long the Bluetooth service
 * survives with the app in the background. Faults are set on host.gateway before the app starts so
 * each failure path can be reached. Results are read from the screen, the stored device and the
 * gateway's status.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.galsanor.activities.MainActivity;
import it.galsanor.activities.ServiceActivity;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.PasswordManager;

import org.junit.Test;

/** Connecting and logging in, the home screen, the background disconnect. */
public class LoginTest extends AppTest {

    @Test
    public void logsInAfterAWrongPasswordAndSetsTheClock() {
        // Password 9999 is refused. Retrying with 1234 logs in, and because the gateway's clock
        // differs from the phone, the app prompts to set it.
        openGateway("9999");
        assertShows("Wrong password");
        host.click("Retry").type("password", "1234").click("Confirm");
        assertShows("The gateway clock differs from the phone.");
        host.click("Confirm");

        // Confirming sets the clock, which clears ERTC in the gateway's status.
        assertEquals(0, host.gateway.getStatus().get("ERTC").getAsInt());
        assertShows("Connected", "Service | Alarms | HACCP | Real time");
        assertLacks("(dimmed)", "Wrong password");
        // 1234 grants level 2, and the password is stored for this device.
        assertEquals(2, DeviceStorageManager.getCurrentDevice(host.app()).getStatusGateway().getPasswordLevel().intValue());
        assertEquals(1234, PasswordManager.getDevicePwd(host.app(), DeviceStorageManager.getCurrentDevice(host.app())));
        host.click("Service");
        assertTrue(host.top() instanceof ServiceActivity);
    }

    @Test
    public void reusesTheStoredPassword() {
        // After logging out, picking the gateway again reuses the stored password, with no
        // password field and no clock prompt.
        loggedIn("1234").click("btn_logout").click("GW-0042 - BLUETOOTH");

        assertLacks("[password:", "Clock");
        assertShows("Connected", "Service | Alarms | HACCP | Real time");
    }

    @Test
    public void logsOutWhenTheGatewayHasLostItsController() {
        // With the controller link down, login shows a message, and Cancel logs out and clears the
        // current device.
        host.gateway.setControllerLinkUp(false);
        openGateway("0");
        assertShows("The gateway cannot reach the controller.");
        host.click("Cancel");

        assertTrue(host.top() instanceof MainActivity);
        assertNull(DeviceStorageManager.getCurrentDevice(host.app()));
    }

    @Test
    public void logsOutFromADeviceWithoutMldp() {
        // A gateway without the MLDP data service cannot be used: OK returns to the launcher and
        // the Bluetooth service is released.
        host.gateway.setOffersMldp(false);
        host.start().click("GW-0042 - BLUETOOTH");
        assertShows("The device does not offer the MLDP data service.");
        host.click("OK");

        assertTrue(host.top() instanceof MainActivity);
        assertNull(host.app().getBluetoothLeService());
    }

    @Test
    public void homeShowsTheDeviceItsStateAndAlarmsThenLogsOut() {
        loggedIn("0");
        assertShows("ID: GW-0042 | [home_device_settings]", "BLUETOOTH", "Connected", "HACCP | Recording");
        // The alarm icon lists the device's alarms, here a clock error.
        host.click("home_device_conn_alarms_icon");
        assertShows("Clock error");
        host.click("Confirm").click("btn_logout");

        assertTrue(host.top() instanceof MainActivity);
        assertNull(DeviceStorageManager.getCurrentDevice(host.app()));
        assertNull(host.app().getBluetoothLeService());
        assertTrue(!host.gateway.isLinked());
    }

    @Test
    public void homeDimsWhatTheDeviceCannotDo() {
        // Setting HACCP to 0 in the gateway status disables that feature and dims its home button.
        host.gateway.getStatus().addProperty("HACCP", 0);
        loggedIn("0");

        assertShows("HACCP | Disabled", "HACCP (dimmed)", "Service | Alarms");
    }

    @Test
    public void lettingTheServiceGoAfterTenSecondsInTheBackground() {
        // The service is kept for the first ten seconds in the background and released after that.
        // Waiting five, then six more seconds puts a check on each side of the limit.
        loggedIn("1234").home().waitSeconds(5);
        assertNotNull(host.app().getBluetoothLeService());
        host.waitSeconds(6);
        assertNull(host.app().getBluetoothLeService());

        // Opening a screen that needs the link reconnects to the gateway.
        host.click("Service");
        assertTrue(host.gateway.isLinked());
        assertShows("Regulation | Configuration");
    }

    @Test
    public void keepingTheServiceWhileAFileIsPicked() {
        // Eleven seconds in the file picker passes the background limit, but the service is kept
        // while a file is being picked.
        loggedIn("0").click("Service").click("Configuration").click("backup_btn").click("Import").waitSeconds(11);

        assertNotNull(host.app().getBluetoothLeService());
        assertTrue(host.gateway.isLinked());
    }
}
