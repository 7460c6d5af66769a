/*
 * Drives BaseDeviceActivity's command link against the gateway held by AppHost, after a login with
 * password 1234. Each command built here records its outcome in shared fields: replies and errors
 * collect the listener's text, and lastBytes keeps the bytes of the latest success. The tests let
 * time pass with waitSeconds so replies, queue steps and the timeout can arrive.
 */
package it.galsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.galsanor.activities.BaseDeviceActivity;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLECommandQueueListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.managers.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The command link the screens rest on: reply completion, one command at a time, the queue, the timeout. */
public class LinkTest extends AppTest {

    private final List<String> replies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private byte[] lastBytes;

    /**
     * Builds a command from its command number and attribute. Both success and error land in the
     * fields above, which each test reads afterwards.
     */
    private JSCommand command(int c, int ca) {
        JSCommand command = new JSCommand();
        command.setCommand(c);
        command.setCommandAttribute(ca);
        command.setCommandListener(new BLECommandListener() {
            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                replies.add(data);
                lastBytes = dataByte;
            }

            @Override
            public void onBLECommandError(String error) {
                errors.add(error);
            }
        });
        return command;
    }

    private BaseDeviceActivity home() {
        // Password 1234 logs in at level 2, and the home screen on top is the activity that owns
        // the link.
        return (BaseDeviceActivity) loggedIn("1234").top();
    }

    @Test
    public void aReplyInManyPacketsCompletesWhenItIsWholeJson() {
        // Command 0 with attribute 9 returns the gateway status JSON; exactly one reply means the
        // packets were joined into a single message.
        home().sendCommandOnBLE(command(0, 9));
        host.waitSeconds(0.1);

        assertEquals(1, replies.size());
        JSStatusGateway status = ServiceManager.readJSStatusGatewayFromJson(replies.get(0));
        assertEquals(2, status.getPasswordLevel().intValue());
        assertEquals("GW1", status.getProjectCode());
    }

    @Test
    public void aSecondCommandFailsWhileOneIsRunning() {
        BaseDeviceActivity home = home();
        home.sendCommandOnBLE(command(0, 9));
        // The second command is sent before the first has answered, so it fails at once while the
        // first still gets its reply.
        home.sendCommandOnBLE(command(0, 3));
        host.waitSeconds(0.1);

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("ancora in esecuzione"));
        assertEquals(1, replies.size());
    }

    @Test
    public void theQueueSendsEachCommandAndGoesOnAfterErrors() {
        BaseDeviceActivity home = home();
        final List<Integer> outcome = new ArrayList<>();
        BLECommandQueueListener listener = new BLECommandQueueListener() {
            @Override
            public void onBLECommandQueueComplete(List<JSCommand> commandsSucceeded, List<JSCommand> commandsFailed) {
                outcome.add(commandsSucceeded.size());
                outcome.add(commandsFailed.size());
            }
        };
        home.sendCommandsOnBLEWithQueue(Arrays.asList(command(0, 9), command(0, 3)), listener);
        host.waitSeconds(0.1);
        // Outcome holds the succeeded count, then the failed count, for each queue run.
        assertEquals(Arrays.asList(2, 0), outcome);

        // A single command left running makes both queued commands fail, giving 0 and 2. That
        // single command still replies, for three replies in all.
        home.sendCommandOnBLE(command(0, 9));
        home.sendCommandsOnBLEWithQueue(Arrays.asList(command(0, 9), command(0, 3)), listener);
        host.waitSeconds(0.1);
        assertEquals(Arrays.asList(2, 0, 0, 2), outcome);
        assertEquals(3, replies.size());
    }

    @Test
    public void aBinaryReplyHoldsNoBytesLeftByAnAbortedCommand() {
        BaseDeviceActivity home = home();
        JSCommand unfinished = command(0, 9);
        unfinished.setBinaryResponse(true);
        home.sendCommandOnBLE(unfinished);
        host.waitSeconds(0.1);
        // Aborts the first binary command after it has had time to start replying.
        home.sendCommandAbortOnBLE();

        JSCommand binary = command(1, 12);
        binary.setBinaryResponse(true);
        home.sendCommandOnBLE(binary);
        host.waitSeconds(0.1);
        // Command 1 with attribute 12 replies with just the DONE marker, so any bytes left over
        // from the abort would show up in front of it.
        assertEquals("{\"R\":\"DONE\"}", new String(lastBytes));
    }

    @Test
    public void aCommandWithoutReplyTimesOut() {
        BaseDeviceActivity home = home();
        home.sendCommandOnBLE(command(0, 9));
        // With the gateway out of range no reply comes: at eight seconds there is no error yet,
        // and by nine the timeout has fired.
        host.gateway.goOutOfRange();
        host.waitSeconds(8);
        assertTrue(errors.isEmpty());
        host.waitSeconds(1);

        assertEquals(Arrays.asList("Command Timeout"), errors);
        assertTrue(replies.isEmpty());
    }
}
