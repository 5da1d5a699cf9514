/*
 * Runs ApkUtil's static helpers under Robolectric and fakes device state through shadows: a Wi-Fi
 * MAC, a launcher package with its provider, preferred home activities and a one-shot server on
 * loopback port 80. Robolectric gives each test a fresh application, so setMac or installLauncher
 * must run inside the test, before the ApkUtil call that depends on it. Expected IDs are built
 * with the same helpers, such as encryptByMD5(MAC), so the tests pin which source an ID comes from
 * rather than fixed hashes.
 */
package cn.belrotor.shortcutHelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import mobi.ralvoto.launcher.LauncherProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilTest {
	private static final String MAC = "a4:5e:60:c2:11:7b";
	/**
	 * One test writes this into Secure settings, so the fallback client ID is its MD5 and the
	 * assertion can compute it.
	 */
	private static final String ANDROID_ID = "9774d56d682e549c";
	private final Application context = RuntimeEnvironment.getApplication();

	private void setMac() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// WifiInfo has no public constructor, so the shadow makes one; once it is set as the
		// connection info, WifiManager.getConnectionInfo returns it.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(MAC);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** the launcher as a device has it: its provider, and a package that declares it with READ_SETTINGS */
	private LauncherProvider installLauncher() {
		// Registering under ApkUtil.AUTHORITIES sends content URIs with that authority to this
		// instance, and the PackageInfo below makes the package manager list the provider.
		LauncherProvider launcher = Robolectric.setupContentProvider(LauncherProvider.class, ApkUtil.AUTHORITIES);
		ProviderInfo provider = new ProviderInfo();
		provider.authority = ApkUtil.AUTHORITIES;
		provider.readPermission = "com.android.launcher.permission.READ_SETTINGS";
		provider.packageName = ApkUtil.AUTHORITIES;
		provider.name = LauncherProvider.class.getName();
		PackageInfo pack = new PackageInfo();
		pack.packageName = ApkUtil.AUTHORITIES;
		pack.providers = new ProviderInfo[] { provider };
		shadowOf(context.getPackageManager()).installPackage(pack);
		return launcher;
	}

	@Test
	public void createSystemShortCutBroadcastsThePortalShortcut() {
		// The shortcut URL carries the MD5 of the MAC as clientID, so the MAC is set first; with
		// ch01 the data string ends in ?clientID=<md5>&channleID=ch01.
		setMac();
		ApkUtil.createSystemShortCut(context, "ch01");

		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent add = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Portal Home", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("mobi.ralvoto.launcher.theme.ios7:drawable/espiermobi", icon.resourceName);
		Intent view = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.portal.example/zhcn?clientID=" + ApkUtil.encryptByMD5(MAC) + "&channleID=ch01",
				view.getDataString());
	}

	@Test
	public void isShortcutInstalledAsksTheLauncherFavorites() {
		// With no provider for the authority, the check answers false instead of throwing; with
		// the provider but an empty favorites table, it is still false.
		assertFalse(ApkUtil.isShortcutInstalled(context));

		LauncherProvider launcher = installLauncher();
		assertFalse(ApkUtil.isShortcutInstalled(context));

		ContentValues favorite = new ContentValues();
		favorite.put("title", "Portal Home");
		favorite.put("itemType", 1);
		// A favorite with the broadcast's shortcut name, Portal Home, and itemType 1 is what turns
		// the answer true.
		launcher.insert(Uri.parse("content://" + ApkUtil.AUTHORITIES + "/favorites"), favorite);
		assertTrue(ApkUtil.isShortcutInstalled(context));
	}

	@Test
	public void getClientIDHashesTheMacOrElseTheAndroidIdWithoutAStoredId() {
		// a current Android: the MAC is its placeholder and the IMEI needs a permission that isn't granted
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// No MAC is set yet, so getMacID reports na and the client ID falls back to the MD5 of the
		// Android ID; once a MAC exists, it wins.
		Secure.putString(context.getContentResolver(), Secure.ANDROID_ID, ANDROID_ID);
		assertEquals(ApkUtil.encryptByMD5(ANDROID_ID), ApkUtil.getClientID(context));
		assertEquals("na", ApkUtil.getMacID(context));

		setMac();
		assertEquals(ApkUtil.encryptByMD5(MAC), ApkUtil.getClientID(context));
	}

	@Test
	public void getClientIDReadsTheIdTheLauncherStores() {
		setMac();
		LauncherProvider launcher = installLauncher();
		ContentValues values = new ContentValues();
		values.put(ApkUtil.KEY_TYPE, ApkUtil.USER_INFO_TYPE_CLIENTID);
		values.put(ApkUtil.KEY_EXTRA, "stored-client-id");
		// A userinfo row with the client-ID type overrides the MAC set above, and its extra comes
		// back unhashed.
		launcher.insert(ApkUtil.USER_INFO_URI, values);

		assertEquals("stored-client-id", ApkUtil.getClientID(context));
	}

	@Test
	public void passportCipherRoundTripsWithItsKeyOnly() {
		// hashmac with a null first argument is the encrypt side of passport_decrypt; a wrong key
		// returns some other text, not an exception.
		String secret = ApkUtil.hashmac(null, "channel=ch01&client=42", "key-1");
		assertEquals("channel=ch01&client=42", ApkUtil.passport_decrypt(secret, "key-1"));
		assertNotEquals("channel=ch01&client=42", ApkUtil.passport_decrypt(secret, "key-2"));
	}

	@Test
	public void md5AndHmacMd5GiveThePublishedVectors() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", ApkUtil.encryptByMD5(""));
		// The standard vectors pin lowercase hex output and the argument order of hmacMd5: message
		// first, key second.
		assertEquals("750c783e6ab0b503eaa86e310a5db738", ApkUtil.hmacMd5("what do ya want for nothing?", "Jefe"));
	}

	@Test
	public void gotoRalvotoCommunityOpensTheCommunityPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApkUtil.gotoRalvotoCommunity(activity, "com.example.app");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://m.portal.example/zhcn/sns/app-community?pack_name=com.example.app", started.getDataString());
	}

	@Test
	public void queryExistAppFindsKnownActivitiesOnly() {
		// Only this exact component counts; another class in the same package or an empty class
		// name gives false.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.app", "com.example.app.Main"));
		assertTrue(ApkUtil.queryExistApp(context, "com.example.app", "com.example.app.Main"));
		assertFalse(ApkUtil.queryExistApp(context, "com.example.app", "com.example.app.Other"));
		assertFalse(ApkUtil.queryExistApp(context, "com.example.app", ""));
	}

	@Test
	public void searchDefaultHomeApplicationNeedsHomeAndDefault() {
		IntentFilter launcherOnly = new IntentFilter(Intent.ACTION_MAIN);
		launcherOnly.addCategory(Intent.CATEGORY_HOME);
		// A preferred home filter without CATEGORY_DEFAULT is ignored, so the result is the empty
		// string; adding DEFAULT makes that filter's package the answer.
		context.getPackageManager().addPreferredActivity(launcherOnly, 0, null, new ComponentName("com.example.other", "Home"));
		assertEquals("", ApkUtil.searchDefaultHomeApplication(context));

		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		context.getPackageManager().addPreferredActivity(home, 0, null, new ComponentName("com.example.home", "Home"));
		assertEquals("com.example.home", ApkUtil.searchDefaultHomeApplication(context));
	}

	@Test
	public void versionsComeFromTheManifestAndCompareAsNumbers() {
		// The name and code come from the test build's manifest, and a package that isn't
		// installed gives an empty name.
		assertEquals("1.0.0", ApkUtil.getVersionName(context));
		assertEquals(1, ApkUtil.getVersionCode(context));
		assertEquals("", ApkUtil.getAppVersionName(context, "com.example.missing"));
		assertTrue(ApkUtil.calculationVersion("1.2.0") > ApkUtil.calculationVersion("1.1.9"));
		// Parts compare as numbers: 10 beats 9 here, while a plain string comparison would put
		// 1.10.0 first.
		assertTrue(ApkUtil.calculationVersion("1.10.0") > ApkUtil.calculationVersion("1.9.0"));
	}

	@Test
	public void killProcessReachesTheActivityManager() {
		ApkUtil.killProcess(context, "com.example.app");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow records the package last passed to killBackgroundProcesses.
		assertEquals("com.example.app", shadowOf(am).getBackgroundPackage());
	}

	/** m.portal.example (stubs/hosts) answers once with the given reply */
	private static void answerOnce(ServerSocket server, String reply) {
		// Serving on its own thread leaves the test thread free to send the request while accept
		// blocks; each call takes one connection, so the two calls below serve two requests in
		// order.
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Request lines are read and dropped up to the blank line that ends the headers,
				// so the reply goes out only after the whole request has arrived; the socket
				// closes when the try block ends.
				while (!request.readLine().isEmpty()) {
				}
				socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Test
	public void portalChecksFailSoftWithoutAServerOrOnABrokenReply() throws IOException {
		// Nothing listens yet, so the update check falls back to flag 3 and notifications to an
		// empty list.
		Map<String, String> info = ApkUtil.checkVersionUpdate(context, "ch01");
		assertEquals("3", info.get("isUpdateFlag"));
		assertTrue(ApkUtil.getNotificationFromServer(context, "0").isEmpty());

		// Backlog 1 is enough because each answerOnce accepts a single connection.
		try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			// A complete 200 reply whose body is HTML rather than the expected data still gives
			// flag 3.
			answerOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 24\r\n\r\n<html>Bad Gateway</html>");
			assertEquals("3", ApkUtil.checkVersionUpdate(context, "ch01").get("isUpdateFlag"));
			// the connection drops before the announced body is all there
			answerOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\":\"ok\"");
			assertTrue(ApkUtil.getNotificationFromServer(context, "0").isEmpty());
		}
	}

	@Test
	public void eregiReplaceIgnoresCase() {
		// Arguments are pattern, replacement, subject: \r\n goes as one match and the trailing \n
		// as another, leaving ab; case is ignored, so abc also matches ABC.
		assertEquals("ab", ApkUtil.eregi_replace("(\r\n|\r|\n|\n\r)", "", "a\r\nb\n"));
		assertEquals("x-x", ApkUtil.eregi_replace("abc", "x", "ABC-abc"));
	}
}
