package com.selrario.cldc.ssl;

/**
 * For the case in which the certificate file is invalid.
 */
public class InvalidCertificateException extends Exception
{
    /**
     * SSLSessionContext puts the rejected certificate path in msg.
     */
    public InvalidCertificateException(String msg)
    {
        super(msg);
    }
}
