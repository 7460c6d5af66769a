/*
 * Callback that receives a command reply as text and raw bytes.
 */
package it.galsanor.beans;

public interface BLECommandSuccessListener
{

    public void onBLECommandSuccess(final String data, final byte[] dataByte);

}
