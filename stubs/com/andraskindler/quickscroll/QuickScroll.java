package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the QuickScroll library's QuickScroll: a narrow bar beside a ListView. Touching or
 * dragging along it moves the list to the matching row and shows that row's indicator text in a
 * TextView centred over the list, until the finger lifts. The indicator is added once, as a child
 * of the list's parent (a RelativeLayout or FrameLayout), on the first init.
 */
public class QuickScroll extends View {

	public static final int TYPE_INDICATOR_WITH_HANDLE = 1;
	public static final int STYLE_HOLO = 1;

	private static final int HANDLE_COLOR = Color.argb(0xFF, 51, 181, 229);
	private static final int TRACK_COLOR = Color.argb(0x40, 0x80, 0x80, 0x80);

	private final TextView indicator;
	private final Paint paint = new Paint();
	private final int barWidth;
	private final int handleHeight;
	private ListView list;
	private float handleY;

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		barWidth = (int) (24 * density);
		handleHeight = (int) (48 * density);
		int padding = (int) (8 * density);
		indicator = new TextView(context);
		indicator.setGravity(Gravity.CENTER);
		indicator.setTextColor(Color.WHITE);
		indicator.setBackgroundColor(HANDLE_COLOR);
		indicator.setPadding(padding, padding, padding, padding);
		indicator.setVisibility(GONE);
	}

	/**
	 * Ties the bar to the list. The list's adapter is read at touch time, so calling this again
	 * after an adapter change is harmless. Only one type and one style exist, so both are ignored.
	 */
	public void init(int type, ListView list, int style) {
		this.list = list;
		if (indicator.getParent() == null) {
			ViewGroup parent = (ViewGroup) list.getParent();
			if (parent instanceof RelativeLayout) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				parent.addView(indicator, params);
			} else {
				parent.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
		}
	}

	/** Makes the indicator exactly wide enough for this many characters. */
	public void setFixedSize(int characters) {
		indicator.setEms(characters);
	}

	/** Indicator text size; unit is a TypedValue.COMPLEX_UNIT_* constant. */
	public void setTextSize(int unit, float size) {
		indicator.setTextSize(unit, size);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(barWidth, widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A drag along the bar must not be taken over by a parent (such as a sliding menu).
			getParent().requestDisallowInterceptTouchEvent(true);
			moveTo(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			indicator.setVisibility(GONE);
			break;
		}
		return true;
	}

	/** Moves the handle to y, scrolls the list to the row at that height and shows its indicator. */
	private void moveTo(float y) {
		handleY = Math.max(0, Math.min(y, getHeight()));
		invalidate();
		ListAdapter adapter = list.getAdapter();
		if (!(adapter instanceof Scrollable) || adapter.getCount() == 0) {
			return;
		}
		Scrollable scrollable = (Scrollable) adapter;
		int count = adapter.getCount();
		int position = Math.max(0, Math.min((int) (y / getHeight() * count), count - 1));
		list.setSelection(scrollable.getScrollPosition(position, 0));
		indicator.setText(scrollable.getIndicatorForPosition(position, 0));
		indicator.setVisibility(VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centre = getWidth() / 2;
		paint.setColor(TRACK_COLOR);
		canvas.drawRect(centre - 1, 0, centre + 1, getHeight(), paint);
		float top = Math.max(0, Math.min(handleY - handleHeight / 2f, getHeight() - handleHeight));
		paint.setColor(HANDLE_COLOR);
		canvas.drawRect(0, top, getWidth(), top + handleHeight, paint);
	}
}
