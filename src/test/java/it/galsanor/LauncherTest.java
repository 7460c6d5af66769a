/*
 * Drives MainActivity, the launcher, through AppHost using Robolectric's Bluetooth shadows. It
 * covers scanning for the gateway, opening it or an exported service image, forgetting stored
 * devices, and the app settings. Several tests seed storage before start, so the launcher reacts
 * to a stored current device or setting. The checks read the top activity, the stored device and
 * the scan callbacks registered with the adapter.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import it.galsanor.activities.HomeDeviceActivity;
import it.galsanor.activities.MainActivity;
import it.galsanor.beans.Device;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.ServiceManager;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher finds, opens and forgets devices; the app settings. */
public class LauncherTest extends AppTest {

    @Test
    public void findsTheGatewayAndOpensIt() {
        // Starting scans once permissions are granted and lists the gateway with its connection
        // type.
        host.start();
        assertShows("GW-0042 - BLUETOOTH");
        host.click("GW-0042 - BLUETOOTH");

        // Picking the gateway opens the device home at once and stores the gateway, with its
        // address, as the current device.
        assertTrue(host.top() instanceof HomeDeviceActivity);
        Device current = DeviceStorageManager.getCurrentDevice(host.app());
        assertEquals(host.gateway.getAddress(), current.getDeviceAddress());
        assertEquals(Device.ConnectionType.BLUETOOTH, current.getConnectionType());
        // A freshly opened device asks for a backup of its service parameters.
        assertTrue(ServiceManager.needServiceParametersBackup(host.app()));
    }

    @Test
    public void theScanStopsAfterTenSeconds() {
        // Half a second past the ten-second limit, the scan must already have stopped.
        host.start().waitSeconds(10.5);

        assertLacks("(spinning)");
        // Once the scan ends, no LE scan callback stays registered with the shadowed default
        // adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scansOnlyOnceThePermissionsAreAllowed() {
        // With permissions refused, start registers no scan and lists nothing. The scan button
        // tries again once they are allowed.
        host.allowsPermissions = false;
        host.start();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertLacks("GW-0042");

        host.allowsPermissions = true;
        host.click("main_scan_btn");
        assertShows("GW-0042 - BLUETOOTH");
    }

    @Test
    public void saysWhenThePhoneHasNoBle() {
        // start(false, true) brings up the case where the phone lacks BLE.
        host.start(false, true);

        assertShows("This phone has no Bluetooth Low Energy.");
    }

    @Test
    public void asksToTurnBluetoothOn() {
        // With Bluetooth off, the prompt's Settings button sends the phone to the Bluetooth
        // settings action with no data.
        host.start(true, false).click("Settings");

        assertEquals("android.settings.BLUETOOTH_SETTINGS null", host.shared.get(0));
    }

    @Test
    public void opensAnExportedServiceImageOffline() throws Exception {
        // The service image comes from a test resource placed next to this class.
        URL image = getClass().getResource("service_image.json");
        host.start().click("Open service image").pick(new File(image.toURI()));

        assertTrue(host.top() instanceof HomeDeviceActivity);
        // An opened image shows the device as OFFLINE and leaves the service image file in place.
        // After going back, the launcher lists it as an offline device.
        assertShows("ID: GW-0042", "OFFLINE");
        assertEquals(Device.ConnectionType.OFFLINE, DeviceStorageManager.getCurrentDevice(host.app()).getConnectionType());
        assertTrue(ServiceManager.getServiceImageFile(host.app()).exists());
        host.back();
        assertShows("GW-0042 - OFFLINE");
    }

    @Test
    public void refusesAFileThatIsNoServiceImage() throws Exception {
        File notAnImage = File.createTempFile("notes", ".txt");
        // A file that is not a service image leaves the launcher open with an error.
        host.start().click("Open service image").pick(notAnImage);

        assertTrue(host.top() instanceof MainActivity);
        assertShows("The file is not a service image.");
    }

    @Test
    public void forgetsAStoredDevice() {
        loggedIn("0").click("btn_logout");
        // The device's own folder is the parent of its HACCP folder. Forgetting the device removes
        // that folder with its files and empties the list of last BLE devices.
        File folder = DeviceStorageManager.getHaccpFolder(host.app(), DeviceStorageManager.getDevicesInStorage(host.app(), null).get(0)).getParentFile();
        assertTrue(folder.exists());

        host.click("delete_device_btn").click("Confirm");

        assertFalse(folder.exists());
        assertTrue(DeviceStorageManager.getLastBLEDevices(host.app()).isEmpty());
    }

    @Test
    public void listsTheGatewaysWhenTheAppFolderCannotBeListed() throws Exception {
        // Replacing the app folder with a plain file makes listing it fail, and the scan must
        // still show the gateway.
        File folder = DeviceStorageManager.getAppFolder(RuntimeEnvironment.getApplication());
        FileUtils.deleteQuietly(folder);
        FileUtils.touch(folder);
        host.start();

        assertShows("GW-0042 - BLUETOOTH");
    }

    @Test
    public void reopensTheCurrentDeviceAtStart() {
        // A stored current device is opened again at start, since auto reconnect is on by default.
        DeviceStorageManager.setCurrentDevice(RuntimeEnvironment.getApplication(), new Device(host.gateway.getAddress(), "GW-0042", Device.ConnectionType.BLUETOOTH));
        host.start();

        assertTrue(host.top() instanceof HomeDeviceActivity);
    }

    @Test
    public void staysOnTheLauncherWithAutoReconnectOff() {
        DeviceStorageManager.setCurrentDevice(RuntimeEnvironment.getApplication(), new Device(host.gateway.getAddress(), "GW-0042", Device.ConnectionType.BLUETOOTH));
        // The setting key is spelled "auto_recconnect" as the app stores it, and "0" turns
        // reconnecting off.
        DeviceStorageManager.storeAppSettings(RuntimeEnvironment.getApplication(), "auto_recconnect", "0");
        host.start();

        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void settingsKeepAutoReconnectAndChangeTheLanguage() {
        host.start().click("top_bar_settings");
        assertShows("Version 1.0");
        // One click turns the default auto reconnect off, storing "0".
        host.click("settings_auto_reconnect_button");
        assertEquals("0", DeviceStorageManager.getAppSettings(host.app(), "auto_recconnect"));

        // Changing the language restarts on the launcher and reloads the descriptions, so key
        // "110" now reads in Italian.
        host.click("Italian");

        assertTrue(host.top() instanceof MainActivity);
        assertEquals("Regolazione", DescriptionsManager.getInstance(host.app()).getDescription("110", null));
    }
}
