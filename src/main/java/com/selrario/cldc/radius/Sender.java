package com.selrario.cldc.radius;

import com.selrario.cldc.net.Datagram;

/**
 * Defines a Thread that owns the send half of a socket.
 * It is a component of a RADIUS proxy.
 */

public class Sender extends Thread {
    
    public void run() {
        Datagram datagram;

        while (Proxy.running && Proxy.sendQueue.isOpen()) {
            try {
                datagram = (Datagram) Proxy.sendQueue.dequeue();

                Proxy.socket.send(datagram);
            }
            catch (Exception e)
            {
            }

            try
            {
                Thread.sleep(10);
            }
            catch (Exception e)
            {
            }
        }
    }
}
