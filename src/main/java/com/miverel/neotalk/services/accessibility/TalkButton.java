/*
 * Shows an 80 dp microphone button as an accessibility overlay window that can be dragged, and
 * reports taps to a Listener. Each constructor runs init. init restores the saved window offset
 * from shared preferences, attaches the button through the WindowManager and adds an invisible 0x0
 * reference view at the overlay origin. One touch listener tells gestures apart by press time. A
 * touch released within 500 ms is a click. A press held longer than 500 ms lets moves drag the
 * window, and releasing it stores the new offset for the next init.
 */
package com.miverel.neotalk.services.accessibility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import com.miverel.neotalk.R;
import com.miverel.neotalk.app.MainApp;

public class TalkButton extends AppCompatImageButton
{
    /**
     * Callback for the owner of the button; performClick forwards each tap to onClick.
     */
    public interface Listener
    {
        void onClick();
        void onDoubleClick();
    }

    private static final String TAG = TalkButton.class.getSimpleName();
    private static final String PREF_NAME = "TalkButtonPreferences";

    private Context mContext;

    private int mLayoutParamsLeftMargin;
    private int mLayoutParamsTopMargin;

    private Listener mListener;

    /**
     * Time of the last ACTION_DOWN in ms, used to tell taps from drags; xDelta and yDelta hold the
     * button's screen corner minus the finger's raw position at that press.
     */
    private long mStartDate;
    private int xDelta;
    private int yDelta;

    private FrameLayout mLayout;
    private View mTopLeftView;

    public TalkButton(Context context)
    {
        super(context);
        this.mContext = context;

        init();
    }

    public TalkButton(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;

        init();
    }

    public TalkButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        init();
    }

    /**
     * Reached from the touch listener on a short press. It returns true so the tap always counts
     * as handled, and the Listener is told only when one is set.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (mListener != null) mListener.onClick();
        return true;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setLayout(View layout) {
        mLayout = (FrameLayout) layout;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private void init()
    {
        getPreferences();
        setOnTouchListener(onTouchListener());

        // Set drawable elements
        setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_off_white_24dp, null));
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.microphone_off_background, null));

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Set layout params
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 80 dp converted to pixels, e.g. 240 px on a screen with density 3.0.
        int widthAndHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        lp.width = lp.height = widthAndHeight;
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        // Offsets restored by getPreferences; with no saved values both are 0, so the button
        // starts at the top-left corner of the overlay area.
        lp.x = mLayoutParamsLeftMargin;
        lp.y = mLayoutParamsTopMargin;

        wm.addView(this, lp);

        setScaleType(ScaleType.CENTER);

        // TopLeftView in order to use it at checking of relative position of TalkButton (used at onTouchListener)
        // It is set to 0x0 size.
        mTopLeftView = new View(mContext);
        WindowManager.LayoutParams paramsTopLeft = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        paramsTopLeft.gravity = Gravity.TOP | Gravity.LEFT;
        paramsTopLeft.x = 0;
        paramsTopLeft.y = 0;
        paramsTopLeft.width = 0;
        paramsTopLeft.height = 0;
        wm.addView(mTopLeftView, paramsTopLeft);
    }

    /**
     * Reads the saved offsets, defaulting to 0; it must run before init builds the layout params
     * that use them.
     */
    private void getPreferences()
    {
        SharedPreferences settings = MainApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        mLayoutParamsLeftMargin = settings.getInt("LayoutParamsLeftMargin", 0);
        mLayoutParamsTopMargin = settings.getInt("LayoutParamsTopMargin", 0);
    }

    private void setPreferences()
    {
        SharedPreferences settings = MainApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("LayoutParamsLeftMargin", mLayoutParamsLeftMargin);
        editor.putInt("LayoutParamsTopMargin", mLayoutParamsTopMargin);

        // apply writes to disk in the background, so ending a drag never blocks the touch thread.
        editor.apply();
    }

    private OnTouchListener onTouchListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        mStartDate = System.currentTimeMillis();

                        int[] location = new int[2];
                        getLocationOnScreen(location);

                        // Offset from the finger to the button corner, kept for the whole drag so
                        // the button doesn't jump under the finger; e.g. a finger at (300, 500)
                        // with the button at (260, 460) gives (-40, -40).
                        xDelta = location[0] - x;
                        yDelta = location[1] - y;
                        break;

                    case  MotionEvent.ACTION_UP:
                        // A release under 500 ms is a tap; a longer press, moved or not, stores
                        // the current offsets instead.
                        if (System.currentTimeMillis() - mStartDate < 500) {
                            performClick();
                        } else {
                            setPreferences();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves before 500 ms are ignored, so small jitter during a tap doesn't
                        // shift the button.
                        if ((System.currentTimeMillis() - mStartDate) > 500)
                        {
                            int[] topLeftLocation = new int[2];
                            mTopLeftView.getLocationOnScreen(topLeftLocation);

                            int newXPos = x + xDelta;
                            int newYPos = y + yDelta;

                            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                            // The window offset is measured from the overlay origin, which can
                            // differ from the screen origin, so the reference view's screen
                            // position is subtracted. Continuing the example, a finger at (400,
                            // 600) puts the corner at (360, 560), and a reference view at (0, 63)
                            // gives x 360, y 497.
                            layoutParams.x = newXPos - topLeftLocation[0];
                            layoutParams.y = newYPos - topLeftLocation[1];

                            mLayoutParamsLeftMargin = layoutParams.x;
                            mLayoutParamsTopMargin = layoutParams.y;

                            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                            wm.updateViewLayout(TalkButton.this, layoutParams);
                        }
                        break;
                }
                return true;
            }
        };
    }
}
