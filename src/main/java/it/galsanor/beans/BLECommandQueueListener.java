package it.galsanor.beans;

import java.util.List;

/**
 * Receives all commands processed and the subset that failed.
 */
public interface BLECommandQueueListener
{

    public void onBLECommandQueueComplete(final List<JSCommand> commands, final List<JSCommand> commandsFailed);

}
