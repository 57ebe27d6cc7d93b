/*
 * Static helpers for the slide package's tests. login writes the preferences that a logged-in user
 * leaves behind. waitUntil and settle advance Robolectric's paused main looper while real time
 * passes, so the server's replies can arrive. rows and row read a ListView, and params reads a
 * screen's last request body by reflection. pull and swipe feed synthetic touch streams.
 */
package com.quadator.tafb.activity.slide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.http.RequestParams;
import com.quadator.tafb.activity.news.NewsMainActivityTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the slide tests share: a login as LoginActivity leaves it, waiting for replies, rows, a pull. */
class SlideTests {
	/** The "usermsg" preferences that LoginActivity stores for a user. */
	static void login(int dzuserid, String username) {
		// ctuserid is always dzuserid minus 10; for example, 1400 gives 1390. commit writes
		// synchronously, so a screen built next reads the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", Context.MODE_PRIVATE).edit()
				.putInt("ctuserid", dzuserid - 10).putInt("dzuserid", dzuserid).putString("username", username).commit();
	}

	/** Runs the main looper (its clock too) until the condition holds, or 10 s pass; returns the condition. */
	static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		// Each round moves the looper clock on 50 ms and sleeps 50 ms of real time so that
		// background replies can come in; 200 rounds make the 10 s limit, and the loop ends early
		// once the condition holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last idle runs anything posted during the final sleep before the condition is read one
		// more time.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Runs the main looper for 300 ms, time for a local reply to come back. */
	static void settle() throws InterruptedException {
		// Six rounds of 50 ms make the 300 ms. Unlike waitUntil, it has no condition and never
		// ends early.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown row of the list that holds the text, or null. */
	static View row(ListView list, String text) {
		// Only attached children are searched, so a row scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (NewsMainActivityTest.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	/** The rows that the list holds, its header and footer left out. */
	static int rows(ListView list) {
		// getCount includes header and footer views; for example, 20 items with one header and one
		// footer give 22, and this returns 20.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The form body of the screen's shared params field, as its last request sent it. */
	static String params(Object screen) throws ReflectiveOperationException {
		// getDeclaredField looks only at the screen's own class, so the field must be declared
		// there, not inherited, and be named exactly "params".
		Field f = screen.getClass().getDeclaredField("params");
		f.setAccessible(true);
		return ((RequestParams) f.get(screen)).bodyToString();
	}

	/** A finger pulling the list down from its top and letting go. */
	static void pull(View list) {
		// Starts 5 px from the top and moves 400 px down.
		swipe(list, 5, 405);
	}

	/** A finger moving on the view from y1 to y2 and letting go. */
	static void swipe(View v, int y1, int y2) {
		// All events share the down time t. Ten moves of a tenth each follow, 10 ms apart, then
		// the release at t + 120; for pull, y runs 5, 45, 85 and so on up to 405.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y1, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y1 + (y2 - y1) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y2, 0));
	}
}
