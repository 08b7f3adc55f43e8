// Plain stand-in for the Unity engine's UnityPlayer: it holds the current activity and prints each
// message that the Java side sends to a Unity game object, in place of delivering it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
