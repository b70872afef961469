package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
	public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String NAME_DEBUG_DIRECTORY = "debug";

	public static String getCurrentTime(String pattern, Locale locale, Boolean isGMT) {
		return convertTime(System.currentTimeMillis(), pattern, locale, isGMT);
	}

	public static String convertTime(Long milliSec, String pattern, Locale locale, Boolean isGMT) {
		Date date = new Date(milliSec);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);

		if (isGMT) {
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return simpleDateFormat.format(date);
	}

	public static File getFileWithName(Context context, String name) {
		return context.getFileStreamPath(name);
	}

	private static String getDebugFilePath(Context context) {
		File debugDirectory = context.getExternalFilesDir(NAME_DEBUG_DIRECTORY);
		return debugDirectory.getPath();
	}

	public static void showSplitLog(String value, int splitCount) {
		if (value.length() > splitCount) {
			int start, end;
			start = 0;
			end = splitCount;

			do {
				DLog.d(value.substring(start, end));
				start = start + splitCount;
				end = end + splitCount;

				if (end >= value.length()) {
					end = value.length();
				}
			}
			while (start < value.length());
		}
		else {
			DLog.d(value);
		}
	}

	public static String getRandomUUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	}

	public static String getAndroidId(Context context) {
		String deviceId = null;
		try {
			deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (deviceId == null) {
			deviceId = "";
		}

		return deviceId;
	}

	public static String getAppVersion(Context context) {
		String appVersion = null;
		try {
			Context ctx = context.getApplicationContext();
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appVersion == null) {
			appVersion = "";
		}

		return appVersion;
	}

	public static void getAdvertisingId(final Context context, final AdvertisingIdListener listener) {
		final String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

		if (containsClass(className)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean shouldEmpty = true;

					try {
						String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
						if (!(adId == null || adId.isEmpty())) {
							listener.onCompleted(adId);
							shouldEmpty = false;
						}
					}
					catch (Exception e) {
						String message = e.getMessage();
						if (message == null) {
							message = "";
						}
						DLog.d("Exception occurred while getting AD_ID : " + message);
					}

					if (shouldEmpty) {
						listener.onCompleted("");
					}
				}
			}).start();
		}
		else {
			DLog.d("Class for getting AD_ID is NOT found : " + className);
			listener.onCompleted("");
		}
	}

	public static String getApplicationLabel(Context context) {
		context = context.getApplicationContext();

		CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return appLabel.toString();
	}

	private static boolean containsClass(String className) {
		boolean containsClass = false;

		try {
			Class.forName(className);
			containsClass = true;
		}
		catch (Exception e) {
		}

		return containsClass;
	}

	public static String getTimeZoneStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        String rawOffset = sdf.format(Calendar.getInstance().getTime());

        return rawOffset.substring(0, 3) + ":" + rawOffset.substring(3);
    }

    public static String optString(String org) {
        if( org == null )
            return "";
        return org;
    }

    public static String optString(String org, String strDefault) {
        if( org == null )
            return strDefault;
        return org;
    }

    public interface AdvertisingIdListener {
		void onCompleted(String adId);
	}
}
