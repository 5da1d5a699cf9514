/*
 * Static helpers for an Android launcher-related app that place home-screen shortcuts, derive a
 * per-device client id, query installed and home apps, check for updates and pull notifications
 * over HTTP. The client id from getClientID flows into the shortcut URL and the notification
 * request, and it is cached in the content provider at USER_INFO_URI. Network methods build GET
 * URLs by plain string concatenation and turn every failure into an empty string, an "error"
 * status or an empty list rather than throwing. The class holds no mutable state; NA is the shared
 * marker for an unavailable id.
 */
package cn.belrotor.shortcutHelper.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mobi.ralvoto.launcher.theme.ios7.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUtil {
	/**
	 * Serves as both the content-provider authority and, in getClientID, the package name that
	 * alone may write the cached client id.
	 */
	public static final String AUTHORITIES = "mobi.ralvoto.launcher";
	/**
	 * Table holding typed key/value rows; getClientID selects the row whose KEY_TYPE column equals
	 * USER_INFO_TYPE_CLIENTID and reads its KEY_EXTRA column.
	 */
	public static final Uri USER_INFO_URI = Uri.parse("content://"+AUTHORITIES+"/userinfo");
	public static final String KEY_TYPE = "type";
	public static final String KEY_EXTRA = "extra";
	public static final String USER_INFO_TYPE_CLIENTID = "clientid";

	
	
	/**
	 * 添加指定的快捷方式到系统
	 * 
	 * @param context
	 */
	public static void createSystemShortCut(Context context, String channelid,String urlString) {
		// Sends the launcher's INSTALL_SHORTCUT broadcast for a shortcut whose target is a VIEW
		// intent on urlString, using the fixed name and icon resources.
		String appName = context.getResources().getString(R.string.ralvoto_home);
		Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		Parcelable icon = ShortcutIconResource.fromContext(context, R.drawable.espiermobi);
		// With duplicate set to false, a launcher that honours this extra does not add a second
		// shortcut with the same name.
		addIntent.putExtra("duplicate", false);

		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		// NEW_TASK is needed because the launcher starts this intent from outside any task of this
		// app.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 添加固定的Key值
		addIntent.putExtra("shortCutKey", "m.portal.example.zhcn");
		// 设置名称
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		// 设置Icon图标
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 设置Intent对象
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);

		context.sendBroadcast(addIntent);
	}
	/**
	 * 添加指定的快捷方式到系统
	 * 
	 * @param context
	 */
	public static void createSystemShortCut(Context context, String channelid) {
		// Uses the default name and icon resources, and so the URL built from the client id and
		// channelid.
		createSystemShortCut(context, channelid, R.string.ralvoto_home,R.drawable.espiermobi);
	}
	
	/**
	 * 添加指定的快捷方式到系统
	 * 
	 * @param context
	 * @param channelid
	 * @param shortcutNameId
	 * @param shortcutIconId
	 */
	public static void createSystemShortCut(Context context, String channelid,int shortcutNameId,int shortcutIconId) {
		// The shortcut name is the resolved string, so isShortcutInstalled must be given the same
		// shortcutNameId to find this shortcut later.
		String appName = context.getResources().getString(shortcutNameId);
		Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		Parcelable icon = ShortcutIconResource.fromContext(context, shortcutIconId);
		addIntent.putExtra("duplicate", false);

		// getClientID may query or insert into the content provider, so this runs provider I/O on
		// the calling thread.
		String clientid = getClientID(context);
		String url = getRalvotoHomeUrl(context, channelid, clientid);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 添加固定的Key值
		addIntent.putExtra("shortCutKey", "m.portal.example.zhcn");
		// 设置名称
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		// 设置Icon图标
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 设置Intent对象
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);

		context.sendBroadcast(addIntent);
	}
	/**
	 * 生成指定快捷方式的url
	 * 
	 * @param context
	 * @param channelid
	 * @param clientid
	 * @return
	 */
	public static String getRalvotoHomeUrl(Context context, String channelid,String clientid) {
		// Plain concatenation without URL encoding; a null clientid becomes the text "null".
		// Example: clientid "abc" and channelid "7" give "...zhcn?clientID=abc&channleID=7".
		String url = "http://m.portal.example/zhcn?clientID=" + clientid + "&channleID=" + channelid;
		return url;
	}
	
	public static String getRalvotoCommunityUrl(Context context, String pack_name) {
		// pack_name is appended unencoded, so characters such as '&' in it would split the query.
		String url = "http://m.portal.example/zhcn/sns/app-community?pack_name=" + pack_name;
		return url;
	}
	
	/**
	 * 判断是否存在对应的桌面快捷方式
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isShortcutInstalled(Context context) {
		// Looks for a shortcut titled with the default name resource.
		return isShortcutInstalled(context, R.string.ralvoto_home);
	}
	
	/**
	 * 判断是否存在对应的桌面快捷方式
	 * 
	 * @param context
	 * @param shortcutNameId
	 * @return
	 */
	public static boolean isShortcutInstalled(Context context,int shortcutNameId) {
		String strAppname = context.getResources().getString(shortcutNameId);
		boolean isInstallShortcut = false;
			ContentResolver cr = context.getContentResolver();
		// The launcher's favorites provider is found by permission rather than by a fixed
		// authority, so this works with whichever installed provider is guarded by READ_SETTINGS.
		String AUTHORITY = getAuthorityFromPermission(context,
				"com.android.launcher.permission.READ_SETTINGS");
		// No provider found means the shortcut cannot be detected, so the answer is false, not an
		// error.
		if (AUTHORITY == null || "".equals(AUTHORITY)) {
			return false;
		}
		Cursor c = null;
		try{
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		// Matches rows whose title equals the resolved name and whose itemType is "1"; any
		// exception from the query, such as a denied permission, yields false.
		c = cr.query(CONTENT_URI, new String[] { "title",
				"itemType" }, "title=?and  itemType=?", new String[] {
				strAppname, "1" }, null);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		if (c != null && c.getCount()>0) {
 
			// The loop re-checks itemType on each row, so the result is true as soon as one
			// matching row exists.
			while (c.moveToNext()) {
				String itemType = c.getString(c.getColumnIndex("itemType"));
				if("1".equals(itemType)){
				 isInstallShortcut =true;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		Log.v("isInstallShortcut ========>>>>>>>",isInstallShortcut+"");
		return isInstallShortcut;
	}

	/**
	 * 删除快捷方式From Home界面
	 * 
	 * @param context
	 */
	private static void delShortcut(Context context, String strAppname,String clientid, String channelid) {
		// Mirrors shortcut creation: the launcher matches the name and target intent given here
		// against its stored shortcuts.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strAppname);
		// Rebuilds the same query string that getRalvotoHomeUrl produces, so the target URI
		// matches for equal clientid and channelid.
		String url = clientid + "&" + "channleID=" + channelid;
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.portal.example/zhcn?clientID=" + url));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setAction replaces the ACTION_VIEW given to the constructor, so the broadcast intent
		// carries MAIN plus the LAUNCHER category with the URL as data.
		myIntent.setAction("android.intent.action.MAIN");
		myIntent.addCategory("android.intent.category.LAUNCHER");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
		context.sendBroadcast(shortcut);
	}
	/**
	 * @brief 获取用户唯一标识符
	 * 
	 * @brief 如果保存后台保存该用户标识则从后台读出并返回，如无则
	 * @brief 如果能够获得MAC地址则获取，如果不行则再获取手机IMEA，如果也不行则获取Android ID
	 * @brief 获取到后则采用MD5加密再返回
	 * @param context 程序上下文
	 * @return 生成的用户唯一标识
	 */
	public static String getClientID(Context context) {
		// Returns null only when context is null; otherwise a cached id, a fresh MD5 hex digest,
		// or NA when hashing fails.
		String ciphertext = null;
		String id = null;
		
		if (context != null) {
			// 读保存后台的id
			try {
			// Provider errors, such as the provider not being installed, are printed and treated
			// as "no cached id", which falls through to generating one.
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(USER_INFO_URI, null, KEY_TYPE + "='"
					+ USER_INFO_TYPE_CLIENTID + "'", null, null);
			if (cursor != null) {
				int col = cursor.getColumnIndex(KEY_EXTRA);
				if (cursor.moveToFirst()) {
					id = cursor.getString(col);
				}
				cursor.close();
			}
			} catch(Exception e) {
				e.printStackTrace();
			}

			// A cached value is returned as stored, without hashing again, since it was already
			// hashed when it was saved.
			if (id != null && !"".equals(id)) {
				// 如果后台已经保存了直接使用
				Log.d("yhy", "id exist " + id);
				ciphertext = id;
			} else {
				// 如果后台还没有保存则生成一个后保存到后台
				Log.d("yhy", "id not exist! " + id);
				// Fallback order is Wi-Fi MAC, then the TelephonyManager device id, then the
				// Android ID; each earlier source reports NA when unavailable.
				id = getMacAddress(context);
				if (id == null || NA.equals(id)) {
					id = getImsiID(context);
				}
				if (id == null || NA.equals(id)) {
					id = getAndroidID(context);
				}
				// Hashing makes the id a 32-character lowercase hex string whichever source it
				// came from.
				ciphertext = encryptByMD5(id);
				if (ciphertext == null) {
					ciphertext = NA;
				} else {
					Log.d("yhy", "new id gen! " + ciphertext);
					// Only the package named AUTHORITIES persists the new id; other callers
					// generate it again on every call.
					if(context.getPackageName().equals(AUTHORITIES)) {
						// 生成后并可以保存则保存
						try {
						ContentResolver cr = context.getContentResolver();
						ContentValues values = new ContentValues();
						values.put(KEY_TYPE, USER_INFO_TYPE_CLIENTID);
						values.put(KEY_EXTRA, ciphertext);
						cr.insert(USER_INFO_URI, values);
						Log.d("yhy", "id saved! " + ciphertext);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ciphertext;
	}

	/**
	 * @brief 获取用户唯一标识符2
	 * 
	 * @brief 如果能够获得MAC地址则获取，如果不行则再获取手机IMEA，如果也不行则获取Android ID
	 * @param context 程序上下文
	 * @return 生成的用户唯一标识
	 */
	public static String getClientID2(Context context) {
		// Same fallback chain as getClientID, but returns the raw id unhashed and never reads or
		// writes the provider.
		String id = null;
		if (context == null) {
			id = null;
		} else {
			id = getMacAddress(context);
			if (id == null || NA.equals(id)) {
				id = getImsiID(context);
			}
			if (id == null || NA.equals(id)) {
				id = getAndroidID(context);
			}
		}
		return id;
	}

	/**
	 * Hashed form of the MAC; NA when the MAC is null or the fixed placeholder value.
	 */
	public static String getMacID(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macId = wifi.getConnectionInfo().getMacAddress();
		String ciphertext = null;
		// The placeholder MAC is identical on every device, so it is treated as unavailable rather
		// than hashed into a shared id.
		if (macId == null || FIXED_MAC.equals(macId)) {
			ciphertext = NA;
		} else {
			ciphertext = ApkUtil.encryptByMD5(macId);
			if (ciphertext == null) {
				ciphertext = NA;
			}
		}
		return ciphertext;
	}

	/**
	 * Returns null only for a null context; otherwise the Android ID string from Settings.Secure.
	 */
	public static String getAndroidID(Context context) {
		String androidId = null;
		if (context == null) {
			androidId = null;
		} else {
			androidId = "" + Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); // 获取android ID
			if (androidId == null) {
				androidId = null;
			}
		}
		return androidId;
	}

	/**
	 * 当前手机的IMEI
	 * 
	 * @return
	 */
	public static String getImsiID(Context context) {
		// Despite the name, this reads TelephonyManager.getDeviceId(), not the subscriber id;
		// getMobileType reads that.
		String imei = null;
		if (context == null) {
			imei = null;
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// Without the phone-state permission this throws SecurityException, which is
				// caught so the result falls back to NA.
				imei = tm.getDeviceId(); // 取出设备ID
			} catch (SecurityException e) { // 新版系统不许普通应用读取
				e.printStackTrace();
			}
			if (imei == null) {
				imei = NA;
			}
		}
		return imei;
	}

	public static String getSysID(Context context) {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Raw MAC of the Wi-Fi connection info; NA when absent or equal to FIXED_MAC, null only for a
	 * null context.
	 */
	public static String getMacAddress(Context context) {
		String macAddr = null;
		if (context == null) {
			macAddr = null;
		} else {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); // 获取wifi服务
			WifiInfo info = wifi.getConnectionInfo(); // 返回一个wifiinfo对象
			macAddr = info.getMacAddress(); // 获取硬件设备id
			if (macAddr == null || FIXED_MAC.equals(macAddr)) {
				macAddr = NA;
			}
		}
		return macAddr;
	}

	/**
	 * md5加密
	 * 
	 * @param content
	 * @return
	 */
	public static String encryptByMD5(String content) {
		// Hashes the platform-default byte encoding of content; any exception leaves s null, which
		// callers map to NA.
		String s = null;
		if (content.length() >= 0) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// The 16-byte MD5 digest becomes 32 hex characters through byteToHex.
				s = byteToHex(md.digest(content.getBytes()));
			} catch (Exception ex) {
			}
		}
		return s;
	}

	/**
	 * Converts bytes to lowercase hex, two characters per byte.
	 */
	private static String byteToHex(byte[] b) {
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF reads the signed byte as 0 to 255: byte -1 gives "ff", while byte
			// 10 gives "a" and is padded to "0a".
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs;
	}

	/**
	 * 哈希方法生产加密code
	 * 
	 * @param data
	 * @param key
	 * @return
	 */
	public static String hmacMd5(String data, String key) {
		// Returns the HMAC-MD5 of data as 32 lowercase hex characters, or "" if the algorithm or
		// key is rejected.
		try {
			// Get an hmac_md5 key from the raw key bytes
			Mac mac = Mac.getInstance("HmacMD5");
			// Both key and data use the platform-default encoding, so the server must compute the
			// value over the same bytes.
			SecretKeySpec sk = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());			
			mac.init(sk);
			
			// Compute the hmac on input data bytes
			byte[] result = mac.doFinal(data.getBytes());
			
			StringBuilder sb = new StringBuilder();
			for(byte b: result){
				// %02x pads each byte to two hex digits, matching byteToHex's output format.
				sb.append(String.format("%02x", b));
			}
			return sb.toString(); 
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Reverses hashmac: decodes with the Base64 helper, removes the key layer with passport_key,
	 * then undoes the pairwise XOR.
	 */
	public static String passport_decrypt(String data,String key){
		 String tmp = "";
		 // passport_key is its own inverse for the same key, because XOR with the same character
		 // twice restores the original.
		 String txt = passport_key(new String(Base64.decode(data)),key);
		 
		 // The text is read as pairs (mask character, masked character); i is advanced a second
		 // time inside the body, so each iteration consumes one pair.
		 for(int i=0;i<txt.length();i++){
		  char keyChar = txt.charAt(i);
		  // A lone trailing character of odd-length text has no partner and is dropped.
		  if((i == txt.length() - 1)){
		   continue;
		  }
		  // Example: a pair ('a', 'a' ^ 'X') yields 'a' ^ 'a' ^ 'X' = 'X'.
		  tmp += (char)(keyChar ^ txt.charAt(++i));
		 }
		 
		 return tmp;
	}
	
	/**
	 * Masks data with a fresh random MD5 hex string, placing each mask character in front of its
	 * masked character, so the output text has twice as many characters as data.
	 */
	public static String hashmac(String md5,String data,String key){
		 // A new random value per call means equal inputs give different ciphertexts;
		 // passport_decrypt needs no extra state because the mask travels inside the text.
		 String encrypt_key = encryptByMD5(String.valueOf(new SecureRandom().nextLong()));
		 int ctr = 0;
		 String tem = "";
		 
		 for(int i=0;i<data.length();i++){
		  if(ctr == encrypt_key.length()){
		   ctr = 0;
		  }
		  // ctr cycles through the 32 mask characters, wrapping back to 0 after index 31.
		  tem += String.valueOf(encrypt_key.charAt(ctr)) + (char)(data.charAt(i) ^ encrypt_key.charAt(ctr++));
		  
		 }
		 
		 // The interleaved text is XORed again with the key-derived stream, then Base64-encoded
		 // through the helper.
		 return Base64.encode(passport_key(tem, key).getBytes());
	}
	
	/**
	 * XORs each character of txt with the MD5 hex of key, repeated cyclically; the result has the
	 * same length as txt.
	 */
	public static String passport_key(String txt,String key){
		 String encrypt_key = encryptByMD5(key);
		 int ctr = 0;
		 String tem = "";
		 for(int i = 0;i<txt.length();i++){
		  if(ctr== encrypt_key.length()){
		   ctr = 0;
		  }
		  // Example: with a 32-character stream, txt index 33 uses stream index 1, because ctr
		  // wrapped to 0 at index 32.
		  tem += (char)(txt.charAt(i) ^ encrypt_key.charAt(ctr++));
		 }
		 
		 return tem;
	}
	
	/**
	 * API level of the running system, as opposed to getSysID, which returns the release version
	 * string.
	 */
	public static int getSdkVersion(){
		return Build.VERSION.SDK_INT;  
	}
	
	/**
	 * 查询指定的应用是否存在
	 * 
	 * @param context
	 * @param packageName
	 * @param className
	 * @return
	 */
	public static boolean queryExistApp(Context context, String packageName, String className) {
		// Null or empty inputs return false without querying the PackageManager.
		boolean isExist = false;

		if (context == null) {
			return isExist;
		}

		if (packageName == null || packageName.equals("")) {
			return isExist;
		}

		if (className == null || className.equals("")) {
			return isExist;
		}

		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		ComponentName cn = new ComponentName(packageName, className);

		// An explicit component means the query can only return that one activity, so a non-empty
		// list shows it is installed and resolvable.
		intent.setComponent(cn);
		List<ResolveInfo> existApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (existApps != null && existApps.size() != 0) {
			isExist = true;
		}

		return isExist;
	}
	/**
	 * 查找手机的默认 HOME 应用
	 * @param currentContext
	 * @return
	 */
    public static String searchDefaultHomeApplication(Context currentContext) {

        // getPreferredActivities fills the two lists in parallel, so index i of intentList is the
        // filter for index i of prefActList.
        PackageManager packageManager   = currentContext.getPackageManager();
        List<ComponentName> prefActList = new ArrayList<ComponentName>();
        List<IntentFilter> intentList   = new ArrayList<IntentFilter>();

        // The final null means no package filter, so preferred activities of all packages are
        // returned.
        packageManager.getPreferredActivities(intentList, prefActList, null);
        
        for (int i = 0; i < prefActList.size(); i++)  {
            ComponentName cn1 = prefActList.get(i);
            IntentFilter ifl = intentList.get(i);
            
            for (int j = 0; j < ifl.countActions(); j++ ) {              
                if (ifl.getAction(j).equals(Intent.ACTION_MAIN)) {                    
                    Boolean isCategoryHome = false;
                    Boolean isCategoryDefault = false;
                    
                    for (int k = 0; k < ifl.countCategories(); k++) {
                        if (ifl.getCategory(k).equals(Intent.CATEGORY_HOME))
                            isCategoryHome = true;
                        if (ifl.getCategory(k).equals(Intent.CATEGORY_DEFAULT))
                            isCategoryDefault = true;
                    }
                    
                    // Only a preferred filter carrying MAIN with both HOME and DEFAULT counts as
                    // the chosen home app; the first match wins.
                    if (isCategoryHome && isCategoryDefault)
                        return cn1.getPackageName();
                }
            }
        }
        // "" means no default home has been chosen, for example while the system still shows the
        // chooser.
        return "";
    }
    
    
    /**
     * 查询所有主界面应用
     * @param context
     * @param sort
     * @return
     */
    public static List<ResolveInfo> searchHomeApps(Context context, boolean sort) {    	
    	// Lists every activity that can act as a home screen, optionally sorted by visible label.
    	PackageManager manager = context.getPackageManager();
        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        List<ResolveInfo> homeApps = manager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        
        if (sort) {
            // Sorting is in place on the returned list, using labels loaded from the
            // PackageManager.
            Collections.sort(homeApps, new ResolveInfo.DisplayNameComparator(manager));
        }
        
        return homeApps;
    }
    
    /**
     * 查询所有主界面应用, 默认排序
     * @param context
     * @return
     */
    public static List<ResolveInfo> searchHomeApps(Context context) {
        return searchHomeApps(context, true);
    }

    /**
     * 列举所有应用
     * 
     * @param context
     * @param sort
     * @return
     */
    public static List<ResolveInfo> enumAllApps(Context context, boolean sort) {    	
    	PackageManager manager = context.getPackageManager();        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // Flags 0 lists every launcher-visible activity, not only those that also declare
        // CATEGORY_DEFAULT.
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        
        if (sort) {
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
        }
        
        return apps;
    }
    /**
     * 获取系统安装的全部应用信息 
     * 
     * @param context
     * @return
     */
    public static List<ApplicationInfo> enumInstalledApps(Context context){
    	
    	PackageManager manager = context.getPackageManager();        
    	
    	// GET_UNINSTALLED_PACKAGES also includes packages removed but with their data kept; a null
    	// result becomes an empty list so callers can iterate.
    	List<ApplicationInfo> installedApplications = 
    			 manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		if(installedApplications==null){
			return new ArrayList<ApplicationInfo>();
		}
    	
    	return installedApplications;
    }
    
    /**
     * 列举所有应用, 默认排序
     * @param context
     * @return
     */
    public static List<ResolveInfo> enumAllApps(Context context) {
        return enumAllApps(context, true);
    }
    
    
    /**
     * Returns 0 when the package is not installed.
     */
    public static int getAppVersionCode(Context context, String pkgName){
    	PackageManager pm = context.getPackageManager();
    	PackageInfo info;
    	int versionCode = 0;
		try {
			info = pm.getPackageInfo(pkgName, 0);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			
			e.printStackTrace();
		}
		return versionCode;
    	
    }
    
    /**
     * Returns "" when the package is not installed, but may return null if the package declares no
     * versionName.
     */
    public static String getAppVersionName(Context context, String pkgName){
    	PackageManager pm = context.getPackageManager();
    	PackageInfo info;
    	String versionCode = "";
		try {
			info = pm.getPackageInfo(pkgName, 0);
			versionCode = info.versionName;
		} catch (NameNotFoundException e) {
			
			e.printStackTrace();
		}
		return versionCode;
    	
    }
    
    /**
     * Version values of the calling app itself.
     */
    public static int getVersionCode(Context context){
    	
    	return getAppVersionCode(context, context.getPackageName());
    }
    
    public static String getVersionName(Context context){
    	
    	return getAppVersionName(context, context.getPackageName());
    }
    
    public static void killProcess(Context context, String packageName){
    	
    	// Calls ActivityManager.restartPackage for the named package.
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	am.restartPackage(packageName);
    }
    
    /**
	 * 检查版本更新,返回更新信息
	 * @param mContext  上下文
	 * @param channelID     渠道id
	 * @return map      服务器返回的版本信息, 另含 isUpdateFlag：0 无更新，1 有更新，3 检测失败
	 * 
	 */
    public static Map<String, String> checkVersionUpdate(Context mContext, String channelID) {
    	//更新标志
    	Map<String, String> versionInfo = new HashMap<String, String>();
    	//本地版本
		int oldVersion = calculationVersion(String.valueOf(getVersionName(mContext)));
		//服务器版本信息
		versionInfo = getNewVersionFromService(mContext, channelID);
		// status is "ok" or "error" as set by getNewVersionFromService; the server's fields and
		// isUpdateFlag end up in the same map.
		String status = versionInfo.get("status");
		if ("ok".equals(status)) {
			int newVersion = calculationVersion(versionInfo.get("ver_name"));
			// Equal versions count as up to date, so the flag is "1" only when the server version
			// is strictly higher.
			if (oldVersion >= newVersion) {
				versionInfo.put("isUpdateFlag", "0");
			} else {
				versionInfo.put("isUpdateFlag", "1");
			}
		} else if ("error".equals(status)) {
			versionInfo.put("isUpdateFlag", "3");
		}
		return versionInfo;
    }
    
    /**
     * 把字符串的版本信息计算为数据
     * @param version
     * @return
     */
    public static int calculationVersion(String version) {
		// Needs at least three dot-separated integers; fewer throws ArrayIndexOutOfBoundsException
		// and a non-numeric part throws NumberFormatException, and parts after the third are
		// ignored. Example: "1.2.3" gives 65536 + 512 + 3 = 66051.
		String[] eachString = version.split("\\.");
		int versionNum = Integer.valueOf(eachString[0]) * 256 * 256;
		versionNum += Integer.valueOf(eachString[1]) * 256;
		versionNum += Integer.valueOf(eachString[2]);
		return versionNum;
	}
    
    /**
     * 从指定的服务器获取最新版本信息
     * @param mContext
     * @param channelID
     * @return
     */
    public static Map<String, String> getNewVersionFromService(Context mContext, String channelID) {
    	Map<String, String> params = new HashMap<String, String>();
		UDCollectorManager userDataManager = new UDCollectorManager();
		String url = "http://m.portal.example/index.php/tools/latest_version.php?";
		String pkg = mContext.getPackageName();
		// The request is signed by sending the HMAC-MD5 of channelID with this key as secretKey.
		String key = ApkUtil.hmacMd5(channelID, "YOUR_VERSION_SECRET_KEY");
		params.put("channelID", channelID);
		params.put("secretKey", key);
		params.put("packName", pkg);
		params.put("locale",  userDataManager.getLocaleInfoString());
		// "" stands for every failure: a non-200 status, a network error or an empty body.
		String req = doGetRequest(url, params);
		//返回数据解析
		Map<String, String> paraData = new HashMap<String, String>();
		if ("".equals(req)) {
			paraData.put("status", "error");
		} else {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(req);
			} catch (JSONException e1) {
				e1.printStackTrace();
				paraData.put("status", "error");
				return paraData;
			}
			try {
				//server端返回的状态
				String status = jsonObject.getString("status");
				if (status.equals("ok")) {
					paraData.put("status", status);
					String info = jsonObject.getString("latest_ver_info");
					// latest_ver_info is read as a string and parsed as a second JSON object.
					JSONObject jsonInfo = new JSONObject(info);
					paraData.put("release_date", jsonInfo.getString("release_date"));
					paraData.put("ver_name", jsonInfo.getString("ver_name"));
					paraData.put("ver_change", jsonInfo.getString("ver_change"));
					paraData.put("apk_url", jsonInfo.getString("apk_url"));
					paraData.put("pack_name", jsonInfo.getString("pack_name"));
					paraData.put("pack_size", jsonInfo.getString("pack_size"));
					paraData.put("locale", jsonInfo.getString("locale"));
				} else {
					paraData.put("status", "error");
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		return paraData;	
	}
    
    /**
     * Shared marker for an id that could not be read; the fallback chains compare against it to
     * try the next source.
     */
    static final String NA = "na";
    static final String FIXED_MAC = "02:00:00:00:00:00"; // 新版系统不给出MAC, 只给出这个固定值
    /**
     * 发送get请求
     * @param url
     * @param params
     * @return
     */
    private static String doGetRequest (String url, Map<String, String> params) {
    	// Turns params into key=value pairs joined by '&'; the order follows HashMap iteration and
    	// is not fixed, and values are not URL-encoded.
    	StringBuilder sb = new StringBuilder();
		if (params != null && !params.isEmpty()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append('=')
						.append(entry.getValue()).append('&');
			}
			// Drops the trailing '&'. Example: {a=1} becomes "a=1", appended directly after the
			// '?' that the URL already ends with.
			sb.deleteCharAt(sb.length() - 1);
		}
		HttpGet httpRequest = new HttpGet(url + sb);
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// Only a 200 response returns a body; other statuses fall through to "".
			if(httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
				return EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
    }
    
    /**
	 * 从服务器拉取交互信息
	 * @param mContext              上下文
	 * @param lastNotificationID    上次更新的notificationID
	 * @return dataLists            通知信息列表
	 */
    public static ArrayList<Map<String,String>> getNotificationFromServer(Context mContext, String lastNotificationID){
		// Returns an empty list on any network, read or parse failure, so callers cannot tell a
		// failure from having no notifications.
		ArrayList<Map<String,String>> dataLists = new ArrayList<Map<String, String>>();
		String pkg = "mobi.ralvoto.launcher";
		UDCollectorManager userDataManager = new UDCollectorManager();
		String clientID = getClientID(mContext);
		String local = userDataManager.getLocaleInfoString();
		// secretKey is the HMAC-MD5 of the fixed package name, not of the calling app's package.
		String key = ApkUtil.hmacMd5(pkg, "YOUR_NOTIFICATION_SECRET_KEY");
		
		// Parameters are concatenated unencoded; the server uses lastNotificationID to return only
		// newer entries.
		String url = "http://m.portal.example/index.php/tools/fetch_notifications.php?packName="+pkg+"&clientID="+clientID+"&locale="+local+"&secretKey="+key+"&lastNotificationID="+lastNotificationID;
		
		
		HttpGet httpRequest = new HttpGet(url);
		
		HttpResponse httpResponse;
		try {
			httpResponse = new DefaultHttpClient().execute(httpRequest);
		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
			return dataLists;
		} catch (IOException e2) {
			e2.printStackTrace();
			return dataLists;
		}
			
		if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			String strResult = null;
			try {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} catch (ParseException e1) {
				e1.printStackTrace();
				return dataLists;
			} catch (IOException e1) {
				e1.printStackTrace();
				return dataLists;
			}
		
			// 去掉返回内容中的换行符
			strResult = eregi_replace("(\r\n|\r|\n|\n\r)", "", strResult);
			
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(strResult);
				if(jsonObject == null)
					return dataLists;
				String status = jsonObject.getString("status");
				if("ok".equals(status)){
					JSONArray pushInfos = jsonObject.getJSONArray("latest_notification_info");
					// Each entry becomes a map with eight fixed keys; a missing key throws
					// JSONException, which ends the loop but keeps the entries already added.
					for(int i = 0; i< pushInfos.length(); i++){
						Map<String, String> map = new HashMap<String,String>();
						JSONObject pushInfo = pushInfos.getJSONObject(i);
						map.put("bID", pushInfo.getString("bID"));
						map.put("locale", pushInfo.getString("locale"));
						map.put("strAppPackName", pushInfo.getString("strAppPackName"));
						map.put("strTitle", pushInfo.getString("strTitle"));
						map.put("strDescription", pushInfo.getString("strDescription"));
						map.put("urlDetails", pushInfo.getString("urlDetails"));
						map.put("updateTime", pushInfo.getString("updateTime"));
						map.put("urlIcon", pushInfo.getString("urlIcon"));
						dataLists.add(map);
					}
				}
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataLists;
	}

    
    /**
     * 使用正则表达式来操作字符串
     * @param strFrom   正则表达式
     * @param strTo	               要替换成的字符串
     * @param strTarget             要替换的字符串
     * @return
     */
    public static String eregi_replace(String strFrom,String strTo,String strTarget){
    	// Prefixing (?i) makes the whole pattern case-insensitive.
    	String strPattern = "(?i)"+strFrom;
    	Pattern p = Pattern.compile(strPattern);
    	Matcher m = p.matcher(strTarget);
    	// find() only avoids the replaceAll when nothing matches; strTo is a replacement string,
    	// so '$' and '\' in it have special meaning.
    	if(m.find()){
    		return strTarget.replaceAll(strPattern,strTo);
    	}else{
    		return strTarget;
    	}
    }
    
/**
     * This can be optimized by cache
     *
     * @param context
     *            the context
     * @param permission
     *            the permission
     * @return String : the Authority
     */
    static String getAuthorityFromPermission(Context context, String permission) {
        // Scans every installed package's providers and returns the authority of the first one
        // whose read or write permission equals permission, or null if none does.
        if (permission == null) return null;
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs != null) {
            for (PackageInfo pack : packs) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        // The read permission is checked before the write permission for each
                        // provider.
                        if (permission.equals(provider.readPermission)) return provider.authority;
                        if (permission.equals(provider.writePermission)) return provider.authority;
                    }
                }
            }
        }
        return null;
    }
    
	/**
	 * 获取用户的IMSI
	 * @param context
	 * @return
	 */
	public static String getMobileType(Context context) { 
	
		// Reads the SIM subscriber id; empty or null becomes "na", the same text as NA.
		TelephonyManager telephonyManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String imsi = telephonyManager.getSubscriberId();
		if(imsi == null || "".equals(imsi)){
			imsi = "na";
		}
		return imsi; 
	} 
	
	/**
	 * 跳转espier社区页面
	 * @param mContext
	 * @param pack_name
	 */
	public static void gotoRalvotoCommunity(Context mContext, String pack_name){
		// Opens the community page for pack_name with whatever app handles VIEW on that URL.
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_VIEW);
		String urlString = getRalvotoCommunityUrl(mContext, pack_name);
		Uri content_url = Uri.parse(urlString);
		intent.setData(content_url);
		// Failures to start, such as no activity handling the URL, are printed and otherwise
		// ignored.
		try{
			mContext.startActivity(intent); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
