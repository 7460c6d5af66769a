/*
 * A snapshot of a device's state for export: device name, app version, a timestamp, gateway status
 * and the root entry tree, serialized by toJson. With no SerializedName annotations, Gson uses the
 * field names as keys.
 */
package it.galsanor.beans;

import com.google.gson.Gson;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class JSServiceImage {

    private String deviceName;

    private String fromAppVersion;

    private String imageDate;

    private JSStatusGateway statusGateway;

    private JSEntry service;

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

    public String getImageDate()
    {
        return imageDate;
    }

    public void setImageDate(String imageDate)
    {
        this.imageDate = imageDate;
    }

    public void setImageDate(Date imageDate)
    {
        // Stored as text in the same yyyy/MM/dd HH:mm:ss pattern the parameters backup uses,
        // formatted in the default time zone; milliseconds are dropped.
        this.imageDate = DateFormatUtils.format(imageDate, "yyyy/MM/dd HH:mm:ss");
    }

    public JSStatusGateway getStatusGateway() {
        return statusGateway;
    }

    public void setStatusGateway(JSStatusGateway statusGateway) {
        this.statusGateway = statusGateway;
    }

    public JSEntry getService() {
        return service;
    }

    public void setService(JSEntry service) {
        this.service = service;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
