package com.selrario.cldc.ssl;

/**
 * For the case in which the private key file is invalid.
 */
public class InvalidPrivateKeyException extends Exception
{
    /**
     * SSLSessionContext puts the rejected private key path in msg.
     */
    public InvalidPrivateKeyException(String msg)
    {
        super(msg);
    }

    public InvalidPrivateKeyException()
    {
        super();
    }

}
