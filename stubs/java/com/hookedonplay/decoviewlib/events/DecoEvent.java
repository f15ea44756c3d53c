// Stand-in for DecoView: shows or hides series, or moves one series to a position, after a delay.
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    public enum EventType { EVENT_SHOW, EVENT_MOVE }

    public EventType type;
    public boolean show;
    public float position;
    /** The series the event applies to; -1 for all. */
    public int index = -1;
    public long delay;

    public static class Builder {

        private final DecoEvent event = new DecoEvent();

        public Builder(EventType type, boolean show) {
            event.type = type;
            event.show = show;
        }

        public Builder(float position) {
            event.type = EventType.EVENT_MOVE;
            event.position = position;
        }

        public Builder setIndex(int index) {
            event.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            event.delay = delay;
            return this;
        }

        /** The stand-in moves at once, without animating. */
        public Builder setDuration(long duration) {
            return this;
        }

        public DecoEvent build() {
            return event;
        }
    }
}
