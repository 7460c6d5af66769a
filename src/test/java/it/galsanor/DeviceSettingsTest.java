/*
 * Drives the device settings screen through AppHost after a login, and checks each change on
 * screen, in the gateway state held by the host, or in the stored device.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;

import it.galsanor.managers.DeviceStorageManager;

import org.junit.Test;

/** The device settings screen. */
public class DeviceSettingsTest extends AppTest {

    @Test
    public void renamesRecordsAndChangesThePasswordLevel() {
        // Password "0" logs in at level 1, which is the level the later "1 | Change" check expects
        // to be kept.
        loggedIn("0").click("home_device_settings");

        // The connection name is stored only in the phone's device record, while the device name
        // below is written to the gateway itself.
        host.click("settings_device_change_connection_name_button").type("device_name", "Kitchen").click("Confirm");
        assertEquals("Kitchen", DeviceStorageManager.getCurrentDevice(host.app()).getDeviceCustomName());
        host.click("settings_device_change_name_button").type("device_name", "GW-KITCHEN").click("Confirm").click("OK");
        assertEquals("GW-KITCHEN", host.gateway.getName());

        host.click("Stop").click("OK");
        // Stopping sets RSTA to 0, and the screen then offers Start in place of Stop.
        assertEquals(0, host.gateway.getStatus().get("RSTA").getAsInt());
        assertShows("Stopped", "Start | Sample now | Erase");
        host.click("Sample now").click("OK");
        assertEquals(7, host.gateway.getRecordCount());
        host.click("Erase").click("Confirm").click("OK");
        assertEquals(0, host.gateway.getRecordCount());

        // Sending a second password raises the level from 1 to 3.
        host.click("settings_device_pwd_level_button").type("password", "5678").click("Confirm");
        assertShows("3 | Change");

        host.back();
        assertShows("ID: GW-0042 (Kitchen)", "HACCP | Stopped");
    }

    @Test
    public void keepsTheLevelWhenTheSamePasswordIsSentAgain() {
        // Sending the login password "0" again is refused as wrong.
        loggedIn("0").click("home_device_settings").click("settings_device_pwd_level_button").type("password", "0").click("Confirm");

        assertShows("Wrong password");
        host.click("Cancel");
        assertShows("1 | Change");
    }
}
