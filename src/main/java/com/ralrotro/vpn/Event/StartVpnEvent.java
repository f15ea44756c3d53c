/*
 * Empty type with no state; it holds nothing beyond its type.
 */
package com.ralrotro.vpn.Event;

public class StartVpnEvent {
    public StartVpnEvent(){}
}
