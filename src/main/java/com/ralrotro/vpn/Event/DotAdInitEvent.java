/*
 * Carries one show flag, set in the constructor and read through getShowFlag.
 */
package com.ralrotro.vpn.Event;

public class DotAdInitEvent {
    boolean showFlag;
    public DotAdInitEvent(boolean showFlag){
        this.showFlag=showFlag;
    }

    public boolean getShowFlag() {
        return showFlag;
    }
}
