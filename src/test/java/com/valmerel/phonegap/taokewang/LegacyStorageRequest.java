package com.valmerel.phonegap.taokewang;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/**
 * setDestinationInExternalPublicDir as Android does it for an app with legacy external storage (targetSdk
 * below 29): any folder under external storage, made when missing. Robolectric's own takes standard folders only,
 * and its Environment.getExternalStoragePublicDirectory resolves a folder that starts with / from the root.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowRequest {

	@RealObject
	private DownloadManager.Request request;

	@Implementation
	@Override
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File base = new File(Environment.getExternalStorageDirectory(), dirType);
		base.mkdirs();
		setDestinationFromBase(base, subPath);
		return request;
	}
}
