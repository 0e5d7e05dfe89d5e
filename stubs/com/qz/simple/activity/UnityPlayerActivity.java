package com.qz.simple.activity;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the engine is not rebuilt here): an Activity and nothing
 * more.
 */
public class UnityPlayerActivity extends Activity {
}
