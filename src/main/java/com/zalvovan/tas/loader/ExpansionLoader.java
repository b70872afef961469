package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExpansionLoader {
	
	private AtomicBoolean isInitialized = new AtomicBoolean(false);
	private DexClassLoader classLoader = null;
	private Method sendMessageMethod = null;
	private Method sendAsyncMessageMethod = null;
	private ResultHandler handler;
	private BroadcastReceiver receiver = new BroadcastReceiver(){ public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.i("TAS-SDK", "Received - action= " + action);

		if( action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT") ) {
			byte[] content = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
			// unregisterReceiver may clear the handler on another thread after a timeout
			ResultHandler resultHandler = handler;
			if( resultHandler != null ) {
				Message msg = resultHandler.obtainMessage(0, content);
				resultHandler.sendMessage(msg);
			}
		}
	}}; 
	    
	/**
	 * 
	 * @return	class instane
	 */
	public static ExpansionLoader getInstance() {
		return Singleton.sINSTANCE;
	}

	private ExpansionLoader() {
	}
	
	private boolean isTasManagerInstalled(Context context) {
		if( context == null )
			return false;
		
		PackageManager pm = context.getPackageManager();
		if( pm != null ) {
			List<InstrumentationInfo> targets = pm.queryInstrumentation(null, 0);
			for(InstrumentationInfo inst : targets) {
				if( inst.targetPackage.equals("com.zalvovan.tasmanager") ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
     * Initialization of the TAS SDK.
     * @param context is Activity or Application
     * @param listener		OnMessageListener
     * @return	result
     */
	public boolean initialize(Context context, OnMessageListener listener) {
		if( !isInitialized.compareAndSet(false, true) ) {
			Log.i("TAS-SDK", "SDK has already proceed init process");
			return false;
		}

		if( (context == null) || (!(context instanceof Activity || context instanceof Application)) ) {
			Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
			isInitialized.set(false);
			return false;
		}

		if( listener == null ) {
			Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
			isInitialized.set(false);
			return false;
		}

		if( !isTasManagerInstalled(context) ) {
			Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
			isInitialized.set(false);
			return false;
		}

		File dir = new File(context.getFilesDir(),  "tas");
		if( !dir.exists() ) {
			if( !dir.mkdir() ) {
				Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
				isInitialized.set(false);
				return false;
			}
		}

		File expansionFile = new File(dir, "expansion.jar");
		if( expansionFile.exists() ) {
			expansionFile.delete();
		}

		CountDownLatch latch = new CountDownLatch(1);
		registerResultReceiver(context, latch, expansionFile);
		
		requestContent(context);
		
		try {
			// Wait up to 0.5 second for the response
			if( !latch.await(500, TimeUnit.MILLISECONDS) ) {
				unregisterReceiver(context);
				Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
				isInitialized.set(false);
				return false;
			}
			
			unregisterReceiver(context);
			
		} catch( InterruptedException e ) {
			unregisterReceiver(context);
			Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
			isInitialized.set(false);
			return false;
		}

		boolean isSuccess = false;
		try {
			String optimizedDexOutputPath = expansionFile.getAbsolutePath();
			if( !TextUtils.isEmpty(optimizedDexOutputPath) && (expansionFile.exists() && expansionFile.canRead()) ) {
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					classLoader = new DexClassLoader(optimizedDexOutputPath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());						
				} else {
					classLoader = new DexClassLoader(optimizedDexOutputPath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
				}

				Class<?> loadClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

				Method setSdkVersionMethod = null;
				try {
					setSdkVersionMethod = loadClass.getDeclaredMethod("setSdkVersion", String.class);
					setSdkVersionMethod.invoke(null, "v1.3.8");
				} catch (NoSuchMethodException e) {
					// ignore
				}
				
				sendMessageMethod = loadClass.getDeclaredMethod("sendMessage", int.class, String.class);
				sendAsyncMessageMethod = loadClass.getDeclaredMethod("sendAsyncMessage", String.class);
				
				Method initMethod = loadClass.getDeclaredMethod("initialize", Context.class, Object.class);
				isSuccess = (Boolean) initMethod.invoke(null, context, listener);
			}
		} catch (Exception e) {
			Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
		}
		
		if( isSuccess ) {
			Log.i("TAS-SDK", "SDK initialized success");
		} else {
			Log.i("TAS-SDK", "SDK initialized fail");
			isInitialized.set(false);
		}
		
		return isSuccess;
	}
	
	/**
	 * 
	 * @param message	message
	 */
	public void sendMessage(int type, String message) {
		try {
			sendMessageMethod.invoke(null, type, message);
		} catch (Exception e) {
			Log.i("TAS-SDK", "sendMessage exception");
		}
	}

	/**
	 * 
	 * @param command	command
	 */
	public void sendAsyncMessage(String command) {
		try {
			sendAsyncMessageMethod.invoke(null, command);
		} catch (Exception e) {
			Log.i("TAS-SDK", "sendAsyncMessage exception");
		}
	}

	/**
	 * 
	 * @param context	context
     * @return	Point
	 */
	public Point getPhysicalScreenSize(Context context) {
		if (classLoader != null) {
			try {
				Class<?> loadClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");

				Method getPhyMethod = loadClass.getDeclaredMethod("getPhysicalScreenSize", Context.class);

				Point result =(Point) getPhyMethod.invoke(null, context);

				return result;
			} catch (Exception e) {
				Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
			}
		} else {
			Log.d("TAS-SDK", "The dexClassLoader is not available.");
		}

		return null;
	}
	
	/**
	 * get version of tas-sdk
	 * 
	 * @return		version
	 */
	public String getVersion() {
		return "v1.3.8";
	}

	private void requestContent(Context context) {
		if( context == null ) {
			return;
		}

		Intent request = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");

		request.setPackage("com.zalvovan.tasmanager");
		request.setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));

		Log.d("TAS-SDK", "send request for content");
		context.sendBroadcast(request);
	}

	private void unregisterReceiver(Context context) {
		if( context == null ) {
			return;
		}
		
		if(handler != null) {
			handler.getLooper().quitSafely();
			handler = null;
		}
		
		try {
			context.unregisterReceiver(receiver);
		} catch(IllegalArgumentException e) {
			// ignore
		}
	}

	private void registerResultReceiver(Context context, CountDownLatch latch, File expansionFile) {
		if( (context == null) || (latch == null) || (expansionFile == null) ) {
			return;
		}

		IntentFilter intentFilter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
		intentFilter.addDataScheme("tascontent");

		HandlerThread handlerThread = new HandlerThread(context.getPackageName() + "_" + ResultHandler.class.getSimpleName() + "Thread");
		handlerThread.start();

		handler = new ResultHandler(handlerThread.getLooper(), latch, expansionFile);
		// Only a sender holding this signature permission, the TAS manager, may send the content
		context.registerReceiver(receiver, intentFilter, "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT", handler);
	}

	class ResultHandler extends Handler {
		private CountDownLatch latch;
		private File file;

		public ResultHandler(Looper looper, CountDownLatch latch, File expansionFile) {
			super(looper);
			this.latch = latch;
			file = expansionFile;
		}

		@Override
		public void handleMessage(Message msg) {
			if( msg.what == 0 ) {
				byte[] jarContent;
				
				if( (jarContent = (byte[]) msg.obj) == null || jarContent.length <= 0 ) {
					file = null;
				} else {
					try (FileOutputStream outputStream = new FileOutputStream(file)) {
						outputStream.write(jarContent);
					} catch(IOException | NullPointerException e) {
						file = null;
					}
				}
				
				latch.countDown();
			}
		}
	}

	private static class Singleton {
		static ExpansionLoader sINSTANCE = new ExpansionLoader();
	}
}
