/*
 * Checks that MessageReceiver keeps handling queued messages after a handler throws. Two Probe
 * messages are put directly on messageQueue; the first throws from onReceipt, and the second must
 * count down its latch within ten seconds. Shutdown runs waitForStop on its own thread, because
 * that call only returns once a datagram reaches the "orchestrator-incoming" name.
 */
package com.selrario.cldc.messaging;

import static org.junit.Assert.assertTrue;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.net.UnixDatagramSocket;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The receiver's executor, fed through its queue; its socket is an abstract unix name. */
public class MessageReceiverTest {

    /**
     * A message whose onReceipt counts down its latch, or throws when it was built without one.
     */
    static class Probe extends Message {
        final CountDownLatch handled;

        Probe(CountDownLatch handled) throws Exception {
            // It is built from a minimal XML record that holds only a sender_id.
            super(null, new XMLRecord("<Probe><sender_id>02:00:00:00:00:09</sender_id></Probe>".getBytes()));
            this.handled = handled;
        }

        public void onReceipt(OrchestratorNode node) {
            if (null == handled)
                throw new IllegalStateException("handler failed");
            handled.countDown();
        }

        public String typeName() {
            return "Probe";
        }
    }

    @Test(timeout = 60000)
    public void messagesAfterAFailingHandlerAreStillHandled() throws Exception {
        MessageReceiver receiver = new MessageReceiver(null);
        receiver.start();
        CountDownLatch handled = new CountDownLatch(1);
        receiver.messageQueue.enqueue(new Probe(null));
        receiver.messageQueue.enqueue(new Probe(handled));
        try {
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        } finally {
            Thread stop = new Thread(receiver::waitForStop);
            stop.start();
            UnixDatagramSocket wake = new UnixDatagramSocket("message-receiver-test");
            // The datagram is resent every 100 ms until waitForStop returns, so one sent before
            // the receive started listening cannot leave the test hanging.
            while (stop.isAlive()) {    // a receive waits for a datagram, so send it plain text
                wake.sendTo("stop".getBytes(), "orchestrator-incoming");
                stop.join(100);
            }
            wake.close();
        }
    }
}
