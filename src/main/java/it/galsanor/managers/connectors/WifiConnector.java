/*
 * Implements DeviceConnector with no fields or methods of its own.
 */
package it.galsanor.managers.connectors;

public class WifiConnector implements DeviceConnector {

}
