package com.selrario.cldc.radius;

import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.QueueClosedException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**Authentication builds up a transactional state to re-write the client's packet identifiers */

public class RadiusTransactionManager extends Thread {

    private Hashtable nasTable;

    public RadiusTransactionManager() {
        nasTable = new Hashtable();
    }

    /**
    * For a Radius request, thread the transaction state
    */

    public synchronized boolean transactionStart(RadiusPacket request) {
        Object key = makeKey(request);
        if (nasTable.containsKey(key)) {
            return false;
        } else {
            nasTable.put(key, new RadiusTransactionState(request));
            return true;
        }
    }

    /**
    * For a Radius response, complete the transactional state and map the address back to the client's request
    */
    
    public synchronized void transactionEnd (RadiusPacket response) throws IOException {
        Object key = makeKey(response);

        RadiusTransactionState req = (RadiusTransactionState) nasTable.get(key);
        if (req != null) {
            req.updatePacketAddress(response.getDatagram());

            try
            {
                Proxy.sendQueue.enqueue(response.getDatagram());
            }
            catch (QueueClosedException e)
            {
                Log.error("RadiusTransactionManager", e);
            }

            nasTable.remove(key);
        }
    }

    private Object makeKey(RadiusPacket p) {
        return new Integer(p.getIdentifier());
    }

    /**Cleanup thread reclaims idle resources
    */

    public void run() {

        while (true) {

            Enumeration keys = nasTable.keys();
            long now = System.currentTimeMillis();

            synchronized (this) {
                // cleanup losers who fail to get responses back
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    RadiusTransactionState req = (RadiusTransactionState) nasTable.get(key);
                    if (now - req.getTime() > 1000) {
                        nasTable.remove(key);
                    }
                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }

    }
}
