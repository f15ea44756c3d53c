// Stand-in for DecoView: one arc of the ring, its colour, range, width and current position.
package com.hookedonplay.decoviewlib.charts;

public class SeriesItem {

    /**
     * The fields are public here so DecoView can read and change them; the real class keeps them
     * behind accessors.
     */
    public int color;
    public float min;
    public float max = 100;
    public float position;
    public float lineWidth = 30;
    public boolean visible = true;

    public static class Builder {

        private final SeriesItem item = new SeriesItem();

        public Builder(int color) {
            item.color = color;
        }

        public Builder setRange(float min, float max, float initial) {
            item.min = min;
            item.max = max;
            item.position = initial;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            item.visible = visible;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            item.lineWidth = lineWidth;
            return this;
        }

        public SeriesItem build() {
            return item;
        }
    }
}
