/*
 * Holds one boolean set in the constructor and read back through isCanDelete; it has no setter.
 */
package com.ralrotro.vpn.Event;

public class AppDeleteEvent {
    //app是否可以被删除标志
    boolean canDelete;
    public AppDeleteEvent(boolean canDelete){
        this.canDelete=canDelete;
    }

    public boolean isCanDelete() {
        return canDelete;
    }
}
