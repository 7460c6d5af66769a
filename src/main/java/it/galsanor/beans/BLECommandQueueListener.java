package it.galsanor.beans;

import java.util.List;

/**
 * Receives the commands that succeeded and those that failed.
 */
public interface BLECommandQueueListener
{

    public void onBLECommandQueueComplete(final List<JSCommand> commandsSucceeded, final List<JSCommand> commandsFailed);

}
