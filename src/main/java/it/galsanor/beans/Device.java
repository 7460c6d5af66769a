package it.galsanor.beans;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

/**
 * A gateway the app knows: its BLE address and id, the name the user gave the connection, how it
 * is reached and the last status read from it. Stored as JSON in the preferences and in each
 * device folder.
 */
public class Device {

    public enum ConnectionType {
        BLUETOOTH,
        OFFLINE
    }

    private String deviceAddress;

    private String deviceId;

    private String deviceCustomName;

    private ConnectionType connectionType;

    private JSStatusGateway statusGateway;

    public Device() {
    }

    public Device(String deviceAddress, String deviceId, ConnectionType connectionType) {
        this.deviceAddress = deviceAddress;
        this.deviceId = deviceId;
        this.connectionType = connectionType;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceCustomName() {
        return deviceCustomName;
    }

    public void setDeviceCustomName(String deviceCustomName) {
        this.deviceCustomName = deviceCustomName;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public JSStatusGateway getStatusGateway() {
        return statusGateway;
    }

    public void setStatusGateway(JSStatusGateway statusGateway) {
        this.statusGateway = statusGateway;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Null for a blank or unreadable text.
     */
    public static Device fromJson(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, Device.class);
        } catch (Exception e) {
            return null;
        }
    }
}
