/*
 * Starts a Python portal server from stubs on port 80 once for the class, then checks ApkUtil's
 * update and notification calls against its answers. Each call first sets the default locale,
 * which travels with the request: the server echoes en_US back as locale, and each locale gets its
 * own answers.
 */
package cn.belrotor.shortcutHelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** update check and notifications against the portal stand-in in stubs/, which m.portal.example reaches through stubs/hosts */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	private static Process server;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/portal_server.py", "stubs/portal.json", "80")
				.redirectErrorStream(true).start();
		// Blocks until the server prints its first line, so no test runs before it is up; stderr
		// is merged, so a startup error shows in the failure message.
		String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue("portal stand-in did not start: " + ready, ready != null && ready.startsWith("portal stand-in"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the exit frees port 80 before another test class binds it.
		server.waitFor();
	}

	@Test
	public void checkVersionUpdateFollowsTheLocalesReleases() {
		Locale.setDefault(Locale.US);
		Map<String, String> info = ApkUtil.checkVersionUpdate(context, "ch01");
		assertEquals("1", info.get("isUpdateFlag"));
		assertEquals("1.10.0", info.get("ver_name"));
		assertEquals("en_US", info.get("locale"));

		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// zh_CN gets flag 0, and France gets 3, the same flag ApkUtilTest sees when no server
		// answers.
		assertEquals("0", ApkUtil.checkVersionUpdate(context, "ch01").get("isUpdateFlag"));

		Locale.setDefault(Locale.FRANCE);
		assertEquals("3", ApkUtil.checkVersionUpdate(context, "ch01").get("isUpdateFlag"));
	}

	@Test
	public void getNotificationFromServerGivesTheNewOnesOfTheLocale() {
		Locale.setDefault(Locale.US);
		ArrayList<Map<String, String>> news = ApkUtil.getNotificationFromServer(context, "1");
		assertEquals(1, news.size());
		assertEquals("3", news.get(0).get("bID"));
		assertEquals("New themes", news.get(0).get("strTitle"));

		// Asking with 3 gives nothing, while asking with 1 gave only the notice with bID 3.
		assertTrue(ApkUtil.getNotificationFromServer(context, "3").isEmpty());
	}
}
