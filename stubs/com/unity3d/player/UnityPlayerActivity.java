// Plain stand-in for the Unity engine's UnityPlayerActivity: a plain Activity that makes itself
// UnityPlayer.currentActivity when it is created, as the engine's does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Creates no player view, unlike Unity's activity.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
