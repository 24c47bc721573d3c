package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import tvguide.stub.GuideServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here (mvn -Dtest=StartApp test): the stand-in TV-guide server on the
 * port the app's server address names, the manifest's install-time permissions, the manifest's Application, the launcher activity and the screen it leads
 * to, brought to resumed. Writes target/startapp.png of that screen's window and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

	/** The manifest's permissions that a phone grants at install (the others it asks the user for, or withholds). */
	private static final String[] INSTALL_TIME_PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "com.android.vending.BILLING" };

	private static GuideServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer == null) {
			// The app's server address (user_agent_url_format) points at the stand-in's default port.
			sServer = GuideServer.start(GuideServer.DEFAULT_PORT);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/**
	 * Builds the manifest's launcher activity and, when it hands on to another screen (as LinkCatcherActivity
	 * does with the startup intent), that screen; returns the resumed screen once its data has arrived.
	 */
	static Activity launch() throws InterruptedException {
		// Granted before the Application is created (it is created lazily here, see robolectric.properties).
		for (String permission : INSTALL_TIME_PERMISSIONS) {
			InstrumentationRegistry.getInstrumentation().getUiAutomation().grantRuntimePermission("evlator.klack.phone", permission);
		}
		// The host creates the manifest's providers; Robolectric does so only when asked.
		Robolectric.setupContentProvider(PicassoProvider.class, "evlator.klack.phone.com.squareup.picasso");
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (launchers.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		Intent intent = main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		Activity activity = null;
		for (int hops = 0; intent != null && hops < 3; hops++) {
			activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		waitForData(activity);
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper until a list on screen has items (the answers of the server arrive on background
	 * threads), at most 20 s.
	 */
	private static void waitForData(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000L; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (hasListItems(activity.getWindow().getDecorView())) {
				break;
			}
			Thread.sleep(100L);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean hasListItems(View view) {
		if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasListItems(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The texts of the shown text views, in layout order.
	 */
	static List<String> texts(View view) {
		final List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			final String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void start() throws Exception {
		final Activity activity = launch();
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final File png = new File("target/startapp.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + ", window written to " + png.getAbsolutePath());
		for (String text : texts(decor)) {
			System.out.println(text);
		}
	}
}
