/*
 * Stores one CSV file per day of HACCP records for the device returned by
 * DeviceStorageManager.getCurrentDevice, and reads those files back. The write path runs
 * parseHaccpFileByte on the raw binary download, which yields one timestamped row per record.
 * getCSVFromHccpFile then turns that into a four-line header plus value rows, and saveHaccpFile
 * writes it as yyyyMMdd_v1.csv in the device's HACCP folder. The read path runs
 * getHccpFilesForDate, then readHccpFile on each day's file, then readAndMergeHccpFilesForDate,
 * which aligns columns that differ between days. getHccpFilesForDateToRetry picks days to fetch
 * again, and the descriptors.json helpers read and save the JSON that the descriptor and value
 * lookups use.
 */
package it.galsanor.managers;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;

import it.galsanor.beans.Device;
import it.galsanor.beans.HccpFile;
import it.galsanor.beans.JSDescriptors;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.MutablePair;

public class HaccpManager {

    private static final String TAG = HaccpManager.class.getSimpleName();
    /**
     * The day, this prefix, the version and the suffix together form each file name; cutting the
     * name at indexOf(HACCP_PARSER_PREFIX) gives back the yyyyMMdd day.
     */
    public static final String HACCP_PARSER_PREFIX = "_v";
    public static final int HACCP_PARSER_VERSION = 1;
    private static final String HACCP_FILE_NAME_SUFFIX = ".csv";

    /**
     * One formatter, shared by every method here, builds the day part of file names and compares
     * days in the default time zone.
     */
    private static final SimpleDateFormat HACCP_FILE_NAME_DATE = new SimpleDateFormat("yyyyMMdd");

    /**
     * Returns the day strings, not the files, for each day in the range that still needs fetching:
     * the file is missing, was last changed on its own day, or is today's file. Names come from
     * getHccpFilesForDate, so the prefix is always found in them.
     */
    public static List<String> getHccpFilesForDateToRetry(Context ctx, Date startDate, Date stopDate) {
        List<File> files = getHccpFilesForDate(ctx, startDate, stopDate);
        List<String> toReturn = new ArrayList<>();
        for (File file : files) {
            // The exists check comes first, so isHccpFileIncomplete never reads the modification
            // time of a missing file.
            if (!file.exists() || isHccpFileIncomplete(file) || isCurrentHccpFile(file)) {
                String filename = file.getName();
                toReturn.add(filename.substring(0, filename.indexOf(HACCP_PARSER_PREFIX)));
            }
        }
        return toReturn;
    }

    /**
     * Prende in input una data di partenza e una di fine ed estrae la lista dei files
     */
    public static List<File> getHccpFilesForDate(Context ctx, Date startDate, Date endDate) {
        Log.d(TAG, "getHccpFilesForDate startDate " + startDate + " endDate " + endDate);
        List<Date> dateToSearch = Utils.getDaysBetweenDates(startDate, endDate);
        List<File> toReturn = new ArrayList<>();
        for (Date date : dateToSearch) {
            String filename = HACCP_FILE_NAME_DATE.format(date) + HACCP_PARSER_PREFIX + HACCP_PARSER_VERSION + HACCP_FILE_NAME_SUFFIX;
            File toAdd = new File(DeviceStorageManager.getHaccpFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx)), filename);
            Log.d(TAG, "add file " + toAdd.getAbsolutePath() + " exists " + toAdd.exists());
            toReturn.add(toAdd);
        }
        return toReturn;
    }

    private static boolean isCurrentHccpFile(File file) {
        // Today's name is rebuilt on each call, so the answer changes at local midnight.
        String today = HACCP_FILE_NAME_DATE.format(new Date()) + HACCP_PARSER_PREFIX + HACCP_PARSER_VERSION + HACCP_FILE_NAME_SUFFIX;
        return today.equals(file.getName());
    }

    /**
     * A file whose last-modified day matches the day in its name was written while that day was
     * still running, so records from later that day may be missing from it.
     */
    private static boolean isHccpFileIncomplete(File file) {
        boolean incomplete = false;
        Date lastMod = new Date(file.lastModified());
        if (lastMod != null) {
            String lastModDate = HACCP_FILE_NAME_DATE.format(lastMod);
            String fileDate = file.getName().substring(0, file.getName().indexOf(HACCP_PARSER_PREFIX));
            if (fileDate.equals(lastModDate)) {
                incomplete = true;
            }
        }
        return incomplete;
    }

    /**
     * Prende in input una data di partenza e di stop estrae tutti i files per ogni data dell intervallo e restituisce ogni riga
     * con le colonne contigue.
     */
    public static HccpFile readAndMergeHccpFilesForDate(Context ctx, Date startDate, Date stopDate) {
        Log.d(TAG, "readAndMergeHccpFilesForDate startDate " + startDate + " endDate " + stopDate);
        HccpFile toReturn = new HccpFile();
        try {
            String timeH = "", alarmHCCPH = "", alarmH = "", eventH = "";
            List<String> headers = new ArrayList<>();
            List<String> dynamicHeaders = new ArrayList<>();
            boolean initHeader = false;
            List<String[]> rows = new ArrayList<>();
            List<File> files = getHccpFilesForDate(ctx, startDate, stopDate);
            for (File file : files) {
                if (file.exists()) {
                    HccpFile singleFile = readHccpFile(ctx, file);
                    List<String> singleFileHeaders = singleFile.getHeaders();
                    // Files need at least the time column plus the three trailing columns; files
                    // with fewer headers add nothing.
                    if (singleFileHeaders.size() >= 4) {
                        if (!initHeader) {
                            timeH = singleFileHeaders.get(0);
                            alarmHCCPH = singleFileHeaders.get(singleFileHeaders.size() - 3);
                            alarmH = singleFileHeaders.get(singleFileHeaders.size() - 2);
                            eventH = singleFileHeaders.get(singleFileHeaders.size() - 1);
                            for (int i = 1; i < singleFileHeaders.size() - 3; i++) {
                                dynamicHeaders.add(singleFileHeaders.get(i));
                            }
                            initHeader = true;
                            // The first usable file fixes the initial column order, so its rows
                            // are copied unchanged.
                            rows.addAll(singleFile.getRows()); //nel primo giro aggiungo anche le righe
                        } else {
                            Map<Integer, Integer> colMapping = new HashMap<>();
                            for (
                                    int i = 1;
                                    i < singleFileHeaders.size() - 3; i++) {
                                String h = singleFileHeaders.get(i);
                                if (!dynamicHeaders.contains(h)) {
                                    dynamicHeaders.add(singleFileHeaders.get(i));
                                    // The new column's slot equals the dynamic list size after the
                                    // add, because slot 0 holds the time.
                                    colMapping.put(i, dynamicHeaders.size());
                                    // Rows merged so far get an empty cell for the new column,
                                    // before their three trailing ones.
                                    for (int r = 0; r < rows.size(); r++) {
                                        rows.set(r, ArrayUtils.insert(rows.get(r).length - 3, rows.get(r), ""));
                                    }
                                } else { //se presente controllo la somma tra il seguente indice dinamico e quello statico
                                    // indexOf is offset by one for the same reason: slot 0 is the
                                    // time column.
                                    int matchPos = dynamicHeaders.indexOf(h) + 1;
                                    colMapping.put(i, matchPos);
                                }
                            }
                            //ora devo riscrivere i dati
                            for (String[] row : singleFile.getRows()) {
                                // Rows too short to hold a time and the three trailing cells are
                                // skipped.
                                if (row.length >= 4) {
                                    List<String> rowToAdd = new ArrayList<>();
                                    rowToAdd.add(row[0]);
                                    //tutte le colonne dinamiche vuote
                                    for (int i = 0; i < dynamicHeaders.size(); i++) {
                                        rowToAdd.add("");
                                    }
                                    rowToAdd.add(row[row.length - 3]);
                                    rowToAdd.add(row[row.length - 2]);
                                    rowToAdd.add(row[row.length - 1]);
                                    for (int i = 1; i < singleFileHeaders.size() - 3; i++) {
                                        // This reads row[i] for every dynamic header position of
                                        // this file, so each row must be at least as long as its
                                        // file's header row.
                                        rowToAdd.set(colMapping.get(i), row[i]);
                                    }
                                    rows.add(rowToAdd.toArray(new String[rowToAdd.size()]));
                                }
                            }
                        }
                    }
                }
            }
            // When no file qualified, the fixed headers keep their initial values and the row list
            // is empty.
            headers.add(timeH);
            headers.addAll(dynamicHeaders);
            headers.add(alarmHCCPH);
            headers.add(alarmH);
            headers.add(eventH);
            toReturn.setHeaders(headers);
            toReturn.setRows(rows);
        } catch (Exception e) {
            Log.e(TAG, "Error readAndMergeHccpFilesForDate", e);
        }

        return toReturn;
    }

    /**
     * Legge il singolo file Hccp, restituisce nell'ordine prima headers e dopo tutte le righe lette
     *
     * @param ctx      contesto
     * @param hccpFile file da leggere
     * @return HccpFile il file dell'hccp letto
     */
    private static HccpFile readHccpFile(Context ctx, File hccpFile) {
        HccpFile toReturn = new HccpFile();
        List<String[]> rows = DeviceStorageManager.readCSVFile(hccpFile, ";");
        //se ho il file con i dati basta che abbia almeno 5 righe  date che servono come contenitore delle descrizioni;
        if (rows != null && rows.size() > 4) {
            List<String> headers = new ArrayList<>();
            String[] headersArray = rows.get(2);
            String[] mu = rows.get(3);
            for (int i = 0; i < headersArray.length; i++) {
                // The first column and the last two keep their bare name. Every other column name
                // is joined with the unit at the same index in the units row, so that row must be
                // at least as long as the names row.
                if (i > 0 && i < headersArray.length - 2) {
                    headers.add(headersArray[i] + " " + mu[i]);
                } else {
                    headers.add(headersArray[i]);
                }
            }
            toReturn.setHeaders(headers);
            // subList returns a view backed by the list that readCSVFile returned.
            toReturn.setRows(rows.subList(4, rows.size()));
        }
        return toReturn;
    }


    /**
     * day should be the yyyyMMdd form that getHccpFilesForDate looks for. The method returns false
     * only when saving throws.
     */
    public static boolean saveHaccpFile(Context ctx, String day, InputStream is) {
        boolean saved = true;
        try {
            String filename = day + HACCP_PARSER_PREFIX + HACCP_PARSER_VERSION + HACCP_FILE_NAME_SUFFIX;
            DeviceStorageManager.saveToHaccpFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx), is, filename);
        } catch (Exception e) {
            Log.e(TAG, "saveHaccpFile", e);
            saved = false;
        }
        return saved;
    }

    /**
     * Converts the raw download to CSV before saving. If parsing fails, nothing is written and
     * false is returned.
     */
    public static boolean saveHaccpFile(Context ctx, String day, byte[] dataByte) {
        boolean saved;
        HccpFile toSave = parseHaccpFileByte(ctx, dataByte);
        if (toSave == null) {
            saved = false;
        } else {
            String csv = getCSVFromHccpFile(ctx, toSave);
            // getBytes() with no argument encodes the CSV in the platform default charset.
            saved = saveHaccpFile(ctx, day, new ByteArrayInputStream(csv.getBytes()));
        }
        return saved;
    }

    /**
     * Sorts the descriptor columns into four groups and writes four header lines: NAME, ID, column
     * names and units. Each data row then becomes the time, one cell per periodic column, and
     * three cells that pack the HACCP alarms, the other alarms and the events.
     */
    private static String getCSVFromHccpFile(Context ctx, HccpFile file) {
        final String separator = ";";
        final String newLine = "\r\n";
        StringBuffer csv = new StringBuffer();
        int count = 0;

        // Map contiene solo colonne/descrittori da esportare
        Map<Integer, JSEntry> colSamplingPeriodically = new LinkedHashMap<>();
        Map<Integer, JSEntry> colSamplingAlarm = new LinkedHashMap<>();
        Map<Integer, JSEntry> colSamplingAlarmHACCP = new LinkedHashMap<>();
        Map<Integer, JSEntry> colSamplingEvent = new LinkedHashMap<>();

        // count is the descriptor's position in getColumnsDescriptors and is used directly as the
        // index into each row. It also advances for null descriptors, so later positions stay in
        // line with the row cells.
        for (JSEntry d : file.getColumnsDescriptors(ctx)) {

            if (d != null) {
                //metto in descrizione
                DescriptionsManager.getInstance(ctx).getDescription(d);
                // Sampling type 0 gives a value column. Type 1 with a null or zero alarm flag is
                // an event, and type 1 with alarm 1 is a HACCP alarm when samplingTypeHACCP is 1,
                // otherwise a plain alarm. Any other type is left out of the CSV.
                if (d.getSamplingType() != null && d.getSamplingType() == 0) {
                    colSamplingPeriodically.put(count, d);
                } else if (d.getSamplingType() != null && d.getSamplingType() == 1 && (d.getAlarm() == null || d.getAlarm() == 0)) {
                    colSamplingEvent.put(count, d);
                } else if (d.getSamplingType() != null && d.getSamplingType() == 1 && d.getAlarm() != null && d.getAlarm() == 1) {
                    if (d.getSamplingTypeHACCP() != null && d.getSamplingTypeHACCP() == 1) {
                        colSamplingAlarmHACCP.put(count, d);
                    } else {
                        colSamplingAlarm.put(count, d);
                    }
                }
            }
            count++;
        }

        Log.d(TAG, "getColumnsDescriptors " + file.getColumnsDescriptors(ctx));
        Log.d(TAG, "colSamplingPeriodically " + colSamplingPeriodically);
        Log.d(TAG, "colSamplingAlarm " + colSamplingAlarm);
        Log.d(TAG, "colSamplingAlarmHACCP " + colSamplingAlarmHACCP);
        Log.d(TAG, "colSamplingEvent " + colSamplingEvent);

        //il numero di colonne dati del file (3 dove ci sono HACCPAlarm, Alt Alarm, Event)
        int fileColCount = colSamplingPeriodically.size() + 4; // Aggiungo 4 perchè ho anche le colonne per gestione alarmi
        //ora creo tutti gli headers
        Device currentDevice = DeviceStorageManager.getCurrentDevice(ctx);
        JSStatusGateway statusGateway = currentDevice.getStatusGateway();

        csv.append("NAME").append(separator).append(currentDevice.getDeviceId());
        for (int i = 0; i < fileColCount - 3; i++) {
            csv.append(separator);
        }
        csv.append(newLine);
        csv.append("ID").append(separator).append(statusGateway.getUuidAsHex());
        for (int i = 0; i < fileColCount - 3; i++) {
            csv.append(separator);
        }
        csv.append(newLine);
        csv.append("Time").append(separator);
        for (JSEntry v : colSamplingPeriodically.values()) {
            csv.append(DescriptionsManager.getInstance(ctx).getDescription(v)).append(separator);
        }
        // The names line always ends with the three fixed alarm and event titles.
        csv.append("Alarm HACCP").append(separator).append("Alarm").append(separator).append("Event").append(newLine);
        // The units line starts with the time pattern label and has one unit cell per periodic
        // column, left empty when the unit is blank.
        csv.append("dd/MM/yy hh:mm").append(separator);
        for (JSEntry v : colSamplingPeriodically.values()) {
            EnumerationsManager.getInstance(ctx).getEnumerations(v);
            String mu = MUManager.getInstance(ctx).getMU(v);
            if (StringUtils.isNotBlank(mu)) {
                csv.append(MUManager.getInstance(ctx).getMU(v));
            }
            csv.append(separator);
        }

        // This extra separator is the units line's cell for the HACCP alarm column.
        csv.append(separator);
        csv.append(newLine);

        //ora le righe
        for (String[] row : file.getRows()) { //filo le righe
            Log.d(TAG, "row->" + ArrayUtils.toString(row));

            // Cell 0 of each row is the record time string from parseHaccpFileByte, written
            // unchanged.
            csv.append(row[0]).append(separator);

            // Scrive solo colonne filtrate
            for (Integer k : colSamplingPeriodically.keySet()) {
                //tutte le colonne tranne la prima presa singolarmente
                String collValue = row[k];
                // Only numeric text is scaled and formatted; blank or non-numeric cells are copied
                // as they are.
                if (StringUtils.isNotBlank(collValue) && NumberUtils.isNumber(collValue)) { //se numerico calcolo il valore da esportare
                    int colint = NumberUtils.toInt(collValue);
                    JSEntry d = colSamplingPeriodically.get(k); //il descrittore per il tipo di tag
                    collValue = getColValueForCsv(ctx, d, colint);
                }

                csv.append(collValue).append(separator);
            }

            // Scrive solo colonne filtrate
            for (Integer k : colSamplingAlarmHACCP.keySet()) {
                //tutte le colonne tranne la prima presa singolarmente
                String collValue = row[k];
                // Only non-blank alarm cells are written. NumberUtils.toInt gives 0 for text that
                // is not an integer, so such a value is formatted as 0.
                if (StringUtils.isNotBlank(collValue)) {
                    int colint = NumberUtils.toInt(collValue);
                    JSEntry d = colSamplingAlarmHACCP.get(k);
                    collValue = getColValueForCsv(ctx, d, colint);
                    String colDescription = DescriptionsManager.getInstance(ctx).getDescription(d);
                    //one "description value," entry per alarm, all in the same cell
                    csv.append(colDescription).append(" ").append(collValue).append(",");
                }
            }
            // Closes the HACCP alarm cell even when it got no entries, which keeps the alarm and
            // event cells in place.
            csv.append(separator);

            // Scrive solo colonne filtrate
            for (Integer k : colSamplingAlarm.keySet()) {
                //tutte le colonne tranne la prima presa singolarmente
                String collValue = row[k];
                if (StringUtils.isNotBlank(collValue)) {
                    int colint = NumberUtils.toInt(collValue);
                    JSEntry d = colSamplingAlarm.get(k);
                    collValue = getColValueForCsv(ctx, d, colint);
                    String colDescription = DescriptionsManager.getInstance(ctx).getDescription(d);
                    //one "description value," entry per alarm, all in the same cell
                    csv.append(colDescription).append(" ").append(collValue).append(",");
                }
            }
            // Closes the plain alarm cell the same way.
            csv.append(separator);

            // Scrive solo colonne filtrate
            for (Integer k : colSamplingEvent.keySet()) {
                //tutte le colonne tranne la prima presa singolarmente
                String collValue = row[k];
                if (StringUtils.isNotBlank(collValue)) {
                    int colint = NumberUtils.toInt(collValue);
                    JSEntry d = colSamplingEvent.get(k);
                    collValue = getColValueForCsv(ctx, d, colint);
                    String colDescription = DescriptionsManager.getInstance(ctx).getDescription(d);
                    csv.append(colDescription).append(" ").append(collValue).append(",");
                }
            }

            // The event cell is the last one, so the line ends with a newline and no separator.
            csv.append(newLine);
        }

        Log.d(TAG, "CSV to return = " + csv);
        return csv.toString();
    }

    /**
     * Prende in input un descrittore e calcola il valore con segno e precisione
     */
    private static String getColValueForCsv(Context ctx, JSEntry d, int colint) {
        int typeVal;
        if (d.getTypeVal() != null) {
            typeVal = d.getTypeVal();
        } else {
            typeVal = 3; //default 3
        }

        // parsing signed value
        if (typeVal == 3 && colint > Short.MAX_VALUE) { // 16bit integer signed
            colint = colint - 65535 - 1;
        } else if (typeVal == 1 && colint > Byte.MAX_VALUE) { // 8bit integer signed
            colint = colint - 255 - 1;
        } else if (typeVal == 5 && colint > Integer.MAX_VALUE) { // 32bit integer signed
            colint = colint + 1 - 1;
        }

        // parsing precision range
        BigDecimal collValueWithPrecision = BigDecimal.valueOf(colint, d.getPrecision());
        d.setValueWithPrecision(collValueWithPrecision);
        return ServiceManager.getEntryItemValue(ctx, d).getRight();
    }

    /**
     * The terminator {"R":"DONE"} is 12 characters long, the same 12 bytes that parseHaccpFileByte
     * cuts off the end.
     */
    public static boolean isValidHaccpData(String dataByte) {
        return dataByte.endsWith("{\"R\":\"DONE\"}");
    }

    /**
     * Dopo aver controllato che i dati siano validi vado a parsare i dati per ottenere il file di HACCP
     * il parser può dare eccezioni perchè i dati potrebbero essere incompleti
     */
    public static HccpFile parseHaccpFileByte(Context ctx, byte[] dataByte) {
        try {
            if (dataByte == null || dataByte.length < 12) {
                return null;
            }
            // Removes the trailing 12-byte completion marker so it is not parsed as record data.
            byte[] bs = ArrayUtils.subarray(dataByte, 0, dataByte.length - 12);
            Log.d(TAG, "parseHaccpFileByte dataByte size " + bs.length);

            List<SparseArray<String>> rows = new ArrayList<>();
            List<String> headers = new ArrayList<>();
            // Slot 0 is the time column; key columns are appended after it.
            headers.add("###"); //colonna data
            List<Byte> buffer = new ArrayList<>();

            boolean timeFounded = false;
            boolean sizeFounded = false;

            boolean keyFounded = false;
            String time = "";
            int dataSize = 0, dataParsed = 0;

            List<MutablePair> tuples = new ArrayList<>();
            MutablePair tuple = null;
            for (int i = 0; i < bs.length; i++) {
                buffer.add(bs[i]);
                if (!timeFounded) {
                    //controllo se ho letto i primi bytes che sono 2 per l'orario e altri 2 per la data
                    if (buffer.size() == 4) {
                        byte[] timeBytes = new byte[2];
                        timeBytes[0] = buffer.get(0);
                        timeBytes[1] = buffer.get(1);

                        byte[] dateBytes = new byte[2];
                        dateBytes[0] = buffer.get(2);
                        dateBytes[1] = buffer.get(3);

                        // BitSet.valueOf is little-endian: bit 0 is the low bit of the first byte.
                        // Date bits 0-4 are the day, 5-8 the month and 9-14 a two-digit year. Time
                        // bits 0-5 are minutes and 6-10 hours, so time bytes 0x8A,0x02 give 650,
                        // which is 10*64+10, or 10:10.
                        BitSet dateBytesSet = BitSet.valueOf(dateBytes);
                        BitSet timeBytesSet = BitSet.valueOf(timeBytes);

                        // Calcolo valori estesi all'intero dell'intero bitset
                        int day, month, year, minute, hour;
                        day = bitSetToInt(dateBytesSet.get(0, 5));
                        month = bitSetToInt(dateBytesSet.get(5, 9));
                        year = bitSetToInt(dateBytesSet.get(9, 15));
                        minute = bitSetToInt(timeBytesSet.get(0, 6));
                        hour = bitSetToInt(timeBytesSet.get(6, 11));
                        time = String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + String.format("%02d", year) + " " + String.format("%02d", hour) + ":" + String.format("%02d", minute);
                        timeFounded = true;
                        buffer.clear();
                    }
                } else if (!sizeFounded) { //una volta trovato il tempo devo trovare la dimensione
                    if (buffer.size() == 2) {
                        // Unsigned little-endian: bytes 0x10,0x00 give 16.
                        dataSize = buffer.get(0) & 0xFF | (buffer.get(1) & 0xFF) << 8;
                        sizeFounded = true;
                        buffer.clear();
                    }
                } else { //una volta trovata la dimensione parso coppie chiave/valore da 2 bytes ciascuna
                    // dataParsed counts bytes, not pairs, so a dataSize of 8 covers two key/value
                    // pairs.
                    dataParsed++;
                    if (!keyFounded) { //trovo la chiave dei dati
                        if (buffer.size() == 2) {
                            tuple = new MutablePair();
                            Integer left = buffer.get(0) & 0xFF | (buffer.get(1) & 0xFF) << 8;
                            tuple.setLeft("" + left);
                            keyFounded = true;
                            buffer.clear();
                        }
                    } else { //trovo il valore
                        if (buffer.size() == 2) {
                            Integer right = buffer.get(0) & 0xFF | (buffer.get(1) & 0xFF) << 8;
                            tuple.setRight("" + right);
                            keyFounded = false;
                            buffer.clear();
                            tuples.add(tuple);
                            tuple = null;
                        }
                    }

                    // Once the announced byte count is used up, the pairs become one sparse row.
                    // Looking up headers by key string puts a key in the same column in every
                    // record. All state is then reset so the next byte starts a new time word.
                    if (dataParsed == dataSize) { //quando ho parsato tutti i dati riparto da zero per resettare
                        SparseArray<String> row = new SparseArray<>();
                        row.put(0, time);
                        for (MutablePair p : tuples) {
                            int index = headers.indexOf(p.getLeft());
                            if (index >= 0) {
                                row.put(index, (String) p.getRight());
                            } else {
                                headers.add((String) p.getLeft());
                                row.put(headers.size() - 1, (String) p.getRight());
                            }
                        }
                        rows.add(row);
                        time = "";
                        timeFounded = false;
                        sizeFounded = false;
                        dataSize = 0;
                        dataParsed = 0;
                        tuples.clear();
                    }
                }
            }

            //Ora attravero tutte le righe e creo il file hcchp finale
            HccpFile toReturn = new HccpFile();
            toReturn.setHeaders(headers);
            List<String[]> rowsForFile = new ArrayList<>();
            // Makes each sparse row dense at the final header width. Records parsed before a key
            // first appeared get an empty cell for it.
            for (SparseArray<String> r : rows) {
                String[] rff = new String[headers.size()];
                for (int i = 0; i < rff.length; i++) {
                    if (r.get(i) != null) {
                        rff[i] = r.get(i);
                    } else {
                        rff[i] = "";
                    }
                }
                rowsForFile.add(rff);
            }
            toReturn.setRows(rowsForFile);
            return toReturn;
        } catch (Exception ex) {
            Log.e(TAG, "parseHaccpFileByte", ex);
        }
        return null;
    }

    /**
     * Parses descriptors.json from the current device's service folder with Gson. Returns null
     * when the file is absent or reading or parsing throws.
     */
    public static JSDescriptors readJSDescriptorsFromDescriptorsFile(Context ctx) {
        try {
            File descriptorsFile = getDescriptorsFile(ctx);
            if (descriptorsFile != null && descriptorsFile.exists()) {
                Log.d(TAG, "Read Service file " + descriptorsFile.getAbsolutePath());
                String json = FileUtils.readFileToString(descriptorsFile);
                Gson gson = new Gson();
                return gson.fromJson(json, JSDescriptors.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "readJSDescriptorsFromDescriptorsFile", e);
        }
        return null;
    }

    /**
     * Parses one descriptor from JSON; any exception is logged and gives null.
     */
    public static JSEntry readJSEntryFromDescriptorsJson(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, JSEntry.class);
        } catch (Exception e) {
            Log.e(TAG, "readJSEntryFromDescriptorsJson", e);
        }
        return null;
    }

    /**
     * Linear scan that returns the first entry whose desc matches, or null when none does.
     */
    public static JSEntry searchJSEntryWithDescriptor(List<JSEntry> descArray, int desc) {
        for (JSEntry e : descArray) {
            if (e.getDesc() == desc) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only builds the path; the file may not exist yet.
     */
    public static File getDescriptorsFile(Context ctx) {
        return new File(DeviceStorageManager.getServiceFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx)), HACCP_DESCRIPTORS_FILENAME);
    }

    public static boolean saveDescriptorsFile(Context ctx, String value) {
        boolean saved;
        try {
            Log.e(TAG, "saveDescriptorsFile value " + value);
            // Success means the file exists after the write; any exception counts as a failure.
            File result = DeviceStorageManager.saveToServiceFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx), value, HACCP_DESCRIPTORS_FILENAME);
            saved = result.exists();
        } catch (Exception e) {
            Log.e(TAG, "saveDescriptorsFile", e);
            saved = false;
        }
        return saved;
    }

    public static final String HACCP_DESCRIPTORS_FILENAME = "descriptors.json";

    /**
     * Copies the low 32 bits into an int, bit i giving 2^i. Because BitSet.get(from,to) shifts bit
     * from to position 0, a range with bits 0 and 2 set yields 5.
     */
    private static int bitSetToInt(BitSet bitSet) {
        int bitInteger = 0;
        for (int i = 0; i < 32; i++) {
            if (bitSet.get(i)) {
                bitInteger |= (1 << i);
            }
        }
        return bitInteger;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first. The & 0xFF makes negative bytes
     * positive, so -1 becomes 0xFF and prints as "FF".
     */
    public static String bytesToHex(Byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
