package com.andraskindler.quickscroll;

/**
 * Stand-in for the QuickScroll library's Scrollable: what a list adapter tells the quick-scroll
 * bar about its rows.
 */
public interface Scrollable {

	/** The text (usually one letter) shown in the indicator while the bar points at this row. */
	String getIndicatorForPosition(int childposition, int groupposition);

	/** The list position to scroll to when the bar points at this row. */
	int getScrollPosition(int childposition, int groupposition);
}
