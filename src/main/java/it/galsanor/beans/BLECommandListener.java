package it.galsanor.beans;

/**
 * Per-command outcome callback: the reply text (and bytes) on success, an error message on failure.
 */
public interface BLECommandListener
{

    public void onBLECommandSuccess(final String data, final byte[] dataByte);

    public void onBLECommandError(final String error);

}
