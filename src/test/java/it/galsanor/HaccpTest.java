/*
 * Runs the HACCP and alarm history screens end to end. Choosing a date range makes the app fetch
 * day files into the device's HACCP folder, then show them as a table, a chart or an alarm list.
 * Dates are computed relative to today, since the asserted records sit on days counted back from
 * now.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.galsanor.activities.HaccpChartActivity;
import it.galsanor.managers.DeviceStorageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The alarm history and the HACCP records, table and chart. */
public class HaccpTest extends AppTest {

    /**
     * Formats the date that many days before now with the given pattern, matching how file names
     * and table rows spell it.
     */
    private static String daysAgo(int days, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    @Test
    public void fetchesTheDaysAndShowsTheValuesTableAndChart() throws Exception {
        // "Last 7 days" covers today and the six days before, so seven day files are expected.
        loggedIn("0").click("HACCP").click("Last 7 days");

        File folder = DeviceStorageManager.getHaccpFolder(host.app(), DeviceStorageManager.getCurrentDevice(host.app()));
        for (int days = 0; days < 7; days++) {
            assertTrue(new File(folder, daysAgo(days, "yyyyMMdd") + "_v1.csv").exists());
        }
        assertTrue(FileUtils.readFileToString(new File(folder, daysAgo(2, "yyyyMMdd") + "_v1.csv")).contains("Cabinet temperature;Evaporator temperature"));
        String day = daysAgo(2, "dd/MM/yy");
        assertShows("Time | Cabinet temperature °C | Evaporator temperature °C", day + " 12:00 | 7.8 | -9.0");

        // Picking a column name in the table footer hides that column from the table.
        host.click("table_btn").click("Cabinet temperature °C").click("footer_close_button");
        assertShows("Time | Evaporator temperature °C", day + " 12:00 | -9.0");

        host.click("chart_btn");
        assertTrue(host.top() instanceof HaccpChartActivity);
        // The chart still draws both series, so hiding a column in the table does not carry over
        // to the chart.
        assertShows("Period: Last 7 days", "chart: Cabinet temperature °C (6 points) Evaporator temperature °C (6 points)");
        host.click("table_btn").click("Evaporator temperature °C").click("footer_close_button");
        assertShows("chart: Cabinet temperature °C (6 points)");
        // Export shares the chart as a non-empty PNG file.
        host.click("print_btn").click("export_btn");
        assertTrue(host.lastShared().getName().endsWith(".png"));
        assertTrue(host.lastShared().length() > 0);
    }

    @Test
    public void theChartDrawsEachColumnUnderItsOwnName() throws Exception {
        loggedIn("0");
        // The 10:00 row leaves Cabinet temperature blank, so that series gets one point and
        // Evaporator gets two. A blank cell adds no point, and each series keeps its own values.
        FileUtils.writeStringToFile(new File(DeviceStorageManager.getHaccpFolder(host.app(), DeviceStorageManager.getCurrentDevice(host.app())), "20200101_v1.csv"),
                "NAME;GW-0042\r\nID;\r\nTime;Cabinet temperature;Evaporator temperature;Alarm HACCP;Alarm;Event\r\n"
                + "dd/MM/yy hh:mm;°C;°C;;\r\n01/01/20 10:00;;-9.0;;;\r\n01/01/20 11:00;4.0;-8.0;;;\r\n");
        host.click("HACCP").click("Custom range")
                .type("date_range_start", "2020-01-01").type("date_range_end", "2020-01-01").click("Confirm").click("chart_btn");

        assertShows("chart: Cabinet temperature °C (1 points) Evaporator temperature °C (2 points)");
    }

    @Test
    public void aRangeWithoutRecordsShowsAnEmptyTable() {
        // A range with no records still stores a day file for its end day.
        loggedIn("0").click("HACCP").click("Custom range")
                .type("date_range_start", "2020-01-01").type("date_range_end", "2020-01-02").click("Confirm");

        // "/20 " would appear in the date of any 2020 row, so its absence means no rows were
        // shown.
        assertLacks("Cabinet temperature", "/20 ");
        assertTrue(new File(DeviceStorageManager.getHaccpFolder(host.app(), DeviceStorageManager.getCurrentDevice(host.app())), "20200102_v1.csv").exists());
    }

    @Test
    public void theAlarmHistoryListsTheAlarmsRaised() {
        loggedIn("0").click("Alarms").click("history_btn").click("Last 7 days");

        // Alarm history rows come from the alarm columns of the fetched days.
        assertShows("Time | Alarm HACCP | Alarm",
                daysAgo(2, "dd/MM/yy") + " 12:00 | High temperature alarm On",
                daysAgo(1, "dd/MM/yy") + " 06:00 | Door open alarm On");
        // Counts how often the text occurs, so the door alarm must be listed exactly once.
        assertEquals(1, host.screen().split("Door open alarm On").length - 1);
    }
}
