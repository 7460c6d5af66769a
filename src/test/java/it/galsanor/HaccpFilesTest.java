/*
 * Checks HaccpManager without the UI, covering four jobs: parsing binary record replies into a
 * header-and-rows file, saving a day as CSV using descriptors, merging day files over a date
 * range, and choosing which days to fetch again. Each test needs the current device set in
 * @Before, because the saved files live in that device's HACCP folder. Records are built by hand
 * as little-endian 16-bit words and closed with the DONE reply.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.galsanor.beans.Device;
import it.galsanor.beans.HccpFile;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.HaccpManager;
import it.galsanor.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the HACCP screens rest on: the binary records, the day files, their merge, the days to fetch. */
@RunWith(RobolectricTestRunner.class)
public class HaccpFilesTest {

    /**
     * The JSON reply that ends a binary transfer, 12 bytes long.
     */
    private static final byte[] DONE = "{\"R\":\"DONE\"}".getBytes();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void currentDevice() {
        Device device = new Device("00:11:22:33:44:55", "GW-1", Device.ConnectionType.BLUETOOTH);
        device.setStatusGateway(new JSStatusGateway());
        DeviceStorageManager.setCurrentDevice(ctx, device);
    }

    /**
     * Writes one record as a time word, a date word, a byte count for the key-value pairs, then
     * the pairs, with each word written low byte first. For 13:45 the time word is 45 | 13 << 6 =
     * 877, written as 0x6D then 0x03. The fixed date word 15 | 3 << 5 | 26 << 9 = 13423 reads back
     * as 15/03/26.
     */
    private static void record(ByteArrayOutputStream out, int hour, int minute, int... pairs) {
        for (int value : new int[]{minute | hour << 6, 15 | 3 << 5 | 26 << 9, pairs.length * 2}) {
            out.write(value & 0xFF);
            out.write(value >> 8);
        }
        for (int value : pairs) {
            out.write(value & 0xFF);
            out.write(value >> 8);
        }
    }

    /**
     * Builds two records: key 131 alone, then keys 131 and 141, so the second adds a column that
     * the first leaves blank. The optional single byte 7 sits before DONE as a record cut short.
     */
    private static byte[] records(boolean withPartialRecord) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 13, 45, 131, 38);
        record(out, 14, 0, 131, 65535, 141, 1);
        if (withPartialRecord) {
            out.write(7);
        }
        out.write(DONE, 0, DONE.length);
        return out.toByteArray();
    }

    @Test
    public void parsesRecordsIntoColumnsByKey() {
        HccpFile file = HaccpManager.parseHaccpFileByte(ctx, records(true));

        // "###" heads the time column, and keys become columns in the order they first appear.
        assertEquals(Arrays.asList("###", "131", "141"), file.getHeaders());
        // Key 141 is missing from the first record, so its cell is empty rather than absent.
        assertEquals(Arrays.asList("15/03/26 13:45", "38", ""), Arrays.asList(file.getRows().get(0)));
        // The parse keeps 65535 unsigned, and the stray partial byte adds no row.
        assertEquals(Arrays.asList("15/03/26 14:00", "65535", "1"), Arrays.asList(file.getRows().get(1)));
        // Copying 11 of DONE's 12 bytes drops the closing brace, and a reply with no records and
        // an incomplete end marker parses to null.
        assertNull(HaccpManager.parseHaccpFileByte(ctx, Arrays.copyOf(DONE, 11)));
    }

    @Test
    public void savesADayAsCsvWithSignedValuesUnitsAndAlarms() throws Exception {
        // The descriptors cover keys 131 and 141, and the saved CSV takes its column names, units
        // and scaling from them.
        HaccpManager.saveDescriptorsFile(ctx, "{\"MAP\":2,\"O\":[{\"ID\":31,\"D\":131,\"TR\":0,\"P\":1,\"MU\":1,\"TV\":3},"
                + "{\"ID\":41,\"D\":141,\"TR\":1,\"AL\":1,\"HA\":1,\"E\":3}]}");
        assertTrue(HaccpManager.saveHaccpFile(ctx, "20260315", records(false)));

        List<String> lines = FileUtils.readLines(new File(DeviceStorageManager.getHaccpFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx)), "20260315_v1.csv"));
        assertEquals("Time;Cabinet temperature;Alarm HACCP;Alarm;Event", lines.get(2));
        assertEquals("dd/MM/yy hh:mm;°C;;", lines.get(3));
        // The raw 38 is written as 3.8, with one decimal place.
        assertEquals("15/03/26 13:45;3.8;;;", lines.get(4));
        // The same raw 65535 becomes -0.1: read as signed 16-bit it is -1, scaled like 38. Key 141
        // with value 1 becomes alarm text in Alarm HACCP rather than a column of its own.
        assertEquals("15/03/26 14:00;-0.1;High temperature alarm On,;;", lines.get(5));
    }

    @Test
    public void mergesDaysWithDifferentColumns() throws Exception {
        // Day files can also be saved from a CSV stream. The two days share column B, and each has
        // one column the other lacks.
        HaccpManager.saveHaccpFile(ctx, "20260315", new ByteArrayInputStream(
                "NAME;GW-1\r\nID;\r\nTime;A;B;Alarm HACCP;Alarm;Event\r\nx;C;C;;\r\n15/03/26 10:00;1;2;;A;\r\n".getBytes()));
        HaccpManager.saveHaccpFile(ctx, "20260316", new ByteArrayInputStream(
                "NAME;GW-1\r\nID;\r\nTime;B;C;Alarm HACCP;Alarm;Event\r\nx;C;C;;\r\n16/03/26 10:00;3;4;H;;E\r\n".getBytes()));
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 15);
        Date start = Utils.getStartOfDate(day.getTime());
        day.set(2026, Calendar.MARCH, 16);

        // Both bounds are widened to whole days, so both files fall inside the range.
        HccpFile merged = HaccpManager.readAndMergeHccpFilesForDate(ctx, start, Utils.getEndOfDate(day.getTime()));

        // Merged headers join each name with its unit from the unit row. B appears only once, and
        // an empty unit leaves "Alarm HACCP " with a trailing space.
        assertEquals(Arrays.asList("Time", "A C", "B C", "C C", "Alarm HACCP ", "Alarm", "Event"), merged.getHeaders());
        // Each cell goes under its own header, so day 15 has no value for C and day 16 has none
        // for A.
        assertEquals(Arrays.asList("15/03/26 10:00", "1", "2", "", "", "A", ""), Arrays.asList(merged.getRows().get(0)));
        assertEquals(Arrays.asList("16/03/26 10:00", "", "3", "4", "H", "", "E"), Arrays.asList(merged.getRows().get(1)));
    }

    @Test
    public void fetchesMissingDaysTodayAndDaysSavedOnTheirOwnDay() throws Exception {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        calendar.add(Calendar.DATE, -3);
        Date threeDaysAgo = calendar.getTime();
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd");
        File folder = DeviceStorageManager.getHaccpFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx));
        // Creates day files from today back to three days ago, then deletes the oldest. Only the
        // file from two days ago is stamped with its own day's time.
        for (int days = 0; days <= 3; days++) {
            Calendar d = Calendar.getInstance();
            d.add(Calendar.DATE, -days);
            File file = new File(folder, name.format(d.getTime()) + "_v1.csv");
            FileUtils.writeStringToFile(file, "");
            // two days ago was saved that same day, so later records may be missing
            file.setLastModified(days == 2 ? d.getTimeInMillis() : System.currentTimeMillis());
        }
        new File(folder, name.format(threeDaysAgo) + "_v1.csv").delete();

        // Expected result, in date order: the missing day, the day saved on its own day, and
        // today. Yesterday's file, saved after its day, is not fetched again.
        List<String> toFetch = HaccpManager.getHccpFilesForDateToRetry(ctx, Utils.getStartOfDate(threeDaysAgo), Utils.getEndOfDate(today));

        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        assertEquals(Arrays.asList(name.format(threeDaysAgo), name.format(twoDaysAgo.getTime()), name.format(today)), toFetch);
    }
}
