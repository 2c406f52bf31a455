// Small own replacement of lantouzi's WheelView (com.lantouzi.wheelview, the app's modified copy), called members only:
// a horizontal wheel of marks holding items and a selected index; a drag moves the selection.
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private List<String> items = new ArrayList<>();
    private int selectedIndex;
    private int minSelectableIndex;
    private int markColor = Color.GRAY;
    private int highlightColor = Color.BLACK;
    private final float markSpacing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnWheelItemSelectedListener listener;
    private float downX;
    private int downIndex;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markSpacing = 12 * context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public interface OnWheelItemSelectedListener {
        void onWheelItemChanged(WheelView wheelView, int position);

        void onWheelItemSelected(WheelView wheelView, int position);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    public void setMinSelectableIndex(int minSelectableIndex) {
        this.minSelectableIndex = minSelectableIndex;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
        invalidate();
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        invalidate();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getDisabledColor() {
        return markColor;
    }

    public int getSelectedPosition() {
        return selectedIndex;
    }

    /** Puts the wheel on index (kept within the selectable range) and reports the change. */
    public void selectIndex(int index) {
        selectedIndex = Math.max(minSelectableIndex, Math.min(index, items.size() - 1));
        invalidate();
        if (listener != null && !items.isEmpty()) {
            listener.onWheelItemChanged(this, selectedIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downIndex = selectedIndex;
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = downIndex + Math.round((downX - event.getX()) / markSpacing);
                if (index != selectedIndex) {
                    selectIndex(index);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onWheelItemSelected(this, selectedIndex);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        float height = getHeight();
        for (int i = 0; i < items.size(); i++) {
            float x = center + (i - selectedIndex) * markSpacing;
            paint.setColor(i == selectedIndex && isEnabled() ? highlightColor : markColor);
            canvas.drawLine(x, height * 0.6f, x, height, paint);
        }
        if (!items.isEmpty()) {
            paint.setColor(isEnabled() ? highlightColor : markColor);
            canvas.drawText(items.get(selectedIndex), center, height * 0.45f, paint);
        }
    }
}
