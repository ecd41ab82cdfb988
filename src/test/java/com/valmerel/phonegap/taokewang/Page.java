package com.valmerel.phonegap.taokewang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;

import site.Site;

/** The app as Android starts it, reached the way its page reaches it. */
class Page {

	static final File SITE_STORE = new File("target/site-store");

	final taokewang activity = Robolectric.buildActivity(taokewang.class).setup().get();

	final CordovaWebView webView;

	Page() throws Exception {
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		webView = (CordovaWebView) appView.get(activity);
	}

	/** A call of the page's taokewangApp object. */
	Object call(String name, Object... args) throws Exception {
		Object app = shadowOf(webView).getJavascriptInterface("taokewangApp");
		for (Method method : app.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(app, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A cordova.exec call of the page; answers what reaches the page's callbacks at once, or null. */
	String exec(String service, String action, String args) throws Exception {
		Field bridge = CordovaWebView.class.getDeclaredField("bridge");
		bridge.setAccessible(true);
		NativeToJsMessageQueue messages = ((CordovaBridge) bridge.get(webView)).getMessageQueue();
		messages.setBridgeMode(0); // cordova.js picks one on a loaded page; polling sends nothing by itself
		webView.pluginManager.exec(service, action, "callback", args);
		return messages.popAndEncode(false);
	}

	String lastLoadedUrl() {
		idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
			Thread.sleep(20);
		}
	}

	/** Runs what the main thread has been handed, such as broadcasts and posted loads. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void startSite() throws Exception {
		try {
			Site.start(80, SITE_STORE);
		} catch (BindException alreadyServing) {
		}
	}
}
