/*
 * Carries an optional message; the no-argument constructor leaves getMessage returning null.
 */
package com.ralrotro.vpn.Event;

public class SignInEvent {
    String message;
    public SignInEvent(){}

    public SignInEvent(String message){
        this.message=message;
    }

    public String getMessage() {
        return message;
    }
}
