/*
 * Wraps a version string given at construction and returned unchanged by getVersion.
 */
package com.ralrotro.vpn.Event;

public class CheckUpdateEvent {
    String version;
    public CheckUpdateEvent(String version){
        this.version=version;
    }

    public String getVersion() {
        return version;
    }
}
