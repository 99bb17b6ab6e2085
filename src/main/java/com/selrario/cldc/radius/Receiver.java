package com.selrario.cldc.radius;

import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.util.Log;

/**
 * Defines a Thread that owns the receive half of a socket.
 * It is a component of a RADIUS proxy.
 */

public class Receiver extends Thread {

    byte buf[] = new byte[4096];

    public void run() {
        while (Proxy.running) {
            try {                                                                       
                Proxy.receiveQueue.enqueue(Proxy.socket.receive(buf));
            } catch (SocketTimeoutException e) {
                // nothing to do here
            } catch (Exception e) {
            }

            try {
                Thread.sleep(10);
            }
            catch (Exception e) {}
        }
    }

    private void debug (String s) {
        Log.debug("Proxy.Receiver", s);
    }
}
