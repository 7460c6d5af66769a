/*
 * Drives the service section through the app host: browsing, sorting, periodic refresh, editing
 * values in number pickers, backups and the queue of values waiting to be sent. Values are set and
 * read on the test gateway by id as integers scaled by the entry's precision, so raw 55 at one
 * decimal shows 5.5. ServiceUpdater's shared instance holds the queue the Sync screen sends.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import it.galsanor.activities.HomeDeviceActivity;
import it.galsanor.activities.Level1Activity;
import it.galsanor.activities.ServiceActivity;
import it.galsanor.activities.ServiceUpdaterActivity;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSServiceImage;
import it.galsanor.beans.JSServiceParametersBackup;
import it.galsanor.managers.ServiceManager;
import it.galsanor.managers.ServiceUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Service parameters, editing, backups, the service image, offline browsing. */
public class ServiceTest extends AppTest {

    /**
     * Rows are dumped top to bottom, so a smaller index means higher up.
     */
    private int indexOnScreen(String text) {
        return host.screen().indexOf(text);
    }

    @Test
    public void browsesTabsSubCategoriesSortOrderAndRefresh() {
        loggedIn("0").click("Service");
        // Each horizontal row is one line, its cells joined by " | ".
        assertShows("Regulation | Configuration | Real time | Alarms", "Setpoint | SET | 4.0 | °C", "Defrost");
        assertLacks("Second probe");

        host.click("change_order_btn").click("Name A-Z").click("Confirm");
        assertTrue(indexOnScreen("Defrost") < indexOnScreen("Differential"));
        assertTrue(indexOnScreen("Differential") < indexOnScreen("Setpoint"));

        // waitSeconds(20.5) runs 205 steps of 100 ms, sleeping for real so the app's timers fire
        // too.
        host.gateway.setValue(11, 55);
        host.waitSeconds(20.5);
        assertShows("Setpoint | SET | 5.5 | °C");

        // Defrost is a sub-category, so it opens a second list rather than a picker.
        host.click("Defrost");
        assertTrue(host.top() instanceof Level1Activity);
        assertShows("Defrost interval | DFI | 6 | h", "Defrost mode | DFM | Electric");
    }

    @Test
    public void bothListsRefreshAgainOnceTheUserIsBack() {
        // Home stops the sub-category list; the next click brings the app back and resumes it.
        loggedIn("0").click("Service").click("Defrost").home().click("Defrost interval").click("Confirm");
        host.gateway.setValue(14, 8);
        host.waitSeconds(20.5);
        assertShows("Defrost interval | DFI | 8 | h");

        // Back returns to the service list, which must refresh as well.
        host.back();
        host.gateway.setValue(11, 55);
        host.waitSeconds(20.5);
        assertShows("Setpoint | SET | 5.5 | °C");
    }

    @Test
    public void sortingByNameAndBack() {
        // Descs go in out of order; original keeps that order for ORDER_BY_NONE to restore.
        List<JSEntry> original = new ArrayList<>();
        for (int desc : new int[]{111, 113, 112}) {
            JSEntry entry = new JSEntry();
            entry.setDesc(desc);
            original.add(entry);
        }
        List<JSEntry> shown = new ArrayList<>(original);

        // Ascending yields 113, 112, 111, so the sort follows each desc's name, not its number.
        ServiceManager.sortJSEntryList(RuntimeEnvironment.getApplication(), ServiceActivity.ORDER_BY_NAME_ASC, shown, original);
        assertEquals(Arrays.asList(113, 112, 111), descs(shown));
        ServiceManager.sortJSEntryList(RuntimeEnvironment.getApplication(), ServiceActivity.ORDER_BY_NAME_DESC, shown, original);
        assertEquals(Arrays.asList(111, 112, 113), descs(shown));
        ServiceManager.sortJSEntryList(RuntimeEnvironment.getApplication(), ServiceActivity.ORDER_BY_NONE, shown, original);
        assertEquals(Arrays.asList(111, 113, 112), descs(shown));
    }

    private static List<Integer> descs(List<JSEntry> entries) {
        List<Integer> descs = new ArrayList<>();
        for (JSEntry entry : entries) {
            descs.add(entry.getDesc());
        }
        return descs;
    }

    @Test
    public void editsAValueInThePickerAndReadsItBack() {
        loggedIn("0").click("Service").click("Setpoint");
        // Stored 40 at one decimal opens as 4 and 0.
        assertShows("Max: 20.0", "Min: -40.0", "<4> | . | <0>");

        // The integer picker offers -0 so zero can carry the sign: -0 and 5 make -0.5, stored as
        // -5.
        host.type("entry_value_int", "-0").type("entry_value_cents_container", "5").click("Confirm");
        assertShows("The device was updated.");
        host.click("OK");
        assertEquals(-5, host.gateway.getValue(11));
        assertShows("Setpoint | SET | -0.5 | °C");

        host.click("Setpoint");
        assertShows("<-0> | . | <5>");
        // Only the integer part changes: -2 with the kept 5 gives -2.5, stored as -25.
        host.type("entry_value_int", "-2").click("Confirm").click("OK");
        assertEquals(-25, host.gateway.getValue(11));
    }

    @Test
    public void picksLeadingZeroDecimalsAndSmallNegativeValues() {
        // Two decimals: -5 reads -0.05, shown as -0, 0 and 5.
        JSEntry entry = new JSEntry();
        entry.setVisibility(3);
        entry.setPrecision(2);
        entry.setMinValue(-50);
        entry.setMaxValue(2000);
        entry.setValue(-5);
        ServiceManager.createEntryItemView(loggedIn("0").click("Service").top(), entry, null).performClick();
        host.waitSeconds(0.1);
        assertShows("<-0> | . | <0> | <5>");

        // The decimals are two pickers, so type sets one digit on each: 0 and 7 give -0.07.
        host.type("entry_value_cents_container", "07").click("Confirm");
        assertEquals("-0.07", entry.getValueWithPrecision().toString());
    }

    @Test
    public void aBackupWithoutADateHasNoDate() {
        assertNull(new JSServiceParametersBackup().getBackupDateAsDate());
    }

    @Test
    public void anUnchangedValueIsNotWritten() {
        // Confirming an unchanged value writes and queues nothing.
        loggedIn("0").click("Service").click("Setpoint").click("Confirm");

        assertLacks("The device was updated.", "values to send");
    }

    /** Values the automatic backup differs in, waiting to be sent. */
    private void waitingValues() {
        // Both values are written before the backup is chosen, so it still holds their old ones;
        // the queue must survive moving to another tab and sub-category.
        loggedIn("0").click("Service").click("Configuration")
                .click("Fan delay").type("entry_value_int", "9").click("Confirm").click("OK")
                .click("Display unit").type("entry_value_int", "Fahrenheit").click("Confirm").click("OK")
                .click("backup_btn").click("device_name").click("Regulation").click("Defrost");
    }

    @Test
    public void sendsTheValuesWaitingFromTheSyncScreen() {
        waitingValues();
        assertShows("2 values to send");

        host.click("Sync");
        assertTrue(host.top() instanceof ServiceUpdaterActivity);
        host.click("sync_btn").click("OK");

        // The backup's values go back: id 23 from 9 to 3, id 22 to 0.
        assertEquals(3, host.gateway.getValue(23));
        assertEquals(0, host.gateway.getValue(22));
        assertTrue(host.top() instanceof HomeDeviceActivity);
    }

    @Test
    public void aSyncGoesOnPastARefusedValueAndTheNextStartsClean() {
        waitingValues();
        // An entry with id 21 goes first in the queue, ahead of the backup's two.
        JSEntry refused = new JSEntry();
        refused.setId(21);
        refused.setValue(5);
        ServiceUpdater.getInstance(host.app()).getValuesToUpdate().add(0, refused);

        host.click("Sync").click("sync_btn");
        // The refused command is reported, yet both later values are still written.
        assertShows("These commands failed:", "\"ID\":21");
        assertEquals(3, host.gateway.getValue(23));
        assertEquals(0, host.gateway.getValue(22));

        // With it removed, the retry sends the rest and ends on the device home.
        ServiceUpdater.getInstance(host.app()).removeValuesToUpdate(refused);
        host.click("OK").click("sync_btn").click("OK");
        assertTrue(host.top() instanceof HomeDeviceActivity);
    }

    @Test
    public void discardsTheValuesWaitingAfterAsking() {
        waitingValues();
        host.click("Cancel");
        assertShows("Discard the values not sent yet?");
        // The queue is emptied, so id 23 keeps the 9 written before.
        host.click("Confirm");

        assertLacks("values to send");
        assertEquals(9, host.gateway.getValue(23));
    }

    @Test
    public void backupsAreMadeListedExportedImportedRestoredAndDeleted() throws Exception {
        loggedIn("0").click("Service").click("Configuration").click("backup_btn");
        // Opening the backup list has left one backup in storage, listed by its date.
        List<JSServiceParametersBackup> backups = ServiceManager.getServiceParametersBackupInStorage(host.app());
        assertEquals(1, backups.size());
        assertShows(backups.get(0).getBackupDate());

        host.click("Export").type("backup_name", "kitchen").click("Confirm");
        // lastShared turns the shared path back into a file.
        File exported = host.lastShared();
        assertEquals("kitchen.json", exported.getName());

        host.click("Fan delay").type("entry_value_int", "9").click("Confirm").click("OK");
        // Importing queues the one value differing from the device, Fan delay at 3, ticked.
        host.click("backup_btn").click("Import").pick(exported);
        assertShows("3 | [x]", "1 values to send");
        host.click("Sync").click("OK");
        assertEquals(3, host.gateway.getValue(23));

        host.click("Fan delay").type("entry_value_int", "9").click("Confirm").click("OK")
                .click("Display unit").type("entry_value_int", "Fahrenheit").click("Confirm").click("OK")
                .click("backup_btn").click("device_name");
        assertShows("2 values to send");
        // find walks children last first, so this unticks Fan delay: id 23 stays 9 while 22 goes
        // back to 0.
        host.click("entry_item_value_changed_checkbox");
        assertShows("1 values to send");
        host.click("Sync").click("OK");
        assertEquals(0, host.gateway.getValue(22));
        assertEquals(9, host.gateway.getValue(23));

        host.click("backup_btn").click("delete_device_btn").click("Confirm");
        assertTrue(ServiceManager.getServiceParametersBackupInStorage(host.app()).isEmpty());
    }

    @Test
    public void aBackupClickedAfterADeleteIsTheOneOnItsRow() {
        loggedIn("0").click("Service").click("Configuration");
        JSServiceParametersBackup backup = ServiceManager.getServiceParametersBackupInStorage(host.app()).get(0);
        // The backup is saved twice: with 7 for id 23, then dated 0 with 9.
        ServiceManager.searchJSEntryWithID(backup.getCategories().get(0), 23).setValue(7);
        ServiceManager.saveServiceParametersBackupToFile(host.app(), backup);
        backup.setBackupDate(new Date(0));
        ServiceManager.searchJSEntryWithID(backup.getCategories().get(0), 23).setValue(9);
        ServiceManager.saveServiceParametersBackupToFile(host.app(), backup);

        host.click("backup_btn");
        ListView rows = (ListView) host.top().findViewById(R.id.dialogplus_list);
        // Deletes the first row below any header views; 0.1 s lets the confirmation show.
        rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.delete_device_btn).performClick();
        host.waitSeconds(0.1).click("Confirm");
        JSServiceParametersBackup kept = ServiceManager.getServiceParametersBackupInStorage(host.app()).get(0);
        // The kept backup's row must queue its own id 23 value, 7 or 9.
        host.click(kept.getBackupDate());
        assertEquals(ServiceManager.searchJSEntryWithID(kept.getCategories().get(0), 23).getValue(),
                ServiceUpdater.getInstance(host.app()).getValuesToUpdate().get(0).getValue());
    }

    @Test
    public void exportsTheWholeServiceAsAnImage() throws Exception {
        loggedIn("0").click("Service").click("export_btn").click("Confirm");

        // The shared image holds the device name, four entries in the first category and Setpoint
        // at raw 40.
        JSServiceImage image = ServiceManager.readJSServiceImageFromJson(FileUtils.readFileToString(host.lastShared()));
        assertEquals("GW-0042", image.getDeviceName());
        assertEquals(4, image.getService().getEntryList().get(0).getEntryList().size());
        assertEquals(40, ServiceManager.searchJSEntryWithID(image.getService(), 11).getValue());
    }

    @Test
    public void browsesAnImageOfflineWithoutEditing() throws Exception {
        // No login: the launcher opens a service image from the test resources.
        host.start().click("Open service image").pick(new File(getClass().getResource("service_image.json").toURI()));
        host.click("Service");

        assertShows("Regulation | Configuration", "Setpoint | SET | 4.0 | °C");
        // Offline there is no export button or lock icon, and Setpoint opens no limits.
        assertLacks("export_btn", "entry_item_lock");
        host.click("Setpoint");
        assertLacks("Max:");
        host.click("Defrost");
        assertShows("Defrost interval | DFI | 6 | h");
    }
}
