/*
 * Same shape as DotAdInitEvent: one boolean show flag fixed at construction.
 */
package com.ralrotro.vpn.Event;

public class FbAdInitEvent {
    boolean showFlag;
    public FbAdInitEvent(boolean showFlag){
        this.showFlag=showFlag;
    }

    public boolean getShowFlag() {
        return showFlag;
    }
}
