// Stand-in for DynamicGrid: a GridView with an edit mode, in which a touch that goes down on one
// cell and up on another is a drag between them, reported to the OnDragListener.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    private boolean editMode;
    private int downPosition = INVALID_POSITION;
    private OnDragListener dragListener;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnDragListener {

        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void startEditMode() {
        editMode = true;
    }

    public void stopEditMode() {
        editMode = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editMode) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downPosition = position;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && downPosition != INVALID_POSITION && position != INVALID_POSITION
                    && position != downPosition) {
                // The list's own handling ends as cancelled, so no cell is clicked.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                drag(downPosition, position);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Reports a drag of the cell at from onto the cell at to. */
    public void drag(int from, int to) {
        if (dragListener != null) {
            dragListener.onDragStarted(from);
            // Unlike DynamicGrid, which calls this each time the dragged cell passes another, this
            // stub makes one call per drag, from the pressed cell to the released one.
            dragListener.onDragPositionsChanged(from, to);
        }
    }
}
