/*
 * Carries no data; its only content is the type of the object itself.
 */
package com.ralrotro.vpn.Event;

public class BookmarkDeleteEvent {
    public BookmarkDeleteEvent(){}
}
