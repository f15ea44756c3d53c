/*
 * Has no fields; its only content is its type.
 */
package com.ralrotro.vpn.Event;

public class SpeedTestEvent {
    public SpeedTestEvent(){

    }
}
