/*
 * Marker type implemented by BLEConnector and WifiConnector; it declares no methods.
 */
package it.galsanor.managers.connectors;

public interface DeviceConnector {

}
