/*
 * Handles the play_video action by putting the whole argument array, as a string, into the
 * video_data extra and starting PlayVideoActivity, which parses it again. The callback is never
 * called, so the JavaScript side gets no result.
 */
package com.valmerel.phonegap.taokewang;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PlayVideoActivityPlugin extends CordovaPlugin {
	private static final String ACTION = "play_video";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if(ACTION.equals(action)){
			Intent intent = new Intent(this.cordova.getActivity(),PlayVideoActivity.class);
			intent.putExtra("video_data", args.toString());
			this.cordova.getActivity().startActivity(intent);
			return true;
		}
		return super.execute(action, args, callbackContext);
	}
}
