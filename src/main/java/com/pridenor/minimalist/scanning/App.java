/*
 * Application subclass that makes itself reachable through a static accessor and sets up HTTP, the
 * local database and analytics pre-initialisation at launch. It also puts text on the system
 * clipboard and builds a public music folder path named after the app.
 */
package com.pridenor.minimalist.scanning;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.pridenor.minimalist.scanning.base.BaseApplication;
import com.pridenor.minimalist.scanning.helper.FileUtils;
import com.pridenor.minimalist.scanning.helper.HttpInitializer;
import com.umeng.commonsdk.UMConfigure;

import org.litepal.LitePal;

@SuppressLint("SdCardPath")
public class App extends BaseApplication {
	private static final String TAG = App.class.getSimpleName();

	/**
	 * Holds the running instance. It is null until onCreate runs, so getContext returns null if
	 * called earlier.
	 */
	private static App context; //应用上下文

	/**
	 * This conveniently logs the arguments passed in at the d level.
	 * 单纯的打印
	 */
	private void logParts(String... logParts) {
		// Joins the parts with no separators, so a null or empty argument logs an empty message.
		StringBuilder logStringBuilder = new StringBuilder();
		if (logParts != null && logParts.length > 0) {
			for (String logPart : logParts) {
				logStringBuilder.append(logPart);
			}
		}
		Log.d(TAG, logStringBuilder.toString());
	}

	public static App getContext() {
		return context;
	}

	/**
	 * 复制内容到剪切板
	 */
	public void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * 获取音频文件的存储路径
	 */
	public String getAudioPath() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.getAbsolutePath() + "/" +
				getText(R.string.app_name);
		// FileUtils.createDir is called on each call, and its result is logged next to the path.
		logParts("getAudioPath(): ", path, FileUtils.createDir(path));
		return path;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the initialisers below, so getContext already returns this instance
		// while they run.
		context = this;
		//网络初始化
		HttpInitializer.init(this);
		//数据库初始化
		LitePal.initialize(this);
        m.a.a.a.k(this);
		UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel));//预初始化

	}

}
