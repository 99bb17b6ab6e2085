/*
 * Plain result holder filled by recordForMac; both timestamps are epoch milliseconds.
 */
package com.selrario.cldc.radius.session;

public class AuthenticationRecord
{
    public String authenticationEvent;
    public String eventDetail;
    public String userName;
    public String clientMac;
    public long eventTS;
    public long currentTS;
}
