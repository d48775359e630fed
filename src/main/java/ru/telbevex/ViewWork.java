/*
 * Shows a picture first as a preview that fits the view, with a zoom icon drawn over it. A tap on
 * the preview switches to the full-size picture centred on the tapped point and starts the
 * GameManager timer. In full-size mode the picture can be dragged, and is kept within bounds. A
 * tap that is not a drag and comes after a wait opens a CatDialog confirm, which tests the tap
 * against the cat rectangle and reports a true or false answer. onTouchEvent stores userClick and
 * isDragged on ACTION_UP before passing the event to super, which then fires the click listener
 * that reads them.
 */
package ru.telbevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import kernel.utils.KrnImages;
import kernel.utils.KrnMath;
import kernel.utils.Trace;

class ViewWork extends View {

    public Bitmap bitmap;
    /**
     * Margin in pixels kept between the picture and the view edges by validateX/validateY, and the
     * starting offset of the picture after show().
     */
    int offset = 5;
    float x = offset;
    float y = offset;

    float oldX = 0;
    float oldY = 0;
    boolean drag = false;
    float dragX = 0;
    float dragY = 0;
    /**
     * Press point of the current gesture. It is only set when a press lands on the picture, so it
     * keeps its previous value (or this far-away start value) after a press elsewhere.
     */
    float dragBeginX = 9999;
    float dragBeginY = 9999;
    private Paint catPaint;
    private Paint trueClickPaint;
    private Paint falseClickPaint;
    private Bitmap scaledBitmap;
    /**
     * Time of the last preview tap or answer; taps count as answers only once more than
     * waitTimeBeforeClick ms have passed since then.
     */
    private long prevTime;
    /**
     * Size of the cat rectangle in full-size picture pixels; catPosition is its top-left corner in
     * the same coordinates.
     */
    private int catPositionWidth;
    private int catPositionHeight;
    private boolean isDragged;
    private Bitmap zoomBitmap;
    private Bitmap zoomShadowBitmap;
    private boolean isPreview = true;
    /**
     * Milliseconds a tap must wait after prevTime: 1000 at start, 700 after leaving the preview,
     * 4000 after a right answer and 1000 after a wrong one.
     */
    private int waitTimeBeforeClick = 1000;
    private boolean isConfirm = false;

    private Point catPosition;
    /**
     * Last ACTION_UP position in view coordinates, replaced on each release.
     */
    private Point userClick = new Point();

    public ViewWork(Context context) {
        super(context);

        zoomBitmap = KrnImages.getBitmapFromAsset(context, "img/zoom.png");

        this.catPosition = new Point(200, 200);
        this.catPaint = new Paint();
        this.catPaint.setColor(Color.BLUE);
        this.catPaint.setAlpha(100);

        this.trueClickPaint = new Paint();
        this.trueClickPaint.setColor(5635925);
        this.trueClickPaint.setAlpha(150);

        this.falseClickPaint = new Paint();
        this.falseClickPaint.setColor(Color.RED);
        this.falseClickPaint.setAlpha(100);

        BlurMaskFilter blurFilter = new BlurMaskFilter(5,
                BlurMaskFilter.Blur.OUTER);

        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(blurFilter);

        int[] offsetXY = new int[2];
        this.zoomShadowBitmap = zoomBitmap.extractAlpha(shadowPaint, offsetXY);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bitmap != null) {
                    Trace.log("Click", userClick.x, userClick.y, isDragged, System.currentTimeMillis() - prevTime, waitTimeBeforeClick, GameManager.instance.isTimerStarted());
                    if (isPreview) {
                        // Center the full-size image on the point tapped in the scaled preview
                        if (scaledBitmap != null) {
                            // Only a tap inside the centred preview moves the picture on that
                            // axis; otherwise x stays at the value show() set. The bounds use
                            // integer division.
                            if (KrnMath.isBetween(userClick.x,
                                    (getWidth() - scaledBitmap.getWidth()) / 2,
                                    (getWidth() + scaledBitmap.getWidth()) / 2)) {

                                float newX = userClick.x
                                        - ((getWidth() - scaledBitmap.getWidth()) / 2);

                                // Turns the tap's place in the preview into a fraction and scales
                                // it to full-size pixels, then adds half the view so that point
                                // lands mid-view. Example: view 800x600, picture 1600x900, preview
                                // 800x450, tap (400,300): newX = -(400/800)*1600 + 400 = -400;
                                // newY = -((300-75)/450)*900 + 300 = -150.
                                newX = -(newX / scaledBitmap.getWidth())
                                        * bitmap.getWidth();

                                newX += getWidth() / 2;

                                x = validateX(newX);
                            }

                            if (KrnMath.isBetween(userClick.y,
                                    (getHeight() - scaledBitmap.getHeight()) / 2,
                                    (getHeight() + scaledBitmap.getHeight()) / 2)) {

                                float newY = userClick.y
                                        - ((getHeight() - scaledBitmap.getHeight()) / 2);

                                newY = -(newY / scaledBitmap.getHeight())
                                        * bitmap.getHeight();

                                newY += getHeight() / 2;

                                y = validateY(newY);
                            }
                        }

                        // The first tap only leaves the preview; answering needs a later tap after
                        // the 700 ms wait.
                        isPreview = false;
                        GameManager.instance.startTimer();
                        waitTimeBeforeClick = 700;
                        prevTime = System.currentTimeMillis();

                    } else if (!isDragged
                            && System.currentTimeMillis() - prevTime > waitTimeBeforeClick) {
                        // Answers are taken only while the game timer runs.
                        if(!GameManager.instance.isTimerStarted()) {
                            return;
                        }

                        confirm();
                    }
                    invalidate();
                }
            }
        });
    }

    /**
     * isConfirm makes onDraw circle the tap while the dialog is open. The first listener handles
     * confirm and the second handles cancel; both clear isConfirm.
     */
    private void confirm() {
        isConfirm = true;

        CatDialog.instance.showConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GameManager.instance.isTimerStarted()) {
                    return;
                }

                // Moves the cat rectangle into view coordinates by adding the picture offset.
                // Example: x = -400, catPosition.x = 900, width 50 gives 500..550.
                if ((KrnMath.isBetween(userClick.x,
                        x + catPosition.x, x + catPosition.x
                                + catPositionWidth))
                        && (KrnMath.isBetween(userClick.y, y
                        + catPosition.y, y + catPosition.y
                        + catPositionHeight))) {

                    waitTimeBeforeClick = 4000;
                    GameManager.instance.answerTrue();

                } else {

                    waitTimeBeforeClick = 1000;
                    GameManager.instance.answerFalse();

                }
                // Restarts the wait so the next answer needs 4000 ms after a hit or 1000 ms after
                // a miss.
                prevTime = System.currentTimeMillis();
                isConfirm = false;
                invalidate();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirm = false;
                invalidate();
            }
        });
    }

    /**
     * Nulling scaledBitmap makes onDraw rebuild the preview for the new picture. catPos is copied
     * into the existing Point.
     */
    public void show(Bitmap bitmap, Point catPos, int catPositionWidth, int catPositionHeight) {
        this.bitmap = bitmap;
        this.scaledBitmap = null;
        this.isPreview = true;
        this.catPosition.set(catPos.x, catPos.y);
        this.catPositionWidth = catPositionWidth;
        this.catPositionHeight = catPositionHeight;
        this.x = y = offset;
        invalidate();
    }

    public boolean isEmpty() {
        return bitmap == null;
    }

    public void clear() {
        this.bitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bitmap != null) {

            // The preview is built at the first draw, once the view has its size. rate is the
            // smaller axis ratio, so the whole picture fits. Example: 800/1600 = 0.5 and 600/900 ≈
            // 0.67 give 0.5 and an 800x450 preview.
            if (scaledBitmap == null) {
                double rate = Math.min(((double) getWidth())
                                / bitmap.getWidth(),
                        ((double) getHeight()) / bitmap.getHeight());

                this.scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) Math.round(bitmap.getWidth() * rate),
                        (int) Math.round(bitmap.getHeight() * rate), true);

                Trace.log("ViewWork.onDraw(canvas)", this.getWidth(), this.bitmap.getWidth());
            }

            if (isPreview) {
                canvas.drawBitmap(scaledBitmap,
                        (getWidth() - scaledBitmap.getWidth()) / 2,
                        (getHeight() - scaledBitmap.getHeight()) / 2, null);

                // The blurred alpha shadow goes under the zoom icon, both centred on the view.
                canvas.drawBitmap(zoomShadowBitmap,
                        (getWidth() - zoomShadowBitmap.getWidth()) / 2,
                        (getHeight() - zoomShadowBitmap.getHeight()) / 2,
                        null);

                canvas.drawBitmap(zoomBitmap,
                        (getWidth() - zoomBitmap.getWidth()) / 2,
                        (getHeight() - zoomBitmap.getHeight()) / 2, null);
            } else {

                canvas.drawBitmap(bitmap, x, y, null);

                if (isConfirm) {
                    canvas.drawCircle(userClick.x, userClick.y, 20,
                            trueClickPaint);
                }
            }
        }
    }

    private float validateX(float newX) {
        // Clamps to [width - bitmapWidth - offset, offset]. Example: view 800, picture 1600 gives
        // [-805, 5]. If the picture is narrower than the view, the lower bound is the larger and
        // max returns it.
        return Math.max(getWidth() - bitmap.getWidth() - offset,
                Math.min(offset, newX));
    }

    private float validateY(float newY) {
        return Math.max(getHeight() - bitmap.getHeight() - offset,
                Math.min(offset, newY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;
        // With no picture, touches get only the default handling.
        if (bitmap == null) {
            ret = super.onTouchEvent(event);
        } else {
            Trace.log(event.getAction(), event.getX(), event.getY());

            float evX = event.getX();
            float evY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press on the picture starts a drag. dragX/dragY keep the grab point inside
                    // the picture, so the picture does not jump under the finger.
                    if (evX >= x && evX <= x + bitmap.getWidth() && evY >= y
                            && evY <= y + bitmap.getHeight()) {
                        drag = true;
                        dragX = evX - x;
                        dragY = evY - y;

                        oldX = x;
                        oldY = y;

                        dragBeginX = evX;
                        dragBeginY = evY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    drag = false;
                    userClick = new Point(Math.round(event.getX()),
                            Math.round(event.getY()));
                    // A release counts as a drag when the finger moved 2 px or more from the press
                    // point on either axis. The click listener uses this to ignore drags.
                    isDragged = !(KrnMath.isBetween(dragBeginX - evX, -2.0, 2.0) && KrnMath
                            .isBetween(dragBeginY - evY, -2.0, 2.0));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drag) {
                        // The picture follows the finger less the grab offset, clamped on each
                        // axis.
                        x = validateX(evX - dragX);
                        y = validateY(evY - dragY);
                        invalidate();
                    }
                    break;
                default:
                    Trace.log("ViewWork.onTouchEvent(event) - event.getAction() " + event.getAction());
            }

            // super runs for every action; it turns a press and release into the onClick above.
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    public void timeOut() {
        // Hides the tap circle without invalidate, so the change shows at the next redraw.
        this.isConfirm = false;
    }
}
