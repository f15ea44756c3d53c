/*
 * Holds one boolean, fixed at construction, read back through isShowGiftBox.
 */
package com.ralrotro.vpn.Event;

public class UiUpdateEvent {
    boolean showGiftBox;
    public UiUpdateEvent(boolean showGiftBox){
        this.showGiftBox=showGiftBox;
    }

    public boolean isShowGiftBox() {
        return showGiftBox;
    }
}
