/*
 * Robolectric tests that start the news launcher screen against a local TafbServer and read back
 * what the screen shows, plus static helpers that the other screen tests import. until and
 * waitForTexts drive the main looper while server replies arrive from other threads, texts
 * flattens the visible view tree into strings, toast reads the latest toast, and launch builds an
 * activity only if the package declares it as a launcher entry. Each test's @Before starts the
 * server first, so the store can be read for expected values.
 */
package com.quadator.tafb.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.server.TafbServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The launcher as Android starts it; also the README's start: it prints what the screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsMainActivityTest {

	@Before
	public void startServer() {
		// Runs before every test, so the store the assertions read holds the server's data before
		// any screen asks for it.
		TafbServer.start();
	}

	/** Idles the main looper until the condition holds, or 10 s pass; returns the condition. */
	public static boolean until(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, so about 10 s. Each round runs the tasks queued on the main
		// looper, which is where replies posted back from other threads take effect.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle after the loop runs anything queued during the last round. The condition's
		// final value is returned so callers may assert it, or ignore it as waitForTexts does.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Idles the main looper until the view tree shows every text, or 10 s pass. */
	public static void waitForTexts(View root, String... texts) throws InterruptedException {
		until(() -> texts(root).containsAll(List.of(texts)));
	}

	/** The text of the latest toast. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen as the launcher starts it from its own entry among the package's MAIN/LAUNCHER activities. */
	public static <T extends Activity> T launch(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Only activities that the package exposes under MAIN/LAUNCHER are candidates, so a class
		// without such an entry fails with the AssertionError below rather than being built
		// directly. The intent is made explicit with the matching class name before setup runs
		// create, start and resume.
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
			if (entry.activityInfo.name.equals(type.getName()))
				return Robolectric.buildActivity(type, main.setClassName(app, entry.activityInfo.name)).setup().get();
		throw new AssertionError(type.getSimpleName() + " has no launcher entry");
	}

	/**
	 * Collects texts depth-first in view-tree order. A view that is not VISIBLE is dropped
	 * together with all its children, and TextViews with empty text add nothing.
	 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void launcherShowsSeededCategoriesAsTabsAndTheFirstCategorysNews() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The package's launch intent must resolve to this activity, so a manifest change that
		// moves the launcher entry makes this fail.
		assertEquals(NewsMainActivity.class.getName(), launch.getComponent().getClassName());
		NewsMainActivity activity = (NewsMainActivity) Robolectric.buildActivity(NewsMainActivity.class, launch).setup().get();
		View root = activity.getWindow().getDecorView();

		List<String> tabs = new ArrayList<String>();
		// The expected tabs are every category name in store order, and the expected news is the
		// first stored row whose catid is 1.
		for (JsonObject c : TafbServer.store().all("categories")) tabs.add(c.get("catname").getAsString());
		String firstNews = TafbServer.store().where("news", "catid", 1).get(0).get("title").getAsString();
		// Waiting for the first tab, the last tab and the first news title covers both the tab
		// strip and the news list being filled from the server.
		waitForTexts(root, tabs.get(0), tabs.get(tabs.size() - 1), firstNews);

		List<String> shown = texts(root);
		System.out.println("Launcher shows: " + shown);
		assertTrue(shown.containsAll(tabs));
		assertTrue(shown.contains(firstNews));

		// Uses the laid-out decor view's size. Native graphics mode lets draw produce real pixels
		// instead of a blank bitmap.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and mkdirs creates the folder when it
		// does not yet exist.
		File out = new File("target/screenshots/launcher.png");
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
