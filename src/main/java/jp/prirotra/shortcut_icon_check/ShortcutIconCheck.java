/*
 * Decides whether to install a home-screen shortcut to a web URL and, when asked, installs it. The
 * constructor allows it only when the default locale equals Locale.JAPAN and the marker file
 * SAVE_FILE_NAME cannot be opened from the app's private files. The createShortcut overloads set
 * the name and URL, then createShortcutMain broadcasts the launcher install action and calls
 * saveCreateShortcutFlag. That method loads a tracking URL in a WebView and writes the marker
 * file, so instances built later report false from isCreateShortcut.
 */
package jp.prirotra.shortcut_icon_check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

/**
 * ホーム画面にスマート検索へのショートカットを作成するためのクラス
 */
public class ShortcutIconCheck {
	private boolean m_isCreateShortcut;
	private Activity m_activity;
	private Intent.ShortcutIconResource m_iconObj;
	private int m_webview_id;
	private boolean m_isButtonClick;
	private List<ApplicationInfo> m_appList;
	private String m_fr_name;
	private boolean m_isChoiceShortcut;
	private boolean m_isAnotherAppIcon;
	private String m_savePackageName;
	private String m_shortcut_name;
	private String m_shortcut_url;
	private static final int FILE_MODE = Context.MODE_PRIVATE;
	public static final String DEFAULT_URL = "http://smart-search.jp/?fr=";
	public static final String SHORTCUT_NAME = "ｽﾏｰﾄ検索";
	public static final String SAVE_FILE_NAME = "ip.prirotra.shortcut_icon_check.iconcheck.txt";
	public static final String ANALYTICS_URL = "http://smart-search.jp/app_analytics/shortcut_count.php";

	public ShortcutIconCheck(Activity activity, Intent.ShortcutIconResource iconObj) {
		m_isButtonClick = false;
		m_activity = activity;
		m_iconObj = iconObj;
		m_appList = m_activity.getPackageManager().getInstalledApplications(0);
		m_isCreateShortcut = true;
		m_isChoiceShortcut = false;
		// Locale.equals also compares the country, so a locale of plain Japanese without the
		// country does not match.
		if (Locale.JAPAN.equals(Locale.getDefault())){//言語が日本語の場合
			FileInputStream input = null;
			try {
				// Any failure here, including a missing file, leaves input null and the flag true.
				Context context = m_activity.createPackageContext(m_activity.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
				input = context.openFileInput(SAVE_FILE_NAME);
			} catch (Exception e1) {
			}
			// Only whether the file exists matters; its contents are never read.
			if (input != null) {//リソースファイルがある場合
				m_isCreateShortcut = false;
				try {
					input.close();
				} catch (Exception e1) {
				}
			}
		} else {//言語が日本語以外の場合
			m_isCreateShortcut = false;
		}
	}

	private boolean createShortcutMain() {
		boolean retFlag = false;
		// The locale is checked again at call time, so a locale change after construction blocks
		// the install.
		if (m_isCreateShortcut && Locale.JAPAN.equals(Locale.getDefault())) {
			Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
			shortcutIntent.setData(Uri.parse(m_shortcut_url));
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, m_shortcut_name);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, m_iconObj);
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// Asks the launcher not to add the shortcut again if one with the same name and target
			// already exists.
			intent.putExtra("duplicate", false);
			m_activity.sendBroadcast(intent);
			m_isChoiceShortcut = true;//アイコンを置く場合をトラッキングコード送信
			saveCreateShortcutFlag();
			retFlag = true;
		}
		return retFlag;
	}

	public boolean createShortcut(String fr_name) {
		m_fr_name = fr_name;
		m_shortcut_name = SHORTCUT_NAME;
		// For createShortcut("abc") the URL becomes DEFAULT_URL followed by abc, ending in
		// "fr=abc".
		m_shortcut_url = DEFAULT_URL+m_fr_name;
		return createShortcutMain();
	}

	public boolean createShortcut(String fr_name, String shortcut_name) {
		m_fr_name = fr_name;
		m_shortcut_name = shortcut_name;
		m_shortcut_url = DEFAULT_URL+m_fr_name;
		return createShortcutMain();
	}

	public boolean createShortcut(String fr_name, String shortcut_name, String shortcut_url) {
		m_fr_name = fr_name;
		m_shortcut_name = shortcut_name;
		// This overload uses the given URL whole; fr_name is only stored.
		m_shortcut_url = shortcut_url;
		return createShortcutMain();
	}

	public void saveCreateShortcutFlag() {
		WebView webView = new WebView(m_activity);
		webView.getSettings().setJavaScriptEnabled(true);
		if(m_isChoiceShortcut){
			// Dots in the package name become underscores, so com.torteno.whispervoice5 is sent as
			// com_torteno_whispervoice5.
			webView.loadUrl(ANALYTICS_URL+"?choice=true&pack="+m_activity.getPackageName().replace(".", "_"));
		}else{
			webView.loadUrl(ANALYTICS_URL+"?choice=false&pack="+m_activity.getPackageName().replace(".", "_"));
		}
		try {
			Context context = m_activity.createPackageContext(m_activity.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);//自分の権限でファイルを生成
			FileOutputStream output = context.openFileOutput(SAVE_FILE_NAME, FILE_MODE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
			// The text written is never read back. If writing fails, the file is missing and later
			// constructors allow the shortcut again.
			bw.write("true");
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set only in the constructor and never reset by createShortcutMain, so an instance that has
	 * just installed a shortcut still returns true.
	 */
	public boolean isCreateShortcut() {
		return m_isCreateShortcut;
	}
}
