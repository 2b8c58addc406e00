/*
 * Turns raw touches on a view into coarse gestures: double taps, horizontal or vertical swipes
 * counted in quarter-view steps, and rotations around the view centre in quarter turns. onTouch
 * records the view centre and passes each event to a GestureDetector, whose callbacks land in the
 * inner GestureListener. That listener locks each drag into one mode once it starts. It then
 * reports only changes since its last report, through the hooks onSwipe, onRotation and on2Tap,
 * which do nothing unless a subclass overrides them.
 */
package com.evdadex.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeListener implements View.OnTouchListener
{

    private final GestureListener gestureListener;
    private final GestureDetector gestureDetector;

    public OnSwipeListener(Context ctx)
    {
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(ctx, gestureListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(v != null)
        {
            // The centre is refreshed on every event so size changes are picked up; with a null
            // view the previous values, initially zero, stay.
            gestureListener.viewCenterX = v.getWidth()/2;
            gestureListener.viewCenterY = v.getHeight()/2;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Receives the change in step count since the last report, positive toward larger x or y on
     * the chosen axis.
     */
    public void onSwipe(int shift, boolean horizontal)
    {

    }

    /**
     * Receives a change that is a multiple of 90 degrees, wrapped into -180..180.
     */
    public void onRotation(int rotation)
    {

    }

    public void on2Tap()
    {

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        final int SWIPE_THRESHOLD = 100;
        final int SWIPE_VELOCITY_THRESHOLD = 100;

        public int viewCenterY = 0;
        public int viewCenterX = 0;

        /**
         * Mode of the current drag: 0 undecided, 1 horizontal, 2 vertical, -1 rotation; once set
         * it holds until the next onDown.
         */
        private int inMove = 0;
        /**
         * Last reported position, in steps for swipes or degrees for rotation, so only differences
         * reach the hooks.
         */
        private int lastMovePos = 0;

        @Override
        public boolean onDown(MotionEvent e)
        {
            inMove = 0;
            lastMovePos = 0;
            // Returning true keeps the detector tracking the rest of this gesture; the resets
            // clear the state left by the previous drag.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            on2Tap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float xo, float yo)
        {
            boolean result = false;
            // Any exception inside, such as integer division by zero when the view is under four
            // pixels wide or tall, ends the call with the result gathered so far.
            try
            {
                int dx, dy, absX, absY, angle;

                // Offsets are measured from the first touch, not the previous scroll event, so
                // positions are absolute within the drag.
                dx = (int) (e2.getX() - e1.getX());
                dy = (int) (e2.getY() - e1.getY());
                absX = Math.abs(dx);
                absY = Math.abs(dy);

                // Ignore small movements until a gesture has started
                if(inMove == 0 && absX < SWIPE_THRESHOLD && absY < SWIPE_THRESHOLD)
                    return false;

                /////////////////////////////////APPLY MOVING GESTURE/////////////////////////////

                if (inMove == 1 || (inMove == 0 && absX > absY*2))
                {
                    // Integer steps of a quarter of the view width
                    int newHorMovePos = Math.round(dx / (viewCenterX/2));

                    // A horizontal drag needs more than twice as much x as y movement. The step
                    // count truncates dx divided by a quarter of the width: with width 400, dx 250
                    // gives 2. No mode is taken until at least one step is reached.
                    if (inMove == 1 || newHorMovePos != 0)
                    {
                        result = true;
                        inMove = 1;

                        int shift;

                        // Steps beyond ±1 shrink by one, so the first step spans two quarters: dx
                        // 150 and 250 both give 1, dx 350 gives 2.
                        if(newHorMovePos > 1)
                            newHorMovePos--;
                        if(newHorMovePos < -1)
                            newHorMovePos++;

                        shift = newHorMovePos - lastMovePos;
                        lastMovePos = newHorMovePos;

                        if(shift != 0)
                            onSwipe(shift, true);
                    }
                }
                // Mirrors the horizontal branch with dy and the height; once a mode is set, each
                // branch tests only its own mode, so the others are skipped.
                if (inMove == 2 || (inMove == 0 && absY > absX*2))
                {
                    // Integer steps of a quarter of the view height
                    int newVertMovePos = Math.round(dy / (viewCenterY/2));

                    if (inMove == 2 || newVertMovePos != 0)
                    {
                        result = true;
                        inMove = 2;
                        int shift;

                        if(newVertMovePos > 1)
                            newVertMovePos--;
                        if (newVertMovePos < -1)
                            newVertMovePos++;

                        shift = newVertMovePos - lastMovePos;
                        lastMovePos = newVertMovePos;

                        if(shift != 0)
                            onSwipe(shift, false);
                    }
                }

                /////////////////////////////////APPLY ROTATION GESTURE/////////////////////////////

                if (inMove == -1 || (inMove == 0 && absX < absY*2 && absY < absX*2))
                {
                    // Both the start and the current point must lie farther from the centre than a
                    // third of each half-size, where small finger moves would swing the angle
                    // widely.
                    int x1 = (int) (e1.getX() - viewCenterX);
                    int y1 = (int) (e1.getY() - viewCenterY);
                    int dist1 = (int) Math.sqrt(x1 * x1 + y1 * y1);

                    if(inMove == -1 || (dist1 > viewCenterX/3 && dist1 > viewCenterY/3))
                    {
                        int x2 = (int) (e2.getX() - viewCenterX);
                        int y2 = (int) (e2.getY() - viewCenterY);
                        int dist2 = (int) Math.sqrt(x2*x2 + y2*y2);

                        if (inMove == -1 || (dist2 > viewCenterX/3 && dist2 > viewCenterY/3)) {
                            // A zero y would divide by zero in the atan ratio, so it is nudged to
                            // 1.
                            if (y1 == 0) y1 = 1;
                            if (y2 == 0) y2 = 1;
                            int angle1 = (int) (Math.atan((float) x1 / (float) y1) * 180 / Math.PI);
                            int angle2 = (int) (Math.atan((float) x2 / (float) y2) * 180 / Math.PI);
                            // atan alone spans only -90..90; adding 180 for points below the
                            // centre (screen y grows downward) spreads angles over a full turn.
                            if (y1 > 0) angle1 += 180;
                            if (y2 > 0) angle2 += 180;

                            angle = angle1 - angle2;

                            // Keeps the difference in -180..180, e.g. 350 becomes -10.
                            if (angle < -180) angle += 360;
                            if (angle > 180) angle -= 360;

                            if ((inMove == -1) || Math.abs(angle) > 45) {
                                result = true;
                                int angleOct = (int) (Math.round((float) angle / 22.5));
                                // angleOct counts 22.5 degree units. Values 2, 6, -2, -6 and so on
                                // lie halfway between quarter turns and leave the position
                                // unchanged. Otherwise angle 100 gives angleOct 4 and newPos 90.
                                if (((angleOct - 2) % 4) != 0) {
                                    inMove = -1;
                                    int newPos = Math.round((float) angleOct / 4);

                                    newPos *= 90;

                                    if(newPos > 180)
                                        newPos -= 360;

                                    int shift = newPos - lastMovePos;

                                    lastMovePos = newPos;

                                    // The shift is wrapped as well, so moving from 180 to -90
                                    // reports +90 rather than -270.
                                    if(shift < -180)
                                        shift += 360;

                                    if(shift > 180)
                                        shift -= 360;

                                    if(shift != 0)
                                        onRotation(shift);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e){}

            return result;
        }
    }



}
