// Stand-in for the Unity engine's UnityPlayerActivity (not served): the Activity that the app extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
