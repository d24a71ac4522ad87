/*
 * ItemTouchHelper drives the drag, and onChildDraw paints the buttons in the space the row
 * uncovers. Because the swipe threshold and escape velocity are infinite, a released row never
 * leaves the list. If the drag went past half the buttons' width, clearView pins the row open and
 * records its adapter position. From then on, an ItemDecoration repaints the buttons behind the
 * pinned row, and a touch listener closes it on the next touch down and runs the tapped button if
 * the touch fell on one. openRequested and shownPosition are the state these callbacks share.
 */
package com.syrevan.LayoutRes;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

// Swiping a row to the left reveals its buttons (each buttonWidth px wide, in the order of the list);
// the row stays open until the next touch; a tap on a button calls its onButtonClick(position)
public class SwipeController extends ItemTouchHelper.Callback {

    private ArrayList<SwipeControllerButtonHandler> buttons;
    private float buttonWidth;

    private RecyclerView recyclerView;
    /**
     * openRequested is true when the last drag went past half the buttons' width; shownPosition
     * holds the adapter position of the pinned row, or NO_POSITION when no row is open.
     */
    private boolean openRequested = false;
    private int shownPosition = RecyclerView.NO_POSITION;

    public SwipeController(ArrayList<SwipeControllerButtonHandler> buttons, float buttonWidth) {
        this.buttons = buttons;
        this.buttonWidth = buttonWidth;
    }

    private float getButtonsWidth() {
        return buttonWidth * buttons.size();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // getMovementFlags is the first callback that receives the RecyclerView, so the decoration
        // and touch listener are hooked in here, once for each RecyclerView.
        attach(recyclerView);
        // Only swiping to the left is allowed; dragging rows to reorder them is not.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // a row is never swiped away: released, it goes back or stays open
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // An infinite escape velocity means even a fast fling cannot swipe a row away.
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (isCurrentlyActive) {
                // With two 150px buttons the full width is 300, so dragging to dX -160 asks for
                // the row to open, while stopping at -100 does not.
                openRequested = dX <= -getButtonsWidth() / 2;
            } else if (openRequested) {
                // After release, while ItemTouchHelper animates the row back, it is drawn held
                // fully open instead of sliding shut.
                dX = -getButtonsWidth();
            }
            // The offset is capped at the buttons' width, so a drag to -400 is drawn at -300.
            dX = Math.max(dX, -getButtonsWidth());
            drawButtons(c, viewHolder.itemView, dX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super.clearView resets the row's translation, so the open offset is set again after it.
        if (openRequested) {
            shownPosition = viewHolder.getAdapterPosition();
            viewHolder.itemView.setTranslationX(-getButtonsWidth());
        }
    }

    private void drawButtons(Canvas c, View itemView, float dX) {
        float left = itemView.getRight() + dX;
        float right = itemView.getRight();
        // Nothing is drawn while the row has not moved to the left.
        if (left >= right) {
            return;
        }
        // Button width follows the current offset, so buttons grow with the drag; at dX -150 with
        // two buttons each is 75px wide.
        float width = (right - left) / buttons.size();
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).onDraw(c, new RectF(left + i * width, itemView.getTop(), left + (i + 1) * width, itemView.getBottom()));
        }
    }

    private View getShownView() {
        if (recyclerView == null || shownPosition == RecyclerView.NO_POSITION) {
            return null;
        }
        // The holder is null when the row is off screen or not laid out; then there is nothing to
        // draw or to move back.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(shownPosition);
        return holder == null ? null : holder.itemView;
    }

    private void hideButtons() {
        View view = getShownView();
        if (view != null) {
            view.setTranslationX(0);
        }
        openRequested = false;
        shownPosition = RecyclerView.NO_POSITION;
    }

    // draws the buttons of the open row and takes the taps on them
    private void attach(RecyclerView rv) {
        // Setting up the same RecyclerView again would add a second decoration and listener; a
        // different RecyclerView gets hooks of its own.
        if (recyclerView == rv) {
            return;
        }
        recyclerView = rv;
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                View view = getShownView();
                if (view != null && view.getTranslationX() < 0) {
                    drawButtons(c, view, view.getTranslationX());
                }
            }
        });
        rv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only a touch down while a row is open is looked at; every other event passes
                // through to the list.
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN || shownPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                View view = getShownView();
                int position = shownPosition;
                // Any touch down closes the open row, whether or not it lands on a button.
                hideButtons();
                if (view == null) {
                    return false;
                }
                // The hit area spans the full buttons' width, measured back from the row's right
                // edge.
                float left = view.getRight() - getButtonsWidth();
                if (e.getX() >= left && e.getX() <= view.getRight() && e.getY() >= view.getTop() && e.getY() <= view.getBottom()) {
                    // With buttonWidth 150 and a row edge at 1000, left is 700 and a tap at x 860
                    // gives index 1; a tap at exactly 1000 would give 2, which Math.min brings
                    // back to the last button.
                    int index = (int) ((e.getX() - left) / buttonWidth);
                    buttons.get(Math.min(index, buttons.size() - 1)).onButtonClick(position);
                    // Returning true claims the gesture, so the row under the button does not also
                    // take the tap.
                    return true;
                }
                // A touch outside the buttons only closes the row and then reaches the list as
                // usual.
                return false;
            }
        });
    }
}
