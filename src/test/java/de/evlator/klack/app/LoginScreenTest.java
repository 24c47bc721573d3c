/*
 * Drives the login screen end to end under Robolectric: the side-menu button opens LoginActivity,
 * submit fills in the user name and password and clicks submit, and the progress screen started
 * next reports the outcome as its result. The server is started once for the class and answers
 * both attempts. The wrong password must come first, because after it the session has to be empty
 * and only the second attempt may create one.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.klack.model.session.Session;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Login" in the side menu: the stand-in refuses a wrong password and accepts the account of its data, whose
 * own channel groups the session then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	/**
	 * Runs once before all tests, since the login request needs the server answering before the
	 * app is launched.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void wrongPasswordIsRefusedTheRightOneLogsIn() throws Exception {
		final Activity login = Screens.click(StartApp.launch(), R.id.nav_btn_login);
		assertEquals(LoginActivity.class, login.getClass());
		assertFalse("the bottom bar marks no screen", login.findViewById(R.id.nav_btn_quick_program).isSelected());

		Activity progress = submit(login, "falsch");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
		assertEquals("Benutzername oder Passwort ist falsch.", shadowOf(progress).getResultIntent().getStringExtra(LoginProgressActivity.EXTRA_MESSAGE));
		// Checked before the right password is tried, because a successful login leaves the
		// session set for the rest of the method.
		assertFalse(Session.getInstance().hasSession());

		progress = submit(login, "geheim1");
		assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
		assertTrue(Session.getInstance().hasSession());
		assertEquals("Meine Sender", Session.getInstance().getUserChannelGroups()[0].getNameClean());
	}

	/**
	 * Always logs in as "tester"; only the password varies. Returns the progress screen so the
	 * caller can read its result code and result intent.
	 */
	private static Activity submit(Activity pLogin, String pPassword) throws InterruptedException {
		((TextView) pLogin.findViewById(R.id.myklackLoginUsername)).setText("tester");
		((TextView) pLogin.findViewById(R.id.myklackLoginPassword)).setText(pPassword);
		pLogin.findViewById(R.id.myklackLoginSubmit).performClick();
		// Screens.runForResult builds the screen the login started; the assert below fails the
		// test if another screen was started.
		final Activity progress = Screens.runForResult(pLogin);
		assertEquals(LoginProgressActivity.class, progress.getClass());
		return progress;
	}
}
