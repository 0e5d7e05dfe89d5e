/*
 * Singleton that connects Firebase sign-in and Google Play purchases to the game side, and reports
 * each outcome through UnityCallback. onCreate initialises Firebase and restores any signed-in
 * user into m_loginData. login and bindlogin launch the FirebaseUI sign-in screen with RC_SIGN_IN.
 * The result comes back through SimpleActivity into onActivityResult, which uses mGoBind to choose
 * between the sign-in handler and the account-link handler. isLogin and isGuest read m_loginData,
 * and they decide whether binding and purchases may proceed. pay passes the order to
 * GooglePaySupport and reports the start and finish of each purchase to SdkProductData.
 */
package com.qz.simple.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.galvidex.sdk.util.SdkProductData;
import com.galvidex.sdk.util.UnityCallback;
import com.galvidex.sdk.util.action.IAction1;
import com.qz.google.pay.GooglePaySupport;
import com.qz.sdk.log.GameLog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkSupport{

	private static SdkSupport m_instance = null;
	
	/**
	 * Set by onCreate and cleared by onDestroy. Sign-in launch, rate-app and audio-focus calls
	 * dereference it, so they belong between those two calls.
	 */
	private SimpleActivity m_activity;

    private FirebaseAuth mAuth;
    /**
     * Snapshot built from the current FirebaseUser. null means "not logged in" for isLogin and
     * "not a guest" for isGuest.
     */
    private SdkLoginData m_loginData;

	private boolean m_inited = false;
	/**
	 * Set by login() when it runs before initialisation; onCreate resets it to false.
	 */
	private boolean m_waitForLogin = false;

    private final String TAG = GameLog.Log_TAG;

	private AuthCredential guestCredential = null;
	AuthCredential credential = null;
	/**
	 * Chosen by StartLogInActivity before the sign-in screen opens, and read when RC_SIGN_IN
	 * returns, to send the result to link handling instead of sign-in handling.
	 */
	private boolean mGoBind =false;
	private int mLoginWay = 0;

	
	public static SdkSupport getInstance() {
		if ( m_instance == null ) {
			m_instance = new SdkSupport();
		}
		return m_instance;
	}

	FirebaseUser user = null;
	/**
	 * createLoginData returns early on null, so setUser(null) leaves m_loginData as it was. That
	 * is why onCreate and logout clear m_loginData themselves.
	 */
	public void setUser(FirebaseUser u){
        user = u;
        createLoginData(user);
    }

	public FirebaseUser getUser() {
		return user;
	}

	public SimpleActivity getActivity() {
		return m_activity;
	} 

	public void setInited(boolean inited){
		m_inited = inited;
	}

	public boolean getInited(){
		return m_inited;
	}

	public void setWaitForLogin(boolean waitForLogin){
		m_waitForLogin = waitForLogin;
	}

	public boolean getWaitForLogin(){
		return m_waitForLogin;
	}


    public SdkLoginData createLoginData(FirebaseUser user) {
        if (user == null) {
            return null;
        }

        m_loginData = new SdkLoginData();
        m_loginData.isAnonymous = user.isAnonymous();
        m_loginData.userID = user.getUid();
        m_loginData.username = user.getDisplayName();

        return m_loginData;
    }


    public SdkLoginData getLoginData() {
        return m_loginData;
    }

    public void deleteLoginData(){
        m_loginData =null;
    }

	/**
	 * The steps run in order: clear the old state, initialise FirebaseApp, then get FirebaseAuth,
	 * which needs the app to be initialised.
	 */
	public void onCreate(SimpleActivity activity){
        GameLog.d( "SdkSupport_onCreate");
    	m_activity = activity;
        m_inited = true;
        m_waitForLogin = false;

		m_loginData = null;
		setUser(null);

        String key = getActivity().getResources().getString(R.string.facebook_application_id);
        GameLog.w( "FirebaseApp.initializeApp.  Facebook APP ID:" + key);

        FirebaseApp.initializeApp(activity);

        mAuth = FirebaseAuth.getInstance();
		// A session kept by Firebase from an earlier run is restored here, so isLogin can be true
		// before any login() call.
		FirebaseUser currentUser  = mAuth.getCurrentUser();
		setUser(currentUser);

        if (getUser()  == null) {
            Log.w(TAG,"user is null");
        }
        else{
            Log.w(TAG, "user is not null,uid:" + getUser().getUid());

        }
	}

	public void onDestroy(Activity activity){
	    
		m_activity = null;
        GooglePaySupport.getInstance().onDestroy();
	}


    private static final int RC_SIGN_IN = 9001;
    /**
     * The result from GooglePaySupport is returned for every request code, RC_SIGN_IN included.
     * SimpleActivity calls the superclass handler only when this is true.
     */
    public boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.e(TAG, "SdkSupport onActivityResult " + requestCode + " -> " + resultCode);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            FirebaseUiException exception = null ;

            if (resultCode == Activity.RESULT_OK) {
				if(mGoBind) {
					OnLinkResult(true,exception);
				}
				else {
					SignInSuccess();
				}
            }
            else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
                if (response!= null) {
                    exception=response.getError();
                }

                // Picks the text by case. No response gives " Null Response". A response without
                // an error gives "Null Exception". Otherwise the text is the error's message.
                String msg =  (response == null) ? " Null Response" : ((exception == null) ? "Null Exception" : exception.getMessage());
                if(mGoBind) {
                    OnLinkResult(false, exception);
                }
                else {
                    // A null response means the user left the sign-in screen, so this is reported
                    // as a cancel, not a failure.
                    if (response == null) {
                        Log.w(TAG, " User Cancel Login : " + msg);
                        UnityCallback.onLoginCancel(" User Cancel Login : " + msg);
                    }
                    else {
                        Log.w(TAG, "signIn:failure : " + msg);
                        SignInFail(msg);
                    }
                }
            }
        }
        return GooglePaySupport.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    private void SignInSuccess()
	{
        // setUser rebuilds m_loginData from the user now signed in, and the JSON below reads that
        // data.
        FirebaseUser user = mAuth.getCurrentUser();
		setUser(user);

		JSONObject json = new JSONObject();
		try {
			json.put("userID", m_loginData.userID);//String Value
			json.put("channel", "");//String Value
			json.put("token", "123456");
			json.put("userName", m_loginData.username);//String Value
			json.put("pt", "");//String Value
		} catch (Exception e) {
			e.printStackTrace();
		}

        UnityCallback.onLoginSuccess(json.toString());

        Log.w(TAG, "signIn:success. " + json.toString() + " -> LoginType ProviderId :" + user.getProviderId());
    }

    private void SignInFail(String msg)
	{
        UnityCallback.onLoginFailed(msg);
    }

    /**
     * Clearing m_loginData first makes isLogin false until a sign-in result arrives. If onCreate
     * has not run yet, only the wait flag is set and no screen opens.
     */
    public void login() {
        Log.w(TAG, "SdkSupport_login start.");
        m_loginData = null;

        boolean anonymous = true;
        if (m_inited) {
            boolean isLinked = false;
            // The provider list includes Anonymous, and the UI does not run in link mode.
            StartLogInActivity(anonymous,isLinked);
        } else {
            m_waitForLogin = true;
        }
    }


    /**
     * Binding needs a signed-in anonymous user. Otherwise onBindFail gets "1", the same code that
     * OnLinkResult uses for a credential that is already taken.
     */
    public void bindlogin() {

        boolean loginFlag = isLogin();
        boolean guestFlag = isGuest();

        if ( loginFlag && guestFlag) {
            boolean bindlogin = true;
            boolean anonymous = false;
            StartLogInActivity(anonymous,bindlogin);
        }
        else {

            Log.e(TAG, "Should Login with guest acount before bind Login -> loginFlag :" +loginFlag + " -> guestFlag "+guestFlag );
            UnityCallback.onBindFail("1");
        }
    }
    /**
     * The guest option and link mode are rejected together, because the guest provider has no
     * meaning when upgrading a guest. Any cached Facebook session is signed out before the screen
     * opens.
     */
    private void StartLogInActivity(Boolean anonymous,Boolean isLinked)
    {
        GameLog.d("StartLogInActivity : guestFlag : " + anonymous + " ->  bindFlag : " + isLinked );
        if(isLinked && anonymous){
            Log.w(TAG, "Error Login Type Parameter Value: "  +anonymous  + " : " + isLinked);
            return ;
        }
        checkLogoutFacebook();
		mGoBind =isLinked;
        List<AuthUI.IdpConfig> providers = GetLoginTypeProviders(anonymous);

        AuthUI.SignInIntentBuilder lgn =AuthUI.getInstance().createSignInIntentBuilder();
        lgn.setAvailableProviders(providers);

        if(isLinked){
            // In this mode FirebaseUI links the new credential to the current anonymous user. If
            // that credential already belongs to another account, the result is
            // ANONYMOUS_UPGRADE_MERGE_CONFLICT.
            lgn.enableAnonymousUsersAutoUpgrade();
        }
        lgn.setAlwaysShowSignInMethodScreen(true);
        Intent intent = lgn.build();

        getActivity().startActivityForResult(intent,RC_SIGN_IN);
    }
    /**
     * The guest (anonymous) provider is added only when anonymous is true. If any builder throws,
     * the catch falls back to the three providers without the guest option.
     */
    private List<AuthUI.IdpConfig> GetLoginTypeProviders(Boolean anonymous)
    {
        List<AuthUI.IdpConfig> loginTypeProviders = null;
        try {
            if (anonymous) {
                loginTypeProviders = Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder().build(),
                        new AuthUI.IdpConfig.GoogleBuilder().build(),
                        new AuthUI.IdpConfig.FacebookBuilder().build(),
                        new AuthUI.IdpConfig.AnonymousBuilder().build()
                );
            } else {
                loginTypeProviders = Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder().build(),
                        new AuthUI.IdpConfig.GoogleBuilder().build(),
                        new AuthUI.IdpConfig.FacebookBuilder().build()
                );
            }
        }catch (Exception e){
            Log.e(TAG ,"GetProviderError:" +e.getMessage());
            loginTypeProviders = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build(),
                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                    new AuthUI.IdpConfig.FacebookBuilder().build()
            );
        }
        return loginTypeProviders;
    }

	/**
	 * Bind outcomes map to codes: "0" when there is no exception (user cancelled), "1" for a merge
	 * conflict, and "2" for any other error.
	 */
	private void OnLinkResult(Boolean bResult, FirebaseUiException e){

		if(bResult) {
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			setUser(user);
            Log.w(TAG, "link:success.-> LoginType ProviderId :" + user.getProviderId());
            UnityCallback.onBindSuccess("bind success");
		}
		else {
			boolean userCanceled = (e == null);
			// error code 5: the credential is already used by another account
			boolean dupAuthCred = (e != null && e.getErrorCode() == ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT);

			if(userCanceled){
                Log.w(TAG, "link:failure, user cancel link:");
                UnityCallback.onBindFail("0");
			}
			else if(dupAuthCred){
                Log.w(TAG, "link:failure, acount is used:" + dupAuthCred+"-> Message :"+ e.getMessage());
                UnityCallback.onBindFail("1");
			}
			else{
                Log.w(TAG, "link:failure : " +e.getMessage());
                UnityCallback.onBindFail("2");
			}
		}
	}

    /**
     * Works only when a user was restored in onCreate or signed in earlier, and it sends the same
     * success payload as a fresh sign-in.
     */
    public void autoLogin() {
        if(getUser()!=null)
        {
            SignInSuccess();
        }
        else{
            Log.e(TAG, "Didn't have logined user! please call login method instead autoLogin method");
        }

    }

    public boolean isLogin() {
        // Only a non-null userID equal to "" counts as logged out. A null userID still passes,
        // because "".equals(null) is false.
        return (m_loginData != null) && (!"".equals(m_loginData.userID));
    }

    public boolean isGuest() {
        return (m_loginData != null) && (m_loginData.isAnonymous);
    }

    public void exit() {
        onBackPressed(m_activity);
    }


    /**
     * Signs out of FirebaseUI, then Facebook, then clears m_loginData and the cached user and tells
     * Unity.
     */
    public void logout(){
        // signOut completes asynchronously, while the local state below is cleared and the game is
        // told right away, without waiting for it.
        AuthUI.getInstance().signOut(getActivity());
        checkLogoutFacebook();
        Log.w(TAG,"logout_FirebaseAuthUI.signOut()");
        m_loginData = null;
        setUser(null);
        UnityCallback.onLogout("");
    }

    /**
     * Clears any cached Facebook access token, so the next sign-in screen starts without a
     * leftover Facebook session.
     */
    private void checkLogoutFacebook()
    {
        Log.e(TAG, " checkLogoutFacebook ");
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.e(TAG, "Have prelogin in facebook info auto logout to prevent error.");
            LoginManager.getInstance().logOut();
        }
    }

	/**
	 * product is a JSON string with orderId, product, amount and pt. When nobody is logged in,
	 * nothing is bought and only an error line is logged. Malformed JSON is caught and printed, so
	 * neither onPayStart nor onPayFinish runs.
	 */
	public void pay(String user, String product){
        GameLog.d( "pay user:" + user);
        GameLog.d( "pay product:" + product);

		if(isLogin()){
            try {
                JSONObject json = new JSONObject(product);
                SdkProductData.getInstance().onPayStart(json.optString("orderId"), product);
                final String orderId = json.optString("orderId");
                // Request code 1 identifies the purchase screen's result.
                GooglePaySupport.getInstance().launchPurchaseFlow(json.optString("product"),1,json.optString("amount"), json.optString("pt"), new IAction1() {
                    @Override
                    public void action(String strMsg) {
                        try {
                            JSONObject op = new JSONObject(strMsg);
                            // optInt gives 0 and optString gives "" when the callback JSON lacks
                            // these keys.
                            int responseInt = op.optInt("response");
                            String msg = op.optString("msg");
                            SdkProductData.getInstance().onPayFinish(orderId, responseInt, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
            }
		}else{
			Log.e(TAG , "SDK 未登录，请先登录");
		}
	}

	public void reportUser(String report){
        GameLog.d( "report:" + report);
	}


    public void onStart(Activity activity) {

	}

	public void onRestart(Activity activity) {

	}

	public void onResume(Activity activity) {

	}

	public void onPause(Activity activity) {

	}

	public void onStop(Activity activity) {

	}

	public void onBackPressed(Activity activity) {

	}

	public void onNewIntent(Intent intent) {

	}

	public void onConfigurationChanged(Configuration newConfig) {

	}

	public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
	}

	/**
	 * optString returns "" for a missing key, so both a missing key and an empty value yield
	 * defValue. For example, {"a":""} with key "a" and default "x" returns "x".
	 */
	String tryGetJsonValue(JSONObject oriJson, String sKey, String defValue) {
		String sValue = oriJson.optString(sKey);
		if (sValue == null || sValue.isEmpty()) {
			sValue = defValue;
		}
		return sValue;
	}

	public void showRateApp(String options) {
		try {
			// An empty options string opens the store page of this app's own package. Any other
			// value is used as the package id.
			String appName = options.isEmpty() ? m_activity.getPackageName() : options;
			final Uri uri = Uri.parse("market://details?id=" + appName);
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_activity.startActivity(rateAppIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAudioFocus(boolean bMute) {
		AudioManager am = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
		boolean result = false;
		// true asks for transient music focus, so other players pause; false gives that focus
		// back. The result is only logged.
		if (bMute) {
			result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		} else {
			result = am.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		GameLog.d( "pauseMusic bMute=" + bMute + " result=" + result);
	}

	String convertToSdkAction(String i){
	    return "";
	}
}
