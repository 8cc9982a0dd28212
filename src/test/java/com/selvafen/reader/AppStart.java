package com.selvafen.reader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start command: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false */
public class AppStart extends Host {
	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show(activity);
		until(() -> {
			try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DownloadActivity.TEXTBOOK, null, null, null, null)) {
				return c.getCount() > 0;
			}
		});
		idle(2000);
		for (Intent intent = next(); intent != null; intent = next()) {
			show(start(intent));
		}
	}

	private static void show(Activity activity) throws Exception {
		idle(500);
		View root = activity.getWindow().getDecorView();
		// The download screen opens on its first spinner: focus moves down to the first book, as D-pad down does.
		if (activity instanceof DownloadActivity) {
			root.findFocus().focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN);
			idle(100);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(root)
				+ "-> " + screenshot(root, activity.getClass().getSimpleName()));
	}
}
