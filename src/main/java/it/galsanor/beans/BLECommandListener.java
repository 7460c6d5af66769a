package it.galsanor.beans;

/**
 * Per-command outcome callback. The device address identifies the sender.
 */
public interface BLECommandListener
{

    public void onBLECommandSuccess(final String deviceAddress, final byte[] commandResult);

    public void onBLECommandError(final String deviceAddress);

}
