package com.valmerel.phonegap.taokewang;

import android.app.DownloadManager;
import android.database.Cursor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's DownloadManager, keeping each cursor that it answers so that a test can see it closed. */
@Implements(DownloadManager.class)
public class DownloadCursors extends ShadowDownloadManager {

	static final List<Cursor> queried = new CopyOnWriteArrayList<Cursor>();

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		Cursor cursor = super.query(query);
		queried.add(cursor);
		return cursor;
	}
}
