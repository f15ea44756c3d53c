/*
 * Stateless type like StartVpnEvent, with no fields to read.
 */
package com.ralrotro.vpn.Event;

public class StopVpnEvent {
    public StopVpnEvent(){

    }
}
