package com.quadator.tafb.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count label over a target view. The constructor puts the target into a FrameLayout
 * at the target's place in its parent and lays the badge over it; the badge stays GONE until
 * show(). A target that is already wrapped keeps its FrameLayout and gets the new badge on top.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int position = POSITION_TOP_RIGHT;
	private int marginH, marginV;

	public BadgeView(Context context) {
		this(context, (AttributeSet) null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(8 * d);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setPadding((int) (5 * d), 0, (int) (5 * d), 0);
		setVisibility(View.GONE);
	}

	public BadgeView(Context context, View target) {
		this(context, (AttributeSet) null);
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			FrameLayout box;
			if (parent instanceof BadgeBox) {
				box = (FrameLayout) parent;
			} else {
				int index = parent.indexOfChild(target);
				ViewGroup.LayoutParams lp = target.getLayoutParams();
				parent.removeView(target);
				box = new BadgeBox(context);
				parent.addView(box, index, lp);
				box.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			box.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			applyLayout();
		}
	}

	public void setBadgePosition(int position) {
		this.position = position;
		applyLayout();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		float d = getResources().getDisplayMetrics().density;
		marginH = (int) (horizontal * d);
		marginV = (int) (vertical * d);
		applyLayout();
	}

	private void applyLayout() {
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		switch (position) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
		}
		lp.setMargins(marginH, marginV, marginH, marginV);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void hide(boolean animate) {
		hide();
	}

	/** The FrameLayout that a badge puts around its target. */
	private static class BadgeBox extends FrameLayout {
		BadgeBox(Context context) {
			super(context);
		}
	}
}
