/*
 * Unity host activity that passes its Android lifecycle to the SDK singletons. onCreate loads
 * asset properties, then sets up payments, sign-in and attribution, and only then tells the game
 * the activity exists. Activity results go first to SdkSupport, which also consults
 * GooglePaySupport. The superclass handler runs only when that chain returns true. The remaining
 * lifecycle calls are forwarded to SdkSupport. The class also offers a reusable loading dialog and
 * a keyboard-hiding helper for the screens it hosts.
 */
package com.qz.simple.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.VisibleForTesting;

import com.galvidex.sdk.util.AssetTxtLoader;
import com.galvidex.sdk.util.UnityCallback;
import com.qz.google.pay.GooglePaySupport;
import com.qz.sdk.log.GameLog;

public class SimpleActivity extends UnityPlayerActivity {

    @VisibleForTesting
    public ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(GameLog.Log_TAG, "SimpleActivity onCreate");
        AssetTxtLoader.loadProperties(getApplicationContext());
        GooglePaySupport.getInstance().onInit(this);

		// Firebase is initialised and any saved user restored before the game receives
		// onActivityCreate below.
		SdkSupport.getInstance().onCreate(this);
        // AppsFlyer reads its dev key at this point, so any SetAfDevKey call has to come earlier.
        AppsFlyerSupport.getInstance().onCreate(this);
        UnityCallback.onActivityCreate("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkSupport.getInstance().onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SdkSupport.getInstance().onRestart(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SdkSupport.getInstance().onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkSupport.getInstance().onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkSupport.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the loading dialog when the activity stops, so it does not stay attached to a
		// hidden window.
		hideProgressDialog();
		SdkSupport.getInstance().onStop(this);
	}

	@Override
	protected void onDestroy() {
        GameLog.d("Sdk Destroy.");
	    super.onDestroy();
		// SdkSupport.onDestroy and AppsFlyerSupport.onDestroy each call
		// GooglePaySupport.onDestroy, so that call runs twice during one destroy.
		SdkSupport.getInstance().onDestroy(this);
		UnityCallback.onExit("");
        AppsFlyerSupport.getInstance().onDestroy(this);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SdkSupport handles sign-in results and forwards every code to GooglePaySupport. Its
        // boolean decides whether the Unity superclass also sees the result.
        boolean result = SdkSupport.getInstance().onActivityResult(this, requestCode, resultCode, data);
        if(result) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            GameLog.w("onActivityResult requestCode:" + requestCode + "  resultCode:" + resultCode);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SdkSupport.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SdkSupport.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    public void showProgressDialog() {
        // The dialog is created on first use and reused after that, so the message and
        // indeterminate style are set only once.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The service lookup is null-checked before the soft keyboard for the given view's window
        // is hidden.
        if (inputMethodManager != null ) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
