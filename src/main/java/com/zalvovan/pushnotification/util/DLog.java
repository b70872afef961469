package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DLog {
	public static boolean useLog = false;
	private final static String TAG = "PushNotification";

	public static void i(String text) {
		i(text, null);
	}

	public static void i(String text, Context writeContext) {
		if (useLog) {
			text = getLogTextWithCaller(text);
			Log.i(TAG, text);
			if (writeContext != null) {
				writeLog(writeContext, text);
			}
		}
	}

	public static void d(String text) {
		d(text, null);
	}

	public static void d(String text, Context writeContext) {
		if (useLog) {
			text = getLogTextWithCaller(text);
			Log.d(TAG, text);
			if (writeContext != null) {
				writeLog(writeContext, text);
			}
		}
	}

	public static void e(String text) {
		e(text, null);
	}

	public static void e(String text, Context writeContext) {
		if (useLog) {
			text = getLogTextWithCaller(text);
			Log.e(TAG, text);
			if (writeContext != null) {
				writeLog(writeContext, text);
			}
		}
	}

	public static void v(String text) {
		v(text, null);
	}

	public static void v(String text, Context writeContext) {
		if (useLog) {
			text = getLogTextWithCaller(text);
			Log.v(TAG, text);
			if (writeContext != null) {
				writeLog(writeContext, text);
			}
		}
	}

	public static void w(String text) { w(text, null); }

	public static void w(String text, Context writeContext) {
		if (useLog) {
			text = getLogTextWithCaller(text);
			Log.w(TAG, text);
			if (writeContext != null) {
				writeLog(writeContext, text);
			}
		}
	}

	private static String getLogTextWithCaller(String text) {
		StackTraceElement[] traces= Thread.currentThread().getStackTrace();

		int selectTraceIndex = 0;
		for (int i = 0; i < traces.length; i++) {
			if (traces[i].getMethodName().equals("getLogTextWithCaller")) {
				selectTraceIndex = i + 2;
				// skip the overload that only forwards to the actual log method
				if (traces[i + 1].getMethodName().equals(traces[i + 2].getMethodName())) {
					selectTraceIndex = i + 3;
				}
				break;

			}
		}

		if (traces[selectTraceIndex].getMethodName().equals(traces[selectTraceIndex + 1].getMethodName())) {
			selectTraceIndex++;
		}

		String caller = "";
		if ( selectTraceIndex + 1< traces.length) {
			caller = "<-" + traces[selectTraceIndex + 1].getMethodName();
			if (caller.contains("$default") || caller.contains("access$")) {
				caller = "";
			}
			caller = traces[selectTraceIndex].getMethodName() + caller;
		}
		text = text + " || " + "[" + caller + "]";

		return text;
	}

	private synchronized static void writeLog(Context context, String writeText) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			File file = Utils.getFileWithName(context, "DebugLog.txt");
			byteArrayOutputStream = new ByteArrayOutputStream();

			String te = Utils.getCurrentTime(Utils.FORMAT_TIME_YYYY_MM_DD_HH_MM_SS, Locale.US, false);

			byteArrayOutputStream.write(te.getBytes());
			byteArrayOutputStream.write((" | " + writeText).getBytes());

			fileOutputStream = new FileOutputStream(file, true);
			if (file.length() > 0) {
				fileOutputStream.write("\n".getBytes());
			}
			fileOutputStream.write(byteArrayOutputStream.toByteArray());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}

				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
