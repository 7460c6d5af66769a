/*
 * A backup of a device's parameter categories with device name, app version, gateway status and a
 * timestamp, serialized to JSON with field names as keys. The timestamp is kept as text, written
 * and read back with one shared pattern.
 */
package it.galsanor.beans;

import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class JSServiceParametersBackup {

    private String deviceName;

    private String fromAppVersion;

    private String backupDate;

    private JSStatusGateway statusGateway;

    /**
     * Starts as an empty list, so a backup with no categories serializes an empty array, and
     * callers can add to the list returned by getCategories directly.
     */
    private List<JSEntry> categories = new ArrayList<JSEntry>();

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFromAppVersion() {
        return fromAppVersion;
    }

    public void setFromAppVersion(String fromAppVersion) {
        this.fromAppVersion = fromAppVersion;
    }

    public String getBackupDate() {
        return backupDate;
    }

    /**
     * Returns null when no date is stored or the stored string does not match the pattern written
     * by setBackupDate(Date).
     */
    public Date getBackupDateAsDate()
    {
        Date backupDate = null;
        try
        {
            // parseDate is lenient, so out-of-range fields such as month 13 roll over instead of
            // failing; a string written by setBackupDate(Date) parses back to the same second.
            backupDate = DateUtils.parseDate(this.backupDate, "yyyy/MM/dd HH:mm:ss");
        }
        catch (ParseException | NullPointerException e)
        {
            backupDate = null;
        }
        return backupDate;
    }

    public void setBackupDate(String backupDate) {
        this.backupDate = backupDate;
    }

    public void setBackupDate(Date backupDate) {
        // Only seconds are kept and milliseconds are lost, so a round trip through
        // getBackupDateAsDate matches the original only to the second.
        this.backupDate = DateFormatUtils.format(backupDate, "yyyy/MM/dd HH:mm:ss");
    }

    public JSStatusGateway getStatusGateway() {
        return statusGateway;
    }

    public void setStatusGateway(JSStatusGateway statusGateway) {
        this.statusGateway = statusGateway;
    }

    public List<JSEntry> getCategories() {
        return categories;
    }

    public void setCategories(List<JSEntry> categories) {
        this.categories = categories;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }
}
