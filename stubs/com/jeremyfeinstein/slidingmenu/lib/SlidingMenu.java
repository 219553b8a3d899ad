package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: a view that wraps the activity's window
 * content ("above") and holds a menu ("behind") at one side. Opening the menu shifts the content
 * away by the menu width and shows the menu; closing hides it again. The behind container is
 * VISIBLE only while the menu is open; a tap on the content beside the open menu closes it.
 * Changes are immediate, without animation.
 */
public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public static final int SLIDING_WINDOW = 0;

	private final FrameLayout above;
	private final FrameLayout behind;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean open;
	private float downX, downY;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(above);
		addView(behind);
		fadePaint.setColor(Color.BLACK);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Moves the window's content (the decor view's child) into this view and puts this view into
	 * the decor view in its place, so the activity's views stay in the window. SLIDING_WINDOW is
	 * the only style there is.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		above.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout into the behind container, replacing any earlier menu. */
	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	/** Opens the menu if it is closed, closes it if it is open. */
	public void toggle() {
		open = !open;
		showState();
	}

	/** LEFT or RIGHT: the side the menu sits on. */
	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	/** Width in pixels of the content left visible while the menu is open. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setShadowWidthRes(int dimenRes) {
		shadowWidth = getResources().getDimensionPixelSize(dimenRes);
		invalidate();
	}

	public void setShadowDrawable(int drawableRes) {
		shadow = getContext().getDrawable(drawableRes);
		invalidate();
	}

	/** Fraction (0 to 1) by which the content is darkened while the menu is open. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	/**
	 * TOUCHMODE_FULLSCREEN: a horizontal swipe across the view opens and closes the menu.
	 * TOUCHMODE_NONE: no swipe; a tap on the content in view still closes an open menu.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	/** Applies the open state: menu visibility and how far the content is shifted. */
	private void showState() {
		behind.setVisibility(open ? VISIBLE : INVISIBLE);
		int shift = open ? menuWidth() : 0;
		above.setTranslationX(mode == RIGHT ? -shift : shift);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset),
				MeasureSpec.EXACTLY), heightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		above.layout(0, 0, width, height);
		int menuWidth = behind.getMeasuredWidth();
		if (mode == RIGHT) {
			behind.layout(width - menuWidth, 0, width, height);
		} else {
			behind.layout(0, 0, menuWidth, height);
		}
		showState();
	}

	/** Draws the fade over the visible content and the shadow along its edge next to the menu. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!open) {
			return;
		}
		int edge = mode == RIGHT ? getWidth() - menuWidth() : menuWidth();
		fadePaint.setAlpha((int) (fadeDegree * 255));
		if (mode == RIGHT) {
			canvas.drawRect(0, 0, edge, getHeight(), fadePaint);
		} else {
			canvas.drawRect(edge, 0, getWidth(), getHeight(), fadePaint);
		}
		if (shadow != null) {
			if (mode == RIGHT) {
				shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
			} else {
				shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			}
			shadow.draw(canvas);
		}
	}

	/**
	 * While the menu is open, a touch on the content still in view belongs to this view. Every
	 * other touch goes through to the views beneath until, in TOUCHMODE_FULLSCREEN, it turns into
	 * a horizontal swipe; from then on the gesture belongs to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return onContentInView(ev);
		}
		return touchModeAbove != TOUCHMODE_NONE && ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& isSwipe(ev);
	}

	/**
	 * A tap on the content in view closes an open menu in either touch mode. At the end of a swipe
	 * in TOUCHMODE_FULLSCREEN, opens or closes the menu: toward the menu's opposite side (leftward
	 * for a RIGHT menu) opens it, the other way closes it. TOUCHMODE_NONE ignores swipes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			return touchModeAbove != TOUCHMODE_NONE || onContentInView(ev);
		case MotionEvent.ACTION_UP:
			if (!isSwipe(ev)) {
				if (onContentInView(ev)) {
					toggle();
				}
			} else if (touchModeAbove != TOUCHMODE_NONE) {
				float dx = ev.getX() - downX;
				boolean opening = mode == RIGHT ? dx < 0 : dx > 0;
				if (opening != open) {
					toggle();
				}
			}
			break;
		}
		return true;
	}

	/** Whether the menu is open and the touch falls on the part of the content beside it. */
	private boolean onContentInView(MotionEvent ev) {
		return open && (mode == RIGHT ? ev.getX() < getWidth() - menuWidth() : ev.getX() >= menuWidth());
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}
}
