/*
 * Runs as the packet-processing thread. It repeatedly takes datagrams from the shared
 * Proxy.receiveQueue, parses them as RADIUS packets and hands access requests to the owner's
 * server, until Proxy.running is cleared or the queue is closed.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.net.Datagram;

public class Processor extends Thread
{
    private Proxy owner;

    public Processor(Proxy owner)
    {
        super();
        this.owner = owner;
    }

    public void run()
    {
        RadiusTransactionManager forwarder = owner.getForwarder();
        while (Proxy.running == true && Proxy.receiveQueue.isOpen())
        {
            Datagram d = null;
            try
            {
                d = (Datagram) Proxy.receiveQueue.dequeue();
                // ignore datagrams of length 2 or less
                if( d.getLength() > 2 )
                {
                    RadiusPacket p = new RadiusPacket(d);

                    // only authenticate access-requests when transaction
                    // was started.
                    boolean startedTransaction = forwarder.transactionStart(p);
                    if (startedTransaction)
                    {
                        // Packets with other codes still go through transactionStart but are not
                        // processed further.
                        if (RadiusServer.ACCESS_REQUEST == p.getCode())
                        {
                            owner.server.processRequest(p);
                        }
                    }
                }
            }
            catch (ClassCastException e)
            {
                // ignored
            }
            catch (Exception e)
            {
                // ignored
            }
            try
            {
                // Every pass, including failed ones, waits 10 ms. Exceptions from parsing or
                // processing are dropped and the loop continues.
                Thread.sleep(10);
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }

    private void debug(String msg)
    {
    }
}
