/*
 * Callback told when a BLE connection is ready, opened or closed.
 */
package it.galsanor.beans;

public interface BLEConnectionListener
{

    public void onBLEConnectionReady();

    public void onBLEConnectionStateChange(final boolean isOpen);

}
