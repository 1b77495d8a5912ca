package com.jalnolix.mondo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.utils.MondoPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a device would (README, "Start"): the backend replacement,
 * the launcher activity, the intro on the first start, the login screen, a sign-in as anna, and
 * the main screen with her library. Saves a PNG of each screen under target/screens/. Not a test
 * of the default run (its name is outside surefire's default includes): mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ReplacementBackend backend = JobSupport.startBackend(RuntimeEnvironment.getApplication());
		try {

			Activity startUp = JobSupport.launch();
			Activity intro = JobSupport.startNext();
			save(intro, "1-intro.png");
			intro.onBackPressed();
			shadowOf(startUp).receiveResult(intro.getIntent(), Activity.RESULT_CANCELED, null);

			Activity login = JobSupport.startNext();
			save(login, "2-login.png");
			((EditText) login.findViewById(R.id.userNameInput)).setText("anna");
			((EditText) login.findViewById(R.id.passwordInput)).setText("anna123");
			login.findViewById(R.id.loginButton).performClick();
			assertTrue(JobSupport.waitUntil(() -> startUp.isFinishing()));

			Activity main = JobSupport.startNext();
			ListView rows = (ListView) main.findViewById(android.R.id.list);
			// the library sync is done (first run over) and its rows show
			assertTrue(JobSupport.waitUntil(() -> !MondoPreferences.getInstance(main).isFirstRun() && rows.getChildCount() > 1));
			JobSupport.waitUntil(() -> coversShown(rows));
			save(main, "3-library.png");
		} finally {
			backend.stop();
		}
	}

	/** Whether every book cell on screen has its cover image. */
	private static boolean coversShown(ListView rows) {
		for (int row = rows.getHeaderViewsCount(); row < rows.getChildCount(); row++) {
			for (int cell : new int[] {R.id.leftGrid, R.id.rightGrid}) {
				View view = rows.getChildAt(row).findViewById(cell);
				if (view != null && view.getVisibility() == View.VISIBLE
						&& ((ImageView) view.findViewById(R.id.coverImage)).getDrawable() == null) {
					return false;
				}
			}
		}
		return true;
	}

	private static void save(Activity activity, String name) throws Exception {
		JobSupport.idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}
}
