/*
 * Coordinates sign-in, account linking, Facebook sharing and Graph requests, in-app billing and
 * Play Games screens for a host activity, and reports most outcomes to a replaceable Callback.
 * Public entry points such as doAuth, doShare, doRequest and doBilling first record a pending
 * Auth, Billing or RequestType. They then start Facebook SDK requests, Google API client
 * connections, IabHelper flows or AsyncTask server calls. The asynchronous results come back as
 * Result objects posted to uiHandler, where msg.what selects the branch that updates state and
 * calls the Callback. Shared state lives in fields: the pending auth and bill, the pending
 * Facebook action with its Bundle, rate-limit timestamps and the static preferences singleton. The
 * constructor must run first because it loads config and builds the clients, and the host must
 * forward onActivityResult and the lifecycle methods so sessions, sign-in resolution and billing
 * can complete.
 */
package com.galvabex.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.galvabex.android.sdk.android.AndroidHelper;
import com.galvabex.android.sdk.android.JsonUtils;
import com.galvabex.android.sdk.android.ShareUtils;
import com.galvabex.android.sdk.android.StringUtils;
import com.galvabex.android.sdk.iabutil.BaseGameUtils;
import com.galvabex.android.sdk.iabutil.IabHelper;
import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Inventory;
import com.galvabex.android.sdk.iabutil.Purchase;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.AuthType;
import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.internal.RequestType;
import com.galvabex.android.sdk.model.Auth;
import com.galvabex.android.sdk.model.Balance;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.Deposit;
import com.galvabex.android.sdk.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ConnectionCallbacks and OnConnectionFailedListener of the Plus client only; the
 * Games client is given the separate GamesConnCallback and GamesOnConnFailedListener fields
 * instead.
 */
public class FireflyService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	static final String TAG = "FireflyService";
	/**
	 * Static, so every new instance replaces the shared singleton reference; most methods read
	 * URIs, IDs and feature flags from it, and updateLocalConfig writes and commits it.
	 */
	static FireflyPreferences mConfig;
	static SharedPreferences mPrefer;

	Context mAppContext;
	Context mCurrContext;
	Activity mCurrActivity;
	
	Bundle mSavedInstanceState;

	AnalyticsManager mAnalyticsManager;
	MonetizationManager mMonetizationManager;

	/**
	 * Wall-clock milliseconds of the last accepted request, compared against MIN_REQUEST by
	 * checkAllowRequest; resetAllowRequest sets it to 0 so the next check passes. mLastRequestBill
	 * plays the same role for checkAllowBilling.
	 */
	long mLastRequest;
	long mLastRequestBill;
	/**
	 * Auth being processed. handleMessage case 182, NewMeRequest and updateButtons read it to
	 * choose between a plain sign-in and account linking, and removePendingAuth clears it.
	 */
	Auth mPendingAuth;
	/**
	 * Last billing request, kept so doPendingBilling can replay it after a successful sign-in; any
	 * message 185 clears it.
	 */
	Billing mPendingBill;
	IabHelper mHelper;
	/**
	 * Replaced by the setup failure message in setupGoogleIAB; it holds this fixed text until
	 * then.
	 */
	String IABSetupResult = "Sorry, temporarily unavailable.";

	// Prep Queue used to consume multi payments.
	List<Purchase> mConsumeErrorList = new ArrayList<Purchase>();

	/**
	 * Runs setup in a fixed order: advertising ID, contexts, preferences, local config, SDK
	 * clients, then the remote config request. The local config must be read before init() because
	 * the clients take their app ID, RSA key and enable flags from mConfig. An exception anywhere
	 * in that block is only printed, so later steps in it are skipped, but the typeface and
	 * managers below are still set up.
	 */
	public FireflyService(Activity activity, Bundle savedInstanceState)
	{
		super();
		
		mSavedInstanceState = savedInstanceState;
		
		Log.d("TIAOSHI", "===============================");
		Log.d("TIAOSHI", "Service() created.");
		
		try {
			AndroidHelper.init_gpsad_id(activity);

			mCurrActivity = activity;
			mCurrContext = mCurrActivity;
			mAppContext = mCurrActivity.getApplicationContext();

			// Get Singleton instance for global access to config.
			mConfig = FireflyPreferences.single(mCurrContext);

			mPrefer = mCurrActivity.getSharedPreferences("mPrefer", Context.MODE_PRIVATE);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			mCurrActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			PassportLog.debug(TAG, "landscape:" + AndroidHelper.isLandscape(activity) + " fullscren:"
					+ AndroidHelper.isFullScreen(activity) + " widthPixels:" + displayMetrics.widthPixels
					+ " heightPixels:" + displayMetrics.heightPixels + " scaledDensity:" + displayMetrics.scaledDensity);

			// read local config
			loadLocalConfig();

			// facebook, google and billing clients
			init();

			// update remot config
			syncRemotConfig(mConfig.optString(Config.APP_ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// customize dialog typeface
		try {
			// A missing asset only leaves mTypeFace null, and setTypeface(View, Typeface) then
			// leaves every view unchanged.
			mTypeFace = Typeface.createFromAsset(mCurrContext.getAssets(), "galvabex/typeface.ttf");
		} catch (Exception e1) {
		}
		
		// The getters below store the instance in these fields as a side effect, which is why
		// their return values are ignored here.
		if (mAnalyticsManager == null) {
			getAnalyticsManager(mCurrActivity);
		}
		
		if (mMonetizationManager == null) {
			getMonetizationManager(mCurrActivity);
		}
	}

	// Facebook
	String[] publish_actions = { "publish_actions" };
	String[] user_friends = { "user_friends" };
	// End Facebook

	// Google+
	String currentLoginType = "2";
	/**
	 * Request code passed to startResolutionForResult in onConnectionFailed; onActivityResult
	 * matches it to reconnect the Plus client after the user resolves the error.
	 */
	static final int RC_SIGN_IN_PLUS = 0;
	// Request code used to invoke sign in user interactions.
	static final int RC_SIGN_IN_GAMES = 9001;
	/**
	 * Request code for the achievements and leaderboards screens; onActivityResult only acts on it
	 * when the response is 10001.
	 */
	private static final int RC_UNUSED_GAMES = 5001;

	// Client used to interact with Google Plus.
	GoogleApiClient mGoogleApiClient_Plus;
	GoogleApiClient mGoogleApiClient_Games;

	// Plus account currently signed in.
	Person mGooglePerson_Plus;
	ConnectionResult mConnectionResult;

	// Whether or not our intent was to sign in or not. In some cases, we get a
	// sign-in
	// error, but the sign-in process is in progress. In those cases, we want to
	// try to
	// resolve the issue and continue with our intention to sign in, which is
	// why we keep
	// track of the intention with this flag. As soon as either
	// sign-in or
	// sign-in fails, we reset this to false.
	boolean mIsResolving;
	boolean mShouldResolve;
	// End Google+

	// Facebook user currently signed in.
	GraphUser mFacebookGraphUser;
	UiLifecycleHelper uiHelper;

	// Messages to show to user.
	TextView mAccountStatus;

	/**
	 * Facebook action waiting for a session or permission callback; onSessionStateChange
	 * dispatches it through handlePendingAction, which resets it to NONE before acting.
	 */
	RequestType pendingAction = RequestType.NONE;
	/**
	 * Parameters for the pending Facebook action. doShare and doRequest clear and refill it, and
	 * the Graph requests and web dialogs send it as their parameters, so starting a new request
	 * overwrites the parameters of an older one still waiting.
	 */
	Bundle pendingBundle = new Bundle();

	/**
	 * No-op default so handleMessage can call the callback before setCallback supplies the host's
	 * subclass.
	 */
	Callback callback = new Callback() {};
	
	/**
	 * Minimum gap in milliseconds between accepted calls: a call 1500 ms after the last accepted
	 * one is refused by checkAllowRequest or checkAllowBilling, one 2500 ms after it passes.
	 */
	final int MIN_REQUEST = 2000;
	final int MIN_SHARE = 180000;

	// The buttons on our login dialog. Modifying their state indicates that we
	// have made or failed connections to a given provider.
	Button mLinkToFacebook;
	Button mLinkToGoogle;
	Button mSignInGoogle;
	Button mSignInFacebook;
	Button mSignInGuest;
	Button mShareToFacebook;

	// The buttons on our entry dialog.
	View loginEntryView;
	ImageView fireflyLogo;
	
	Dialog mAccountDialog;

	/**
	 * Which Games screen to open once the Games client connects; doShowAchievements and
	 * doShowLeaderboards set it, and GamesConnCallback reads and resets it.
	 */
	public enum PendingDisplay
	{
		NONE,
		GOOGLE_ACHIEVEMENTS,
		GOOGLE_LEADERBOARDS
	}

	private PendingDisplay pendingDisplay = PendingDisplay.NONE;

	/**
	 * The Handler is created while the service is constructed and binds to that thread's Looper,
	 * so SDK and worker callbacks post Result objects here and the UI and Callback work runs on
	 * that thread. msg.what selects the operation and msg.obj carries the Result.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Result result = null;
			Object object = null;
			
			switch (msg.what) {
			
				case 182: // auth finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					
					try {
						// Both flags are captured before any branch because removePendingAuth
						// below nulls mPendingAuth while the callback decision at the end still
						// needs them.
						boolean isLinkAction = mPendingAuth.isLinkAction();
						boolean isCallback = mPendingAuth.isCallback();
						// On success the account JSON is merged into stored preferences and
						// User.current. A plain sign-in also removes the login overlay, consumes
						// leftover IAB purchases and replays a bill that was waiting for sign-in;
						// a link action stops after saving.
						if (result.isSuccess())
						{
							User user = (User) object;
							dismissMainDialog();
							// to store account for future
							saveAccount(user.getOriginalJson());
							if (!isLinkAction) 
							{
								RemoveWindowView();
								// for BI
								if (user.isNewUser()) {
									mAnalyticsManager.doTrack(AnalysisType.GALVABEX_AccountCreation);
								}
								// google IABUtil: consume all unfinished transactions
								ConsumeGoogleIABOwnedPurchases();
								// process pending bill
								doPendingBilling();
								// init adcolony
								mMonetizationManager.initAdColony();
							}
						
							removePendingAuth();
						} else {
							// A failed plain sign-in keeps mPendingAuth, so doPendingAuth can
							// retry it later, while a failed link action is dropped right away.
							enablleAuthButton();
							if (isLinkAction) {
								removePendingAuth();
							}
						}
	
						if (isCallback) {
							callback.onAuthFinished(result, (User) object);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				}
				
				// Posted by purchase, consume, query and server-commit paths alike. The pending
				// bill is cleared on every such message, success or not, so doPendingBilling
				// cannot replay an order that already got an answer.
				case 185: // billing finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					
					// for auto retry 
					removePendingBill();
					
					if (result.isSuccess()) {
						// for BI
						try {
							// Tracking only runs for a success whose object is a Billing with a
							// numeric pay amount; any cast or parse failure is swallowed here and
							// the host callback below still fires.
							Billing billing = (Billing) object;
							double amount = Double.parseDouble(billing.getPayMoney());
							// Statuses 5 and 6 skip both the purchase tracking and the follow-up
							// order query.
							int status = billing.getStatus();	
							// for BI 
							if ((status != 5) && (status != 6)) {
								mAnalyticsManager.doTrack(AnalysisType.GALVABEX_Purchase, amount);
								// query transation status from APM
								JSONObject callPara = new JSONObject();
								callPara.putOpt("payid", billing.getOrderId());
								String urlstr = mConfig.optString(Config.BILL_BASE_URI);
								String params = JsonUtils.getRequestJSON("GetPayMain", callPara).toString();
								// Starts a GetPayMain order-status query against BILL_BASE_URI
								// with retry enabled, a retry count of 5 and a delay argument of
								// 5, passing a copy of the Billing rather than the one handed to
								// the callback.
								new AsyncTaskOrderQuery(FireflyService.this).executeOnExecutor(Executors.newCachedThreadPool(), 
										urlstr, 
										params, 
										true,	// retry
										5,		// retry times
										5,		// delay millis
										new Billing(billing));
							}
						} catch (Exception e) {
						}
					}
					
					// Failure Results built in this class carry a null object, so the host then
					// receives a null bill.
					callback.onBillingFinished(result, (Billing) object);
					break;
				}
				
				case 184: // query finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onQueryingFinished(result, (List<Billing>) object);
					break;
				}
				
				case 186: // deposit finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onDepositFinished(result, (Deposit) object);
					break;
				}
				
				case 187: // balance finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onBalanceFinished(result, (Balance) object);
					break;
				}
				
				case 183: // share finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onShareFinished(result, (String) object);
					break;
				}
				
				// A successful config reply is merged through updateLocalConfig and the Facebook
				// session and IAB helper are rebuilt by reInit. Each step has its own try, so a
				// failed merge still lets reInit run, and the host hears the result either way.
				case 181: // init finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					if (result.isSuccess()) {
						try {
							updateLocalConfig((JSONObject) object);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							reInit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					callback.onInitFinished(result, object);
					break;
				}
				
				case 180: // debug finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onDebugFinished(result, object);
					break;
				}
					
				case 1822: // revoke finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					if (result.isSuccess()) {
						removePendingAuth();
					}
					callback.onRevokeFinished(result, object);
					break;
				}

				// doDeauth() posts this after its 2-second delay; success closes the account
				// dialog and drops any pending auth before the host is told.
				case 1821: // deauth finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					if (result.isSuccess()) {
						dismissMainDialog();
						removePendingAuth();
					}
					callback.onDeauthFinished(result, object);
					break;
				}

				// For Facebook Graph requests the Result object is an Object array of the
				// RequestType and the raw JSON text, the text being null on error.
				case 195: // request finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					callback.onRequestFinished(result, (RequestType) ((Object[]) object)[0], //
							(String) ((Object[]) object)[1]);
					break;
				}
				
				// Find results from AsyncTaskAccountBindingFind are routed to
				// OnFindBindingAccountFinished, which opens or refreshes the account dialog.
				case 1823: // find binding account finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					OnFindBindingAccountFinished(result, object);
					break;
				}
				
				case 1824: // binding account finished
				{
					result = (Result) msg.obj;
					object = result.getObject();
					OnBindingAccountFinished(result);
					break;
				}
						
				default:
					break;
			}
		}
	};

	/**
	 * Builds the clients at construction. The Plus and Games clients are created only when their
	 * features are enabled in mConfig, and IAB setup starts with action -1, which runs nothing
	 * afterwards.
	 */
	void init() throws Exception
	{
		PassportLog.debug(TAG, "init()");

		initFacebook();

		initGoogleApiClient_Plus();

		initGoogleApiClient_Games();

		initGoogleIAB(false);
	}

	/**
	 * Runs after remote config arrives. It rebuilds the Facebook session and forces a new
	 * IabHelper, so a changed app ID or RSA key takes effect, while both Google clients are kept
	 * as they are.
	 */
	void reInit() throws Exception
	{
		PassportLog.debug(TAG, "reinit()");
		
		initFacebook();

		initGoogleIAB(true);
	}

	/**
	 * Posts a GetGameConfigBySName request for the app ID to BASE_URI on a new cached thread pool;
	 * a JSON build error is printed and no request is sent.
	 */
	void syncRemotConfig(final String appId)
	{
		PassportLog.debug(TAG, "syncing remot config(appId:" + appId + ")");

		try {
			
			JSONObject callPara = new JSONObject();
			callPara.putOpt("gName", appId);
			String urlStr = mConfig.optString(Config.BASE_URI);
			String params = JsonUtils.getRequestJSON("GetGameConfigBySName", callPara).toString();
			
			new AsyncTaskConfig(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlStr, 
					params); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also rebinds the activity and contexts, so dialogs and flows started later use the caller's
	 * activity, while uiHelper and the Google clients keep the context they were built with.
	 */
	public void setCallback(Activity activity, Callback callback)
	{
		this.callback = callback;
		mCurrActivity = activity;
		mCurrContext = mCurrActivity;
		mAppContext = mCurrActivity.getApplicationContext();
	}

	public AnalyticsManager getAnalyticsManager(Activity activity)
	{
		mAnalyticsManager = AnalyticsManager.getInstance(activity);
		return mAnalyticsManager;
	}

	public MonetizationManager getMonetizationManager(Activity activity)
	{
		mMonetizationManager = MonetizationManager.getInstance(activity);
		return mMonetizationManager;
	}

	/**
	 * Every hook is an empty default, so a host overrides only the results it needs. As an inner
	 * class it needs an enclosing service, created as service.new Callback() { ... }.
	 */
	public abstract class Callback
	{
		public void onDebugFinished(Result result, Object object)
		{

		};
		
		public void onInitFinished(Result result, Object object)
		{

		};

		public void onAuthFinished(Result result, User user)
		{

		};

		public void onShareFinished(Result result, String response)
		{

		};

		public void onBillingFinished(Result result, Billing bill)
		{

		};
		
		public void onQueryingFinished(Result result, List<Billing> billList)
		{

		};
		
		public void onDepositFinished(Result result, Deposit deposit)
		{

		};
		
		public void onBalanceFinished(Result result, Balance balance)
		{

		};

		public void onDeauthFinished(Result result, Object object)
		{

		};

		public void onRevokeFinished(Result result, Object object)
		{

		};

		public void onRequestFinished(Result result, RequestType requestType, String response)
		{

		};

		public void onAnythingFinished(Result result, String response)
		{

		};
	}

	/**
	 * Only id 1 is handled: when Play services are not available, a recoverable error gets the
	 * platform error dialog with request code 193, any other error a cancelable generic alert.
	 * Available services show nothing.
	 */
	@SuppressWarnings("deprecation")
	protected void showDialog(int id)
	{
		if (id == 1) {
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCurrContext);
			if (available != ConnectionResult.SUCCESS) {

				if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
					GooglePlayServicesUtil.getErrorDialog(available, mCurrActivity, 193)
							.show();
				} else {
					new AlertDialog.Builder(mCurrContext)
							.setMessage(R.string.com_galvabex_plus_generic_error)
							.setCancelable(true).create().show();
				}
			}
		}
	}

	public void doAnything(String anything)
	{
	}

	public void doAuth(JSONObject authjson)
	{
	}

	/**
	 * Rate-limited public entry: a call within MIN_REQUEST of the last accepted one is ignored
	 * with no callback. An accepted call is stored as mPendingAuth so later SDK callbacks can
	 * continue it.
	 */
	public void doAuth(String username, String password, String thirdUserId, String thirdAccessToken, AuthType authType)
	{
		if (checkAllowRequest()) {
			mPendingAuth = new Auth(true, false, username, password, thirdUserId, thirdAccessToken, authType);
			doAuth(mPendingAuth);
		}
	}

	/**
	 * Records the current login type and asks the server which accounts are linked to the current
	 * ppid; User.current must already hold the signed-in user.
	 */
	public void doAccount()
	{
		currentLoginType = User.current.getLoginType();
		findBindingAccount(User.current.getPpid());
	}

	/**
	 * Clears the stored account and both provider sessions at once, then shows a progress dialog
	 * for 2000 ms and posts a fixed success message 1821. The reported result is not derived from
	 * the provider calls.
	 */
	public void doDeauth()
	{
		pendingAction = RequestType.FACEBOOK_DEAUTH;
		PassportLog.debug(TAG, "doDeauth(" + pendingAction + ")");
		clearAccount();
		doDeauth(AuthType.Facebook);
		doDeauth(AuthType.Google);
		AndroidHelper.showProgressDialog(mCurrContext, "Logging out...");
		uiHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				AndroidHelper.dismissProgressDialog();
				uiHandler.sendMessage(uiHandler.obtainMessage(1821, new Result(0, "Deauth Success!", null)));
			}
		}, 2000);
	}

	/**
	 * Each provider branch does nothing when not connected, and mPendingAuth is cleared whatever
	 * the type.
	 */
	public void doDeauth(AuthType authType)
	{
		switch (authType) {
		case Google:
			if (mGoogleApiClient_Plus != null && mGoogleApiClient_Plus.isConnected()) {
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient_Plus);
				mGoogleApiClient_Plus.disconnect();
			}
			break;
		case Facebook:
		{
			Session session = Session.getActiveSession();
			if (session != null) {
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			} else {
				// clear any cached token through a fresh session
				session = new Session(mCurrContext);
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}
			break;
		}
		default:
			break;
		}
		removePendingAuth();
	}

	public void doRevoke(AuthType authType)
	{
		if (checkAllowRequest()) {
			switch (authType) {
			default:
				break;
			}
		}
	}

	/**
	 * Turns an Auth into a server login. Guest and ContentProvider call the six-argument doAuth at
	 * once; Facebook and Google first need a provider user id and simply return without one, and
	 * the SDK callback calls this again once the id is known. AuthCenter either replays the stored
	 * account's login type or shows the sign-in overlay.
	 */
	@SuppressLint("InflateParams")
	void doAuth(Auth auth)
	{
		if (auth != null) {

			AuthType authType = auth.getAuthType();
			String username = auth.getUsername();
			String thirdUserId = auth.getThirdUserId();
			String thirdAccessToken = auth.getThirdAccessToken();
			String loginType = null;
			switch (authType) {
			case Guest:
				// Guest logins use the device UDID that updateLocalConfig stores as the login
				// name.
				username = mConfig.optString(Config.UDID);
				loginType = "2";// Anonymous account
				doAuth(loginType, username, null, null, null, null);
				break;

			case Facebook:

				// Login type is 2 with the UDID when no username is given, otherwise 1. The
				// provider type sent is 3 for Facebook and 4 for Google, the same codes
				// updateLinkState and the stored account use.
				if (StringUtils.isEmpty(username)) {
					username = mConfig.optString(Config.UDID);
					loginType = "2";// Anonymous account
				} else {
					loginType = "1";// Traditional account
				}

				if (StringUtils.isEmpty(thirdUserId)) {
					// Both the user id and the token come from the open session and the cached /me
					// user; NewMeRequest fills mFacebookGraphUser and then re-enters here with
					// AuthType Facebook.
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						if (mFacebookGraphUser != null) {
							thirdUserId = mFacebookGraphUser.getId();
							thirdAccessToken = session.getAccessToken();
						} else {
							// user info not loaded yet
							return;
						}
					} else {
						// request facebook auth
						return;
					}
				}

				doAuth(loginType, username, null, "3", thirdUserId, thirdAccessToken);
				break;
			case Google:

				if (StringUtils.isEmpty(username)) {
					username = mConfig.optString(Config.UDID);
					loginType = "2";// Anonymous account
				} else {
					loginType = "1";// Traditional account
				}

				if (StringUtils.isEmpty(thirdUserId)) {
					// Google sends no access token unless the caller supplied one; the id comes
					// from the person that updateButtons loaded.
					if (mGooglePerson_Plus != null) {
						thirdUserId = mGooglePerson_Plus.getId();
					} else {
						// request google auth
						return;
					}
				}

				doAuth(loginType, username, null, "4", thirdUserId, thirdAccessToken);
				break;

			case AuthCenter: 
				// A stored account skips the overlay: login type 2 reuses guest, 3 restarts
				// Facebook sign-in and 4 restarts Google sign-in. Any other stored type just
				// breaks with nothing shown.
				User user = loadAccount();
				if (user != null) {
					PassportLog.debug(TAG, user.toString().replaceAll("\r|\n", ""));
					if (user.getLoginType().equals("2")) {
						GuestAuth(auth);
					} else if (user.getLoginType().equals("3")) {
						FacebookAuth();
					} else if (user.getLoginType().equals("4")) {
						GoogleAuth();
					}
					break;
				}
				// login entry: guest, facebook, google
				if (loginEntryView == null) {
					// Inflated only once and then reused, so the button lookups, visibility and
					// listeners below are reapplied on every call.
					loginEntryView = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_login, null);
				} else {
					PassportLog.debug(TAG, "loginEntryView=" + loginEntryView);
				}

				mSignInGoogle = loginEntryView.findViewById(R.id.com_galvabex_signin_with_google);
				mSignInFacebook = loginEntryView.findViewById(R.id.com_galvabex_signin_with_facebook);
				mSignInGuest = loginEntryView.findViewById(R.id.com_galvabex_signin_with_guest);
				
				// customize dialog typeface
				setTypeface(mSignInGoogle, mTypeFace);
				setTypeface(mSignInFacebook, mTypeFace);
				setTypeface(mSignInGuest, mTypeFace);

				if (mConfig.isFacebookLoginEnabled()) {
					mSignInFacebook.setVisibility(View.VISIBLE);
				} else {
					mSignInFacebook.setVisibility(View.GONE);
				}

				if (mConfig.isGoogleLoginEnabled()) {
					mSignInGoogle.setVisibility(View.VISIBLE);
				} else {
					mSignInGoogle.setVisibility(View.GONE);
				}

				mSignInGoogle.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						resetAllowRequest();
						GoogleAuth();
					}
				});
				mSignInFacebook.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						resetAllowRequest();
						FacebookAuth();
					}
				});
				mSignInGuest.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						resetAllowRequest();
						// The listener captures this call's Auth, so tapping guest mutates that
						// same object's type to Guest and logs in with it.
						GuestAuth(auth);
					}
				});

				// Logo display.
				// Params
				WindowManager.LayoutParams logoParams = new WindowManager.LayoutParams(//
						WindowManager.LayoutParams.WRAP_CONTENT//
						, WindowManager.LayoutParams.WRAP_CONTENT //
						, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
						, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT// format
				);
				// Both overlays are application panels added straight to the window manager rather
				// than dialogs, and FLAG_NOT_FOCUSABLE leaves key input with the activity; they
				// stay until RemoveWindowView runs. Adding the two gravity constants equals OR-ing
				// them because their bits do not overlap.
				logoParams.gravity = Gravity.CENTER_HORIZONTAL + Gravity.TOP;
				logoParams.x = 0;
				logoParams.y = 0;
				// Window
				// manager
				WindowManager windowManager = (WindowManager) mCurrContext.getSystemService(Context.WINDOW_SERVICE);
				// ImageView
				if (fireflyLogo == null) {
					fireflyLogo = new ImageView(mCurrContext);
				} else {
					PassportLog.debug(TAG, "fireflyLogo=" + fireflyLogo);
				}
				fireflyLogo.setImageResource(R.drawable.com_galvabex_logo_logo);
				// an earlier request may have left logo and entry view on screen
				RemoveWindowView();
				// add logo to mainwindow
				windowManager.addView(fireflyLogo, logoParams);

				// View display.
				// Params
				WindowManager.LayoutParams entryParams = new WindowManager.LayoutParams(//
						WindowManager.LayoutParams.WRAP_CONTENT//
						, WindowManager.LayoutParams.WRAP_CONTENT //
						, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
						, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT// format
				);
				entryParams.gravity = Gravity.CENTER_HORIZONTAL + Gravity.TOP;
				entryParams.x = 0;
				// y = screen height * 0.618
				DisplayMetrics displayMetrics = new DisplayMetrics();
				mCurrActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// Puts the entry view at the golden-ratio point of the screen height: on a
				// 1920-pixel-tall display y = round(1920 × 0.618) = 1187, which places the buttons
				// well below the top-centred logo.
				entryParams.y = Math.round((float) (displayMetrics.heightPixels * 0.618));
				System.out.println("p1.y=" + entryParams.y);
				// View

				enablleAuthButton();

				// add
				windowManager.addView(loginEntryView, entryParams);
				break;
			case ContentProvider:
				loginType = "1";
				doAuth(loginType, username, null, null, null, null);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Each removal has its own try because removeView throws when a view is not attached, and a
	 * failure for the logo must not stop the entry view's removal.
	 */
	void RemoveWindowView()
	{
		PassportLog.debug(TAG, "RemoveWindowView() Called." + "fireflyLogo=" + fireflyLogo + ",loginEntryView=" + loginEntryView);
		WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		// remove logo
		try {
			windowManager.removeView(fireflyLogo);
		} catch (Exception e) {}

		try {
			windowManager.removeView(loginEntryView);
		} catch (Exception e) {}
	}

	/**
	 * Without Play services it shows showDialog(1) and leaves the buttons enabled. Otherwise the
	 * progress dialog is shown before connecting because onConnectionFailed only starts a
	 * resolution while that dialog is showing; onConnected or onConnectionFailed continues the
	 * flow.
	 */
	void GoogleAuth()
	{
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCurrContext);
		if (available != ConnectionResult.SUCCESS) {
			showDialog(1);
			return;
		} else {
			disableAuthButton();
			PassportLog.debug(TAG, "mConnectionResult1:" + mConnectionResult);
			AndroidHelper.showProgressDialog(mCurrContext, mCurrContext.getString(R.string.com_galvabex_signing_in));
			// we'll handle the sign-in button click event by attempting to
			// resolve the most recent ConnectionResult, or by clearing the
			// error.
			mShouldResolve = true;
			mGoogleApiClient_Plus.connect();
		}
	}

	/**
	 * Sets pendingAction first so the session callback knows to fetch /me. An open session goes
	 * straight to NewMeRequest; otherwise opening for read ends in onSessionStateChange and
	 * handlePendingAction.
	 */
	void FacebookAuth()
	{
		pendingAction = RequestType.FACEBOOK_AUTH;
		disableAuthButton();
		AndroidHelper.showProgressDialog(mCurrContext, mCurrContext.getString(R.string.com_galvabex_signing_in));

		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			// make request to the /me API
			NewMeRequest();
		} else {
			// initiate a login process
			OpenFacebookSessionForRead();
		}
	}

	/**
	 * Mutates the given Auth's type to Guest before re-entering doAuth(Auth).
	 */
	void GuestAuth(Auth auth)
	{
		disableAuthButton();
		doAuth(auth.setAuthType(AuthType.Guest));
	}
	
	/**
	 * Replays the stored Auth with the given flag, which handleMessage reads through isCallback
	 * before calling onAuthFinished; checkAllowBilling passes false.
	 */
	void doPendingAuth(boolean isCallback) {
		if (mPendingAuth != null) {
			doAuth(mPendingAuth.setCallback(isCallback));
		}
	}
	
	/**
	 * The request runs on AsyncTaskAccountBindingFind against AUTH_BASE_URI; a JSON build error is
	 * only printed.
	 */
	void findBindingAccount(String ppid) {
		
		PassportLog.debug(TAG, "findBindingAccount ppid:" + ppid);

		try {
			JSONObject callPara = new JSONObject();
			callPara.putOpt("ppid", ppid);
			String urlstr = mConfig.optString(Config.AUTH_BASE_URI);
			String params = JsonUtils.getRequestJSON("findBindingAccount", callPara).toString();
			new AsyncTaskAccountBindingFind(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlstr, 
					params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Typeface mTypeFace;
	
	/**
	 * On success it either refreshes the open account dialog's link buttons or builds the dialog
	 * from scratch; failures are ignored here. The list holds login type codes, with 3 and 4
	 * marking linked Facebook and Google accounts.
	 */
	@SuppressLint("InflateParams")
	void OnFindBindingAccountFinished(Result result, Object object) {
		
		if (result.isSuccess())
		{
			 List<Integer> login_types = (List<Integer>) object;
			 
			 PassportLog.debug(TAG, "" + login_types);
			 
			 // Refreshing in place avoids stacking a second dialog when a link completes while the
			 // dialog is open, since OnBindingAccountFinished queries again.
			 if (mAccountDialog != null && mAccountDialog.isShowing()) {
				 updateLinkState(login_types);
			 } else {
					View accountView = LayoutInflater.from(mAppContext).inflate(R.layout.com_galvabex_dialog_account, null);
					
					mAccountStatus = accountView.findViewById(R.id.com_galvabex_title_text);
					
					ImageView imageClose = accountView.findViewById(R.id.com_galvabex_image_close);
								
					RelativeLayout faceBookLayout = accountView.findViewById(R.id.com_galvabex_account_facebook);
					RelativeLayout googleLayout = accountView.findViewById(R.id.com_galvabex_account_google);
					TextView fb_label = accountView.findViewById(R.id.com_galvabex_link_facebook_label);
					TextView google_label = accountView.findViewById(R.id.com_galvabex_link_google_label);
					mLinkToFacebook = accountView.findViewById(R.id.com_galvabex_link_facebook);
					mLinkToGoogle = accountView.findViewById(R.id.com_galvabex_link_google);
					Button deAuth = accountView.findViewById(R.id.com_galvabex_deauth);
					
					// customize dialog typeface
					setTypeface(mAccountStatus, mTypeFace);
					setTypeface(fb_label, mTypeFace);
					setTypeface(google_label, mTypeFace);
					setTypeface(mLinkToFacebook, mTypeFace);
					setTypeface(mLinkToGoogle, mTypeFace);
					setTypeface(deAuth, mTypeFace);

					if (mConfig.isFacebookLoginEnabled()) {
						faceBookLayout.setVisibility(View.VISIBLE);
					} else {
						faceBookLayout.setVisibility(View.GONE);
					}

					if (mConfig.isGoogleLoginEnabled()) {
						googleLayout.setVisibility(View.VISIBLE);
					} else {
						googleLayout.setVisibility(View.GONE);
					}

					updateLinkState(login_types);
					  
					imageClose.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							dismissMainDialog();
						}
					});
					
					// Linking first signs out of the current Facebook session, then after 2000 ms
					// stores a link-mode AuthCenter Auth and restarts Facebook sign-in;
					// NewMeRequest sees isLinkAction and calls bindingAccount with type 3 instead
					// of logging in.
					mLinkToFacebook.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							// log out current facebook account
							doDeauth(AuthType.Facebook);

							AndroidHelper.showProgressDialog(mCurrContext, "loading...");
							uiHandler.postDelayed(new Runnable()
							{
								public void run()
								{
									AndroidHelper.dismissProgressDialog();

									mPendingAuth = new Auth(false, true, null, null, null, null, AuthType.AuthCenter);
									FacebookAuth();
								}
							}, 2000);
						}
					});
					// Same sequence for Google: after the delay GoogleAuth connects the Plus
					// client, and updateButtons binds the person id with type 4 because the
					// pending Auth is in link mode.
					mLinkToGoogle.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							// log out current google account
							doDeauth(AuthType.Google);

							AndroidHelper.showProgressDialog(mCurrContext, "loading...");
							uiHandler.postDelayed(new Runnable()
							{
								public void run()
								{
									AndroidHelper.dismissProgressDialog();

									mPendingAuth = new Auth(false, true, null, null, null, null, AuthType.AuthCenter);
									GoogleAuth();
								}
							}, 2000);
						}
					});
					deAuth.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							doDeauth();
						}
					});
					
					mAccountDialog = new Dialog(mCurrActivity, R.style.com_galvabex_dialog4);
					// Returns true for every key, so all keys are consumed; only Back on key down
					// does anything, and it closes the dialog rather than cancelling it.
					mAccountDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
						{
							if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN)
							{
								dismissMainDialog();
							}
							return true;
						}
					});
					
					mAccountDialog.setContentView(accountView); 
					mAccountDialog.setCanceledOnTouchOutside(false);
					// Full-screen size and flag let the dialog cover the game surface in either
					// orientation.
					mAccountDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					mAccountDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					mAccountDialog.show();
			 }
			 
		}
	}
	
	/**
	 * Only affects views styled after this call, replacing the font loaded from assets in the
	 * constructor.
	 */
	public void setTypeface(Typeface typeFace) {
		mTypeFace = typeFace;
	}
	
	/**
	 * Button and EditText both extend TextView, so for those views the TextView check applies the
	 * same face again; a null view or font leaves everything unchanged.
	 */
	void setTypeface(View view, Typeface tf)
	{
		if (view != null && tf != null) {
			
			if (view instanceof Button) {
				((Button) view).setTypeface(tf);
			}
			
			if (view instanceof TextView) { 
				((TextView) view).setTypeface(tf);
			}
			
			if (view instanceof EditText) { 
				((EditText) view).setTypeface(tf);
			}
		}
	}
	
	/**
	 * Must run after the account dialog's views are bound, since it writes mLinkToFacebook,
	 * mLinkToGoogle and mAccountStatus. Codes 3 and 4 disable the matching link button with a
	 * linked label, and the title follows User.current's login type 2, 3 or 4, appending the
	 * provider's display name when it is cached.
	 */
	void updateLinkState(List<Integer> login_types) {
		 if (login_types.contains(3)) {
			 mLinkToFacebook.setText(mCurrContext.getString(R.string.com_galvabex_linked));
			 mLinkToFacebook.setEnabled(false);
		 }
		 if (login_types.contains(4)) {
			 mLinkToGoogle.setText(mCurrContext.getString(R.string.com_galvabex_linked));
			 mLinkToGoogle.setEnabled(false);
		 }
		 
		 if (User.current.getLoginType().equals("2")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_as_guest));
		} else if (User.current.getLoginType().equals("3")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_with_facebook) //
			+ (mFacebookGraphUser == null ? "" : " " + mFacebookGraphUser.getName()));
		} else if (User.current.getLoginType().equals("4")) {
			mAccountStatus.setText(mCurrContext.getString(R.string.com_galvabex_currently_logged_in_with_google) //
			+ (mGooglePerson_Plus == null ? "" : " " + mGooglePerson_Plus.getDisplayName()));
		}
	}
	
	/**
	 * Sends the current user's ppid, the provider type (3 or 4) and the provider user id as
	 * login_name; currentLoginType takes the provider type as soon as the request is built, before
	 * any reply.
	 */
	void bindingAccount(String ppid, String type, String cpid) {
		
		PassportLog.debug(TAG, "bindingAccount ppid:" + ppid + " type:" + type + " cpid:" + cpid);

		try {
			JSONObject callPara = new JSONObject();
			callPara.putOpt("ppid", ppid);
			callPara.putOpt("type", type);
			currentLoginType = type;
			callPara.putOpt("login_name", cpid);
			String urlstr = mConfig.optString(Config.AUTH_BASE_URI);
			String params = JsonUtils.getRequestJSON("bindingAccount", callPara).toString();
			new AsyncTaskAccountBinding(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlstr, 
					params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Success re-runs findBindingAccount so the open dialog shows the new link; failure only
	 * toasts the server's message.
	 */
	void OnBindingAccountFinished(Result result) {
		if (result.isSuccess()) {
			findBindingAccount(User.current.getPpid());
		} else {
			Toast.makeText(mCurrContext, result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also dismisses the progress dialog, which is why paths that end an attempt call it. The
	 * share button is enabled only when ShareUtils.hasFacebook returns true.
	 */
	void enablleAuthButton()
	{
		AndroidHelper.dismissProgressDialog();
		if (mSignInGoogle != null) {
			mSignInGoogle.setEnabled(true);
		}
		if (mSignInGuest != null) {
			mSignInGuest.setEnabled(true);
		}
		if (mSignInFacebook != null) {
			mSignInFacebook.setEnabled(true);
		}
		if (mShareToFacebook != null) {
			mShareToFacebook.setEnabled(ShareUtils.hasFacebook(mCurrActivity));
		}
	}

	/**
	 * Leaves the share button and progress dialog alone; callers show progress separately.
	 */
	void disableAuthButton()
	{
		if (mSignInGoogle != null) {
			mSignInGoogle.setEnabled(false);
		}
		if (mSignInGuest != null) {
			mSignInGuest.setEnabled(false);
		}
		if (mSignInFacebook != null) {
			mSignInFacebook.setEnabled(false);
		}
	}

	/**
	 * Loads the /me user and caches it in mFacebookGraphUser even when null. A null user posts
	 * auth failure 182 with AuthType Facebook; otherwise it either logs in through doAuth or, in
	 * link mode, binds the Facebook id with type 3 to the current ppid.
	 */
	void NewMeRequest()
	{
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG, "newMeRequest session:" + session + " cachedFacebookGraphUser:"
				+ mFacebookGraphUser);
		Request.newMeRequest(session, new Request.GraphUserCallback()
		{
			public void onCompleted(GraphUser user, Response response)
			{
				AndroidHelper.dismissProgressDialog();
				PassportLog.debug(TAG, "Request.newMeRequest onCompleted user:" + user + " response:"
						+ response);
				mFacebookGraphUser = user;
				if (user == null) {
					// doError
					uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, "response.getError:"
							+ response.getError(), AuthType.Facebook)));
				} else {
					if (!mPendingAuth.isLinkAction()) {
						doAuth(mPendingAuth.setAuthType(AuthType.Facebook));
					} else {
						bindingAccount(User.current.getPpid(), "3", mFacebookGraphUser.getId());
					}
				}
			}
		}).executeAsync();
	}

	/**
	 * Builds the startGameJson request from the arguments plus device and app fields from mConfig.
	 * putOpt skips null values, so a guest login sends no password, provider type, id or token.
	 * The log masks password and token, and the request runs on AsyncTaskAuthentication.
	 */
	void doAuth(String loginType, String username, String password, String thirdLoginType, String thirdUserId,
			String thirdAccessToken)
	{
		PassportLog.debug(TAG, "doAuth(loginType:" + loginType + ",gameRoleId:" + username + ",loginPassword:"
				+ (password == null ? null : "***") + ",thirdLoginType:" + thirdLoginType + ",thirdUserId:" + thirdUserId
				+ ",thirdAccessToken:" + (thirdAccessToken == null ? null : "***") + ")");

		try {
			JSONObject callPara = new JSONObject();
			callPara.putOpt("login_type", loginType);
			callPara.putOpt("login_name", username);
			callPara.putOpt("u_deviceid", mConfig.optString(Config.IMEI));
			callPara.putOpt("u_releaseChannel", mConfig.optString(Config.APP_RELEASE_CHANNEL));
			callPara.putOpt("gameId", mConfig.optString(Config.APP_ID));
			callPara.putOpt("locale", mConfig.optString(Config.LOCALE));
			callPara.putOpt("clientType", mConfig.optString(Config.CLIENT));
			callPara.putOpt("login_password", password);
			callPara.putOpt("userloginType", thirdLoginType);
			callPara.putOpt("userId", thirdUserId);
			callPara.putOpt("accessToken", thirdAccessToken);
			callPara.putOpt("gpsad_id", AndroidHelper.getGoogleAdvertisingID(mCurrContext));
			callPara.putOpt("android_id", AndroidHelper.getAndroidID(mCurrContext));
			String urlstr = mConfig.optString(Config.AUTH_BASE_URI);
			String params = JsonUtils.getRequestJSON("startGameJson", callPara).toString();
			new AsyncTaskAuthentication(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlstr, 
					params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats both failed-login closure and normal closure as closed; other states count as
	 * reusable, so ObtainFacebookActiveSession keeps them.
	 */
	boolean isSessionStateClosed(Session session)
	{
		return session.getState() == SessionState.CLOSED_LOGIN_FAILED || session.getState() == SessionState.CLOSED;
	}
    
	/**
	 * Restarts the step that needs a session or permission for the given action; there is no
	 * default branch, so other types do nothing.
	 */
	void OnClickPGRetry(RequestType t) {
		switch (t) {
		case FACEBOOK_AUTH:
			FacebookAuth();
			break;
		case FACEBOOK_SHARE_TO_TIMELINE:
			RquestNewPublishFeedPermissions();
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			RquestNewReadUserFriendsPermissions();
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			SendFacebookGameRequests();
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			QueryFacebookGameRequests();
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS: 
			DeleteFacebookGameRequests();
			break;	
		}
	}
	
	String getPGRDialogTitle(RequestType t) {
		String title;
		switch (t) {
		case FACEBOOK_AUTH:
			title = "Auth Facebook";
			break;
		case FACEBOOK_SHARE_TO_TIMELINE:
			title = "Share To Facebook Timeline";
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			title = "Query Facebook App Friends";
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			title = "Send Facebook Game Requests";
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			title = "Query Facebook Game Requests";
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS:
			title = "Delete Facebook Game Requests";
			break;
		default:
			title = "Warning";
			break;
		}
		return title;
	}
	
	/**
	 * Leaves pendingBundle intact; only FacebookShareDialog clears the bundle together with the
	 * action.
	 */
	void ResetPendingAction() {
		PassportLog.debug(TAG, "ResetPendingAction>pendingBundle:" + pendingBundle);
		pendingAction = RequestType.NONE;
	}
	
	/**
	 * The alert cannot be dismissed except by its single button labelled Cancel, which re-enables
	 * the sign-in buttons and drops the pending action; no Callback result is sent.
	 */
	void handlePermissionNotGranted() {
		final RequestType t = pendingAction;
		new AlertDialog.Builder(mCurrContext)
				.setTitle(getPGRDialogTitle(t))
				.setMessage("Permission not granted!")
				.setCancelable(false)
				.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								enablleAuthButton();
								ResetPendingAction();
							}
						})
				.show();
	}
	
	/**
	 * A closed session reports failure for the action, Facebook auth as message 182 and the Graph
	 * actions as 195 with the action type in the payload; otherwise the matching request is issued
	 * on the now-usable session.
	 */
	void handlePendingAction() {
		
		PassportLog.debug(TAG, "handlePendingAction>pendingAction:" + pendingAction);
		RequestType previouslyPendingAction = pendingAction;
		// We need to reset pendingAction before we make the API call to avoid
		// being in an infinite loop
		ResetPendingAction();

		Session session = Session.getActiveSession();
		
		// Obtained once up front so each closed-session branch only fills obj and sends it.
		Message errorMessage = uiHandler.obtainMessage(195);

		switch (previouslyPendingAction) {
		case FACEBOOK_AUTH:
			if (isSessionStateClosed(session)) {
				uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, session + "", null)));
			} else {
				// make request to the /me API
				NewMeRequest();
			}
			break;
		case FACEBOOK_SHARE_TO_TIMELINE:
			if (isSessionStateClosed(session)) {
				// we can't get the session opened.
				errorMessage.obj = new Result(2, session + "", new Object[] { RequestType.FACEBOOK_SHARE_TO_TIMELINE, null });
				uiHandler.sendMessage(errorMessage);
			} else {
				NewPublishFeedRequest();
			}
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			if (isSessionStateClosed(session)) {
				// we can't get the session opened.
				errorMessage.obj = new Result(2, session + "", new Object[] { RequestType.FACEBOOK_QUERY_APP_FRIENDS, null });
				uiHandler.sendMessage(errorMessage);
			} else {
				NewMyFriendsRequest();
			}
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			if (isSessionStateClosed(session)) {
				// we can't get the session opened.
				errorMessage.obj = new Result(2, session + "", new Object[] { RequestType.FACEBOOK_SEND_GAME_REQUESTS, null });
				uiHandler.sendMessage(errorMessage);
			} else {
				SendFacebookGameRequests();
			}
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			if (isSessionStateClosed(session)) {
				// we can't get the session opened.
				errorMessage.obj = new Result(2, session + "", new Object[] { RequestType.FACEBOOK_QUERY_GAME_REQUESTS, null });
				uiHandler.sendMessage(errorMessage);
			} else {
				QueryFacebookGameRequests();
			}
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS:
			if (isSessionStateClosed(session)) {
				// we can't get the session opened.
				errorMessage.obj = new Result(2, session + "", new Object[] { RequestType.FACEBOOK_DELETE_GAME_REQUESTS, null });
				uiHandler.sendMessage(errorMessage);
			} else {
				DeleteFacebookGameRequests();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by session opens, permission requests and uiHelper, so every session state change
	 * funnels through onSessionStateChange.
	 */
	Session.StatusCallback facebookCallback = new Session.StatusCallback()
	{
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Receives the native share dialog outcome through uiHelper.onActivityResult; both paths
	 * report as message 183.
	 */
	FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
	{
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
		{
			PassportLog.debug(TAG, "dialogCallback:" + String.format("Error: %s", error.toString()));
			PassportLog.debug(TAG, "dialogCallback>onError>pendingCall:" + pendingCall);
			PassportLog.debug(TAG, "dialogCallback>onError>error:" + error);
			PassportLog.debug(TAG, "dialogCallback>onError>data:" + data);
			
			uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, error.getMessage(), null)));
		}

		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
		{
			PassportLog.debug(TAG, "dialogCallback:Success!");
			PassportLog.debug(TAG, "dialogCallback>onComplete>pendingCall:" + pendingCall);
			PassportLog.debug(TAG, "dialogCallback>onComplete>data:" + data);
			JSONObject ret = new JSONObject();
			// Copies each returned Bundle entry into JSON; a value that JSONObject rejects, such
			// as a non-finite double, is skipped.
			for (String key : data.keySet()) {
				try {
					ret.put(key, data.get(key));
				} catch (Exception e) {
				}
    		}
			uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!", ret.toString())));
		}
	};

	/**
	 * OPENING is ignored because the session is not usable yet. A cancel or authorization error
	 * while an action waits shows the permission alert; every other state, including other errors,
	 * goes to handlePendingAction, which checks for closure itself.
	 */
	void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		if (state != SessionState.OPENING) {
			
			PassportLog.debug(TAG, "onSessionStateChange : " + session);
			// When the session state changes, check for pending actions and act
			// on those.
			if (pendingAction != RequestType.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
				// The requested permissions were not granted.
				handlePermissionNotGranted();			
			} else {
				// For other cases, try to handle pending action if any exists.
				handlePendingAction();
			}
		}
	}

	/**
	 * The host must forward activity results here. The Facebook session and uiHelper see each
	 * result first, then the request code selects the Plus, share, Games or in-app billing
	 * handling.
	 */
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data)
	{
		PassportLog.debug(TAG, "onActivityResult:" + requestCode + "," + responseCode + "," + data);

		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, responseCode, data);
		}

		uiHelper.onActivityResult(requestCode, responseCode, data, dialogCallback);

		switch (requestCode) {
		// On RESULT_OK the Plus client is connected again so the resolved sign-in can finish; any
		// other code reports message 182 with status 1 and the text Google+ Auth Canceled.
		case RC_SIGN_IN_PLUS:
			if (responseCode == Activity.RESULT_OK) {
				PassportLog.debug(TAG, "mConnectionResult4:" + mConnectionResult);
				// If the error resolution was not successful we should not
				// resolve further.
				if (responseCode != Activity.RESULT_OK) {
					mShouldResolve = false;
				}
				mIsResolving = false;
				mGoogleApiClient_Plus.connect();
			} else {
				// else persist an error and return.
				PassportLog.debug(TAG, "mConnectionResult5:" + mConnectionResult);
				uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(1, "Google+ Auth Canceled!",
						null)));
			}
			break;
		// Only RESULT_OK reports share success; other codes send no message but still close the
		// account dialog.
		case 191: {
			// facebook share
			if (responseCode == Activity.RESULT_OK) {
				uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!", null)));
			}
			dismissMainDialog();
		}
			break;			
		// A declined Games sign-in disables Games in mConfig, so later calls to
		// initGoogleApiClient_Games skip the automatic connect.
		case RC_SIGN_IN_GAMES:
			if (responseCode == Activity.RESULT_OK) {
				// Otherwise, we were signed in normally
				mGoogleApiClient_Games.connect();
			} else { 
				mConfig.setGooglePlayGameEnabled(false);
			}
			break;
		// After 10001 the client is dropped and Games disabled; doShowAchievements and
		// doShowLeaderboards can rebuild it only once Games is enabled again.
		case RC_UNUSED_GAMES:
			if (responseCode == 10001) { // reconnect required
				mGoogleApiClient_Games = null;
				mConfig.setGooglePlayGameEnabled(false);
			}
			break;
		case 188: // google in-app billing
			// Code 188 is the one launchPurchaseFlow uses; IabHelper decides whether the result
			// belongs to its purchase and then calls the purchase listener.
			if (mHelper != null && !mHelper.handleActivityResult(requestCode, responseCode, data)) {
				PassportLog.debug(TAG, "onActivityResult mHelper not handled.");
			} else {
				PassportLog.debug(TAG, "onActivityResult handled by IABUtil.");
			}
			break;
		default:
			break;
		}
	}

	/* Facebook Share */

	public void doShare(Bundle requestParams)
	{
		// Does nothing unless sharing is enabled. share_way api posts through the Graph API,
		// dialog, the default, tries the native share dialog first, and any other value only
		// records the pending action and parameters.
		if (mConfig.isFacebookShareEnabled()) {
			pendingAction = RequestType.FACEBOOK_SHARE_TO_TIMELINE;
			pendingBundle.clear();
    		
	        if (requestParams != null) {
	        	pendingBundle.putAll(requestParams);
	        }
	        
	        PassportLog.debug(TAG, "doRequest>requestType:" + RequestType.FACEBOOK_SHARE_TO_TIMELINE + ",requestParams:" + requestParams );
	    	// The value is matched ignoring case, so API and Dialog also work.
	    	String share_way = pendingBundle.getString("share_way", "dialog");
	    	if (share_way.equalsIgnoreCase("api")) {
	    		ShareToFacebookTimeline();
	    	} else if (share_way.equalsIgnoreCase("dialog")) {
	    		FacebookShareDialog();
	    	}
		}
	}

	/* Facebook API */

	public void doRequest(RequestType requestType, Bundle requestParams)
	{
        // The action and parameters are recorded before dispatch because flows that must first
        // open a session or ask for permission resume from pendingAction and pendingBundle in
        // handlePendingAction. NONE and FACEBOOK_AUTH only record.
        pendingBundle.clear();
		pendingAction = requestType;
        
        if (requestParams != null) {
	        pendingBundle.putAll(requestParams);
        }
        
        PassportLog.debug(TAG, "doRequest>requestType:" + requestType + ",requestParams:" + requestParams );

		switch (requestType) {
		case NONE:
			break;
		case FACEBOOK_AUTH:
			break;
		case FACEBOOK_SHARE_TO_TIMELINE:
			if (mConfig.isFacebookShareEnabled()) {
				String share_way = pendingBundle.getString("share_way", "dialog");
		    	if (share_way.equalsIgnoreCase("api")) {
		    		ShareToFacebookTimeline();
		    	} else if (share_way.equalsIgnoreCase("dialog")) {
		    		FacebookShareDialog();
		    	}
			}
			break;
		case FACEBOOK_QUERY_APP_FRIENDS:
			QueryFacebookAppFriends();
			break;
		case FACEBOOK_SEND_GAME_REQUESTS:
			SendFacebookGameRequests();
			break;
		case FACEBOOK_QUERY_GAME_REQUESTS:
			QueryFacebookGameRequests();
			break;
		case FACEBOOK_DELETE_GAME_REQUESTS:
			DeleteFacebookGameRequests();
			break;
		default:
			break;
		}
	}

	// 删除 App Requests
	void DeleteFacebookGameRequests()
	{
		// An open session deletes at once; otherwise the session is opened for read and
		// handlePendingAction issues the delete after the state change.
		PassportLog.debug(TAG, "DeleteFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			NewDeleteGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}

	// 获取发来的App Requests
	void QueryFacebookGameRequests()
	{
		// Same open-or-resume pattern as the delete: the query runs now or after
		// handlePendingAction sees an open session.
		PassportLog.debug(TAG, "QueryFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			NewQueryGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}

	// 发起App Requests
	void SendFacebookGameRequests()
	{
		// Same pattern; on the resume path handlePendingAction calls this method again, which now
		// finds the session open.
		PassportLog.debug(TAG, "SendFacebookGameRequests:");
		Session session = ObtainFacebookActiveSession();
		if (session.isOpened()) {
			NewSendGameRequests();
		} else {
			OpenFacebookSessionForRead();
		}
	}

	// 分享故事到Timeline
	void ShareToFacebookTimeline()
	{
		// Three stages: open the session with publish_actions, or ask for that permission on an
		// open session, or post when it is granted. The first two resume through facebookCallback
		// and handlePendingAction, which calls NewPublishFeedRequest.
		PassportLog.debug(TAG, "ShareToFacebookTimeline:");

		Session session = ObtainFacebookActiveSession();
		PassportLog.debug(TAG, "session.isOpened:" + session.isOpened() + //
				", hasPublishPermission:"
				+ hasPublishPermission(session));
		if (session.isOpened()) {
			// publish_actions
			if (hasPublishPermission(session)) {
				// User Sends Story in App
				NewPublishFeedRequest();
			} else {
				// request new Facebook Permissions.
				RquestNewPublishFeedPermissions();
			}
		} else {
			// 发布分享 // publish user's feed.
			OpenFacebookSessionForPublish(publish_actions);
		}
	}

	// 查询App的好友
	void QueryFacebookAppFriends()
	{
		// Same staging with user_friends: open the session with it, request it on an open session,
		// or query friends once it is granted.
		PassportLog.debug(TAG, "QueryFacebookAppFriends:");
		
		Session session = ObtainFacebookActiveSession();
		PassportLog.debug(TAG, "session.isOpened:" + session.isOpened() + ", hasQueryAppFriendsPermission:" + hasQueryAppFriendsPermission(session));
		if (session.isOpened()) {
			// user_friends
			if (hasQueryAppFriendsPermission(session)) {
				NewMyFriendsRequest();
			} else {
				// request new Facebook Permissions.
				RquestNewReadUserFriendsPermissions();
			}
		} else {
			// 获取授权
			OpenFacebookSessionForRead(user_friends);
		}
	}

	/**
	 * Sends DELETE to the Graph root with pendingBundle as its parameters. The raw response must
	 * parse as a JSON object, otherwise the Result has status 2 with the parse error's message.
	 */
	void NewDeleteGameRequests()
	{
		PassportLog.debug(TAG, "NewDeleteGameRequests>pendingBundle:" + pendingBundle);
        new Request(Session.getActiveSession(), //
        		"/", //
        		pendingBundle, //
        		HttpMethod.DELETE, //
        		new Request.Callback() {

					public void onCompleted(Response response) { 
						PassportLog.debug(TAG,
								"onCompleted.response:"
										+ response);
						PassportLog.debug(
								TAG,
								"NewDeleteGameRequests onCompleted response.getRawResponse:"
										+ response.getRawResponse());
						RequestType requestType = RequestType.FACEBOOK_DELETE_GAME_REQUESTS;
						try {
							String message = response.getRawResponse();
							JSONObject ret = new JSONObject(message);
							uiHandler.sendMessage(uiHandler.obtainMessage(195,
									new Result(0, "Success!", new Object[] { requestType, ret.toString() })));
						} catch (Exception e) {
							uiHandler.sendMessage(uiHandler.obtainMessage(195,
									new Result(2, e.getMessage(), new Object[] { requestType, null })));
						}
					}
				}
        ).executeAsync(); 
	}
	
	/**
	 * The fields parameter limits each returned request to these properties; a null or non-JSON
	 * raw response lands in the catch and is reported with status 2.
	 */
	void NewQueryGameRequests()
	{
		PassportLog.debug(TAG, "NewQueryGameRequests:");
        Bundle params = new Bundle();
        params.putString("fields", "action_type,message,object,from,data");
		new Request(Session.getActiveSession(), "/me/apprequests", params,
				HttpMethod.GET, new Request.Callback()
				{

					public void onCompleted(Response response)
					{
						PassportLog.debug(TAG,
								"NewQueryGameRequests onCompleted response.getRawResponse:"
										+ response.getRawResponse());
						RequestType requestType = RequestType.FACEBOOK_QUERY_GAME_REQUESTS;
						try {
							String message = response.getRawResponse();
							JSONObject ret = new JSONObject(message);
							uiHandler.sendMessage(uiHandler.obtainMessage(195,
									new Result(0, "Success!", new Object[] { requestType, ret.toString() })));
						} catch (Exception e) {
							uiHandler.sendMessage(uiHandler.obtainMessage(195,
									new Result(2, e.getMessage(), new Object[] { requestType, null })));
						}
					}
				}).executeAsync();
	}

	/**
	 * A returned request id means success, with every returned value copied into JSON; no id, or
	 * FacebookOperationCanceledException, is reported as status 1, and any other error as status
	 * 2, all through message 195.
	 */
	void NewSendGameRequests()
	{
		PassportLog.debug(TAG, "NewSendGameRequests>pendingBundle:" + pendingBundle);

		WebDialog requestsDialog = (
				new WebDialog.RequestsDialogBuilder(
						mCurrActivity,
						Session.getActiveSession(),
						pendingBundle
				)
		).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {
		
					public void onComplete(Bundle values, FacebookException error) {
						PassportLog.debug(TAG, "NewSendGameRequests>onComplete>values:" + values);
						Message message = uiHandler.obtainMessage(195);
						RequestType requestType = RequestType.FACEBOOK_SEND_GAME_REQUESTS;
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								message.obj = new Result(1, "Request cancelled", new Object[] {requestType, null});
							} else {
								message.obj = new Result(2, "Network Error", new Object[] {requestType, null});
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								JSONObject ret = new JSONObject();
								Set<String> keys = values.keySet();
								for (String key : keys) {
									try {
										ret.put(key, values.get(key));
									} catch (JSONException e) {
									}
				        		}
								message.obj = new Result(0, "Request sent", new Object[] {requestType, ret.toString()});
							} else {
								message.obj = new Result(1, "Request cancelled", new Object[] {requestType, null});
							}
						}
						uiHandler.sendMessage(message);
					}
					
        		})
        		.build()
        ;
		requestsDialog.show();
	}
	
	/**
	 * Adds the configured app link and makes a relative picture absolute by prefixing the CDN
	 * path, so icons/a.png becomes the CDN path followed by icons/a.png, while any value
	 * containing http in any case is kept. These changes are written into pendingBundle itself.
	 * share_way api then posts to /me/feed and dialog shows the feed web dialog, both reporting
	 * message 183.
	 */
	void NewPublishFeedRequest()
	{
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG, "NewPublishFeedRequest.session:" + session + " pendingBundle:" + pendingBundle);
        pendingBundle.putString("link", mConfig.getFacebookAppLink());
        if (pendingBundle.containsKey("picture")) {
       		String iconFilePath = pendingBundle.getString("picture");
       		if (!iconFilePath.toLowerCase().contains("http")) {
       			pendingBundle.putString("picture", mConfig.getAppCDNPath() + iconFilePath);
       		}
        } else {
			PassportLog.debug(TAG, "Error when share: 'picture' parameter not found!");
        }
        
		PassportLog.debug(TAG, "NewPublishFeedRequest.pendingBundle:" + pendingBundle);
    	String share_way = pendingBundle.getString("share_way", "dialog");
    	if (share_way.equalsIgnoreCase("api")) {
    		// Sharing via the Facebook SDK
			new Request(session, "/me/feed", pendingBundle, HttpMethod.POST, 
					new Request.Callback() {
						public void onCompleted(Response response) {
							PassportLog.debug(TAG, "NewPublishFeedRequest onCompleted response.getRawResponse:"
									+ response.getRawResponse());
							try {
								String message = response.getRawResponse();
								JSONObject ret = new JSONObject(message);
								uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!", ret.toString())));
							} catch (Exception e) {
								uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, e.getMessage(), null)));
							}
						}
					}
			).executeAsync();
    	} else if (share_way.equalsIgnoreCase("dialog")) {
    		// Create and show the feed dialog
    		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mCurrContext, session, pendingBundle))//
    				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						public void onComplete(Bundle values,
								FacebookException error) {
							PassportLog.debug(TAG, "NewPublishFeedRequest>onComplete>values:" + values);
							if (error == null) {
								// When the story is posted, echo the success
								// and the post Id.
								final String postId = values.getString("post_id");
								if (postId != null) {
									JSONObject ret = new JSONObject();
									try {
										ret.put("post_id", postId);
									} catch (JSONException e) {
									}
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Posted Successfully!", ret.toString())));
								} else {
									// User clicked the Cancel button
									uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(1, "Post canceled", null)));
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								// User clicked the "x" button
								uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(1, error.getMessage(), null)));
							} else {
								// Generic, ex: network error
								uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, error.getMessage(), null)));
							}
						}

    				})
					.build()
					;
    		feedDialog.show();
    	}
	}
	
	// The Share Dialog; falls back to the Share API when it cannot be presented.
	void FacebookShareDialog()
	{
		// Building from a copy keeps pendingBundle unchanged for ShareToFacebookTimeline in the
		// catch, which needs the original parameters.
		try {
			PassportLog.debug(TAG, "canPresentShareDialog:" + FacebookDialog.canPresentShareDialog(mAppContext,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG));
			// A missing builder (no picture) also ends up in the fallback below.
			FacebookDialog shareDialog = createShareDialogBuilderForLink(new Bundle(pendingBundle)).build();
			if (shareDialog != null) {
				// Display the share Dialog.
				uiHelper.trackPendingDialogCall(shareDialog.present());
			}
			// After presenting, the outcome arrives through dialogCallback rather than
			// handlePendingAction, so the action and bundle can be cleared now.
			ResetPendingAction();
			pendingBundle.clear();
		} catch (Exception e) {
			ShareToFacebookTimeline();// Share via the Facebook SDK instead
		}
	}

	/**
	 * Returns null when params lack picture and a builder otherwise. Name, caption and description
	 * are optional, the link comes from config, and the picture is handled as in
	 * NewPublishFeedRequest.
	 */
	FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink(Bundle params)
	{
		FacebookDialog.ShareDialogBuilder share = null;
		PassportLog.debug(TAG, "params:" + params);
		if (params != null) {
			share = new FacebookDialog.ShareDialogBuilder(mCurrActivity);
			if (params.containsKey("name")) {
				share.setName(params.getString("name"));
			}
			if (params.containsKey("caption")) {
				share.setCaption(params.getString("caption"));
			}
			if (params.containsKey("description")) {
				share.setDescription(params.getString("description"));
			}
			share.setLink(mConfig.getFacebookAppLink());
			if (params.containsKey("picture")) {
				String pictureUrl = params.getString("picture");
				if (pictureUrl.toLowerCase().contains("http")) {
					share.setPicture(pictureUrl);// *.png or *.jpg
					PassportLog.debug(TAG, "picture:" + pictureUrl);
				} else {
					share.setPicture(mConfig.getAppCDNPath() + pictureUrl);
					PassportLog.debug(TAG, "picture:" + mConfig.getAppCDNPath() + pictureUrl);
				}
			} else {
				PassportLog.debug(TAG, "Error when share: 'picture' parameter not found!");
				return null;// abort
			}
		}
		return share;
	}

	/**
	 * The answer arrives in facebookCallback; pendingAction must still be
	 * FACEBOOK_SHARE_TO_TIMELINE so handlePendingAction posts once the permission is granted.
	 */
	void RquestNewPublishFeedPermissions()
	{
		Session.getActiveSession().requestNewPublishPermissions(
				new Session.NewPermissionsRequest(mCurrActivity, publish_actions).setCallback(facebookCallback)//
		);
	}

	/**
	 * Asks /me/friends for names and picture sub-fields and reports the raw JSON or the parse
	 * error as message 195 for FACEBOOK_QUERY_APP_FRIENDS.
	 */
	void NewMyFriendsRequest()
	{
		Session session = Session.getActiveSession();
		PassportLog.debug(TAG, "NewMyFriendsRequest.session:" + session + " cachedFacebookGraphUser:"
				+ mFacebookGraphUser);
        Bundle params = new Bundle();
        params.putString("fields", "picture{height,is_silhouette,url,width},name");
		new Request(session, "/me/friends", params, HttpMethod.GET, new Request.Callback()
		{

			public void onCompleted(Response response)
			{
				PassportLog.debug(TAG, "NewMyFriendsRequest onCompleted response.getRawResponse:" + response.getRawResponse());
				RequestType requestType = RequestType.FACEBOOK_QUERY_APP_FRIENDS;
				try {
					String message = response.getRawResponse();
					JSONObject ret = new JSONObject(message);
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(0, "Success!", 
							new Object[] {requestType, ret.toString()})));
				} catch (Exception e) {
					uiHandler.sendMessage(uiHandler.obtainMessage(195, new Result(2, e.getMessage(), 
							new Object[] {requestType, null})));
				}
			}
		}).executeAsync();
	}

	/**
	 * The answer arrives in facebookCallback, and with FACEBOOK_QUERY_APP_FRIENDS still pending
	 * handlePendingAction runs NewMyFriendsRequest.
	 */
	void RquestNewReadUserFriendsPermissions()
	{
		Session.getActiveSession().requestNewReadPermissions(
				new Session.NewPermissionsRequest(mCurrActivity, user_friends).setCallback(facebookCallback)//
		);
	}

	/**
	 * Replaces a missing or closed active session with a new one for the configured app ID, so
	 * callers can use isOpened, openForRead or the permission requests on the result without a
	 * null check.
	 */
	Session ObtainFacebookActiveSession()
	{
		Session session = Session.getActiveSession();
		if (session == null || isSessionStateClosed(session)) {
			String fbAppId = mConfig.getFacebookAppId();
			// Create a new session
			session = new Session.Builder(mCurrContext).setApplicationId(fbAppId).build();
			// Indicate that we want subsequent requests to get this session by
			// default.
			Session.setActiveSession(session);
		}
		PassportLog.debug(TAG, "ObtainFacebookActiveSession.session:" + session);
		return session;
	}

	/**
	 * The varargs parameter shadows the field of the same name; FacebookAuth and the game request
	 * methods pass no permissions.
	 */
	void OpenFacebookSessionForRead(String... user_friends)
	{
		Session.getActiveSession().openForRead(
				new Session.OpenRequest(mCurrActivity).setPermissions(user_friends)//
						.setCallback(facebookCallback)//
		);
	}

	void OpenFacebookSessionForPublish(String... publish_actions)
	{
		Session.getActiveSession().openForPublish(
				new Session.OpenRequest(mCurrActivity).setPermissions(publish_actions)//
						.setCallback(facebookCallback)//
		);
	}

	// End Facebook

	void loadLocalConfig()
	{
		// Any read or parse failure is logged and mConfig keeps its earlier values; UDID, IMEI and
		// IMSI are then not refreshed either, because updateLocalConfig is where they are set.
		PassportLog.debug(TAG, "local config loading...");
		try {
			JSONObject config = Config.read_config(mCurrContext);
			updateLocalConfig(config);
		} catch (Exception e) {
			PassportLog.debug(TAG, "Error when read local config file: " + e.getMessage());
		}
	}

	/**
	 * Copies each Config key present with a non-empty value: the release channel as text, VERSION
	 * as the fixed string 1.0.0, and other values as a JSONArray when their text parses as one,
	 * else as the raw object. Keys absent from the JSON keep their stored values. Device
	 * identifiers are then recomputed and everything is committed.
	 */
	void updateLocalConfig(JSONObject config) throws Exception
	{
		PassportLog.debug(TAG, "local config updating...");
		// read config
		for (Config keys : Config.values()) {
			// Lookup uses the enum constant name, so the config JSON's keys must match the names
			// in Config, such as APP_ID.
			Object obj = config.opt(keys.name());
			if (obj != null && !StringUtils.isEmpty(obj.toString())) {
				switch (keys) {
				case APP_RELEASE_CHANNEL:
					mConfig.put(keys, obj.toString());
					break;
				case VERSION:
					mConfig.put(keys, "1.0.0");
					break;
				default:
					JSONArray jsonArray = null;
					try {
						// Any text that parses as an array, such as [1,2], is stored as a
						// JSONArray rather than as a string; parse failures just leave jsonArray
						// null.
						jsonArray = new JSONArray(obj.toString());
					} catch (Exception e) {
					}
					if (jsonArray == null) {
						mConfig.put(keys, obj);
					} else {
						mConfig.put(keys, jsonArray);
					}
					break;
				}
			}
		}
		// we update this value every app load.
		String _UDID = validateUDID(mCurrContext);
		mConfig.put(Config.UDID, _UDID);
		// fall back to the UDID when IMEI or IMSI is unavailable
		String _IMEI = AndroidHelper.getImei(mCurrContext);
		if(StringUtils.isEmpty(_IMEI)){
			_IMEI = _UDID;
		}
		mConfig.put(Config.IMEI, _IMEI);
		
		String _IMSI = AndroidHelper.getIMSI(mCurrContext);
		if(StringUtils.isEmpty(_IMSI)){
			_IMSI = _UDID;
		}		
		mConfig.put(Config.IMSI, _IMSI);

		mConfig.commit();

		Log.d("TIAOSHI", "Config updated from "+mConfig.optString(Config.CONFIG_SOURCE)+", debug mode is "+mConfig.optBoolean(Config.MODE_DEBUG));

	}

	/**
	 * Each call replaces the active session and uiHelper and replays onCreate with the state saved
	 * at construction, so calling it again through reInit discards an open Facebook session.
	 */
	void initFacebook() throws Exception
	{
		// facebook
		String fbAppId = mConfig.getFacebookAppId();
		PassportLog.debug(TAG, "init facebook:" + fbAppId + "|" + AndroidHelper.getKeyHash(mCurrContext));
		Session session = new Session.Builder(mCurrContext).setApplicationId(fbAppId).build();
		Session.setActiveSession(session);
		
		// Create the Facebook Lifecycle Helper.
		uiHelper = new UiLifecycleHelper(mCurrActivity, facebookCallback);
		uiHelper.onCreate(mSavedInstanceState);
	}

	/**
	 * Built only when Google login is enabled and no client exists yet; it is not connected here,
	 * because GoogleAuth connects it on demand.
	 */
	void initGoogleApiClient_Plus()
	{
		if (mConfig.isGoogleLoginEnabled() && mGoogleApiClient_Plus == null) {

			// Create the client used to sign in.
			GoogleApiClient.Builder builder_Plus = new GoogleApiClient.Builder(mCurrContext)//
					.addConnectionCallbacks(this)//
					.addOnConnectionFailedListener(this)//
					.addApi(Plus.API).addScope(new Scope("profile"));
			mGoogleApiClient_Plus = builder_Plus.build();
		}
	}
	
	/**
	 * Unlike the Plus client this connects at once, so an enabled Games feature signs in at
	 * startup, with failures going to GamesOnConnFailedListener.
	 */
	void initGoogleApiClient_Games()
	{
		if (mConfig.isGooglePlayGameEnabled()) {
			// Create the Google Api Client with access to this application's API.
        	if (mGoogleApiClient_Games == null)
        	{
	            GoogleApiClient.Builder builder_Games = new GoogleApiClient.Builder(mCurrContext)
		            .addConnectionCallbacks(GamesConnCallback)
		            .addOnConnectionFailedListener(GamesOnConnFailedListener)
		            .addApi(Games.API).addScope(Games.SCOPE_GAMES);
	            mGoogleApiClient_Games = builder_Games.build();
        	}
    		mGoogleApiClient_Games.connect();
		}
	}

	/**
	 * Reads and clears pendingDisplay before opening a screen, so a show request made while
	 * disconnected runs once after connecting; it also marks Games enabled again in config.
	 */
	GoogleApiClient.ConnectionCallbacks GamesConnCallback = new GoogleApiClient.ConnectionCallbacks()
	{
		@Override
		public void onConnected(Bundle arg0)
		{
			PassportLog.debug(TAG, "onConnected(): connected to Google APIs");
			PendingDisplay t = pendingDisplay;
			pendingDisplay = PendingDisplay.NONE;
			mConfig.setGooglePlayGameEnabled(true);
			
			// Display uncompleted actions.
			if (t == PendingDisplay.GOOGLE_ACHIEVEMENTS) {
				doShowAchievements();
			} else if (t == PendingDisplay.GOOGLE_LEADERBOARDS) {
				doShowLeaderboards();
			}
		}
	
		@Override
		public void onConnectionSuspended(int arg0)
		{
			// Reconnects straight away after a suspension.
			PassportLog.debug(TAG, "onConnectionSuspended(): attempting to connect");
			mGoogleApiClient_Games.connect();
		}
	};
	
	/**
	 * BaseGameUtils.resolveConnectionFailure is given RC_SIGN_IN_GAMES, so the resolution result
	 * comes back through onActivityResult, which reconnects on RESULT_OK and otherwise disables
	 * Games.
	 */
	GoogleApiClient.OnConnectionFailedListener GamesOnConnFailedListener = new GoogleApiClient.OnConnectionFailedListener()
	{
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
			PassportLog.debug(TAG, "onConnectionFailed(): attempting to resolve,connectionResult:" + connectionResult);
			// Try to resolve the sign in error, the result arrives in onActivityResult.
			BaseGameUtils.resolveConnectionFailure(
					mCurrActivity,
					mGoogleApiClient_Games, 
					connectionResult, 
					RC_SIGN_IN_GAMES,
					mCurrContext.getString(R.string.com_galvabex_signin_other_error)
			);
		}
	};
	
	/**
	 * The key is shortened only for the log line: a 300-character key logs as its first 10
	 * characters, three dots and its last 10. setupGoogleIAB still receives the full key from
	 * mConfig.
	 */
	void initGoogleIAB(boolean reInit)
	{
		String googleRsaKey = mConfig.getGooglePlayIABRSAKey();
		try {
			googleRsaKey = googleRsaKey.substring(0, 10) + "..." + googleRsaKey.substring(googleRsaKey.length() - 10);
		} catch (Exception e) {
		}
		PassportLog.debug(TAG, "init google iab:" + googleRsaKey);
		// Create the helper, passing it our context and the public key to
	    // verify signatures with
		setupGoogleIAB(-1, reInit);
	}

	/**
	 * Prefers the IMEI, falls back to the Android UUID, and strips hyphens, so an ID 1234-abcd
	 * becomes 1234abcd.
	 */
	String validateUDID(Context context)
	{
		String _UDID = AndroidHelper.getImei(context);

		// obtain android UUID
		if (StringUtils.isEmpty(_UDID)) {
			_UDID = AndroidHelper.getAndroidUUID(context);
		}

		if (!StringUtils.isEmpty(_UDID)) {
			_UDID = _UDID.replace("-", "");
		}
		PassportLog.debug(TAG, "UDID:" + _UDID);
		return _UDID;
	}

	/**
	 * A caller-supplied currency wins. Otherwise GOOGLE_CURRENCY, defaulting to USD, is used, and
	 * for GoogleIAB the second entry of APP_CURRENCIES replaces it when present: with
	 * ["CNY","HKD"] a Google purchase gets HKD, while a one-element array makes getString(1) throw
	 * and the earlier value stays.
	 */
	String getCurrency(BillType billType, String currency)
	{
		// default currencies
		if (StringUtils.isEmpty(currency)) {
			currency = mConfig.optString(Config.GOOGLE_CURRENCY, "USD");
			switch (billType) {
			case GoogleIAB:
				try {
					currency = mConfig.optJSONArray(Config.APP_CURRENCIES).getString(1);
				} catch (Exception e) {
				}
				break;
			case BillCenter:
				break;

			default:
				break;
			}
		}
		return currency;
	}

	/**
	 * Only accepted calls move the window: with calls at t, t+1500 and t+2500 ms the first passes,
	 * the second is refused because 1500 is not above 2000, and the third passes because 2500 is.
	 */
	boolean checkAllowRequest()
	{
		boolean flag = false;
		long currentTimeMillis = System.currentTimeMillis();
		// At least two seconds from last request.
		if (currentTimeMillis - mLastRequest > MIN_REQUEST) {
			flag = true;
			mLastRequest = currentTimeMillis;
		}
		return flag;
	}

	// Billing needs a signed in user and at most one request per two seconds.
	boolean checkAllowBilling()
	{
		boolean flag = false;
		// Without a signed-in user it replays the pending auth with the callback flag off and
		// refuses; the bill saved by doBilling is then replayed by doPendingBilling when message
		// 182 reports a plain sign-in.
		if (!User.isAuthSuccess()) {
			doPendingAuth(false);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			// At least two seconds from last request.
			if (currentTimeMillis - mLastRequestBill > MIN_REQUEST) {
				flag = true;
				mLastRequestBill = currentTimeMillis;
			}
		}
		return flag;
	}

	void resetAllowRequest()
	{
		mLastRequest = 0;
	}

	void resetAllowBilling()
	{
		mLastRequestBill = 0;
	}

	/**
	 * Merges the new account fields over the stored JSON, so keys the server omits keep their old
	 * values, then refreshes User.current from the merged copy. Invalid JSON is printed and
	 * nothing is saved.
	 */
	void saveAccount(String data)
	{
		try {
			JSONObject newData = new JSONObject(data);
			JSONObject oldData = new JSONObject();
			String temp = mConfig.optString(Config.DEFAULT_ACCOUNT);
			if (!StringUtils.isEmpty(temp)) {
				oldData = new JSONObject(temp);
			}
			
			Iterator<String> keys = newData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				oldData.put(key, newData.get(key));
			}
			
			mConfig.put(Config.DEFAULT_ACCOUNT, oldData.toString());
			mConfig.commit();
			updateCurrentUser(loadAccount());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when User.parseUser throws, which doAuth(Auth) treats as no stored account and
	 * shows the sign-in overlay.
	 */
	User loadAccount()
	{
		User user = null;
		try {
			user = User.parseUser(mConfig.optString(Config.DEFAULT_ACCOUNT));
		} catch (Exception e) {
		}
		return user;
	}

	/**
	 * User.current is reset first, so the in-memory user is gone even if storing the empty account
	 * fails.
	 */
	void clearAccount()
	{
		try {
			resetCurrentUser();
			mConfig.put(Config.DEFAULT_ACCOUNT, "");
			mConfig.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies five fields into the shared User.current instead of replacing the instance, so
	 * references held elsewhere see the new values; a null user changes nothing.
	 */
	void updateCurrentUser(User user)
	{
		if (user != null) {
			User.current.setCreateTime(user.getCreateTime());
			User.current.setId(user.getId());
			User.current.setPpid(user.getPpid());
			User.current.setLoginType(user.getLoginType());
			User.current.setThirdId(user.getThirdId());
		}
	}
	
	void dismissMainDialog() {
		if (mAccountDialog != null && mAccountDialog.isShowing()) 
		{
			mAccountDialog.dismiss();
		}
	}
	
	/**
	 * Both checks read the permissions granted on the session, so a session opened without
	 * publish_actions answers false here until RquestNewPublishFeedPermissions succeeds.
	 */
	boolean hasPublishPermission(Session session)
	{
		return session != null && session.getPermissions().contains("publish_actions");
	}

	boolean hasQueryAppFriendsPermission(Session session)
	{
		return session != null && session.getPermissions().contains("user_friends");
	}

	/**
	 * Does nothing while the session is opening. Otherwise it posts a status update when the
	 * session is open or reports failure 183 at once, and in both cases actionView is re-enabled.
	 */
	void newStatusUpdateRequest(Session session, String message, final View actionView)
	{
		if (session == null || !session.getState().equals(SessionState.OPENING)) {
			if (session != null && session.isOpened()) {
				PassportLog.debug(TAG, "newStatusUpdateRequest session:" + session);
				Request request = Request.newStatusUpdateRequest(session, message, new Request.Callback()
				{

					public void onCompleted(Response response)
					{
						PassportLog.debug(TAG, "Request .newStatusUpdateRequest onCompleted response:" + response);
						if (response.getError() == null) {
							dismissMainDialog();
							uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(0, "Success!", null)));
						} else {
							PassportLog.debug(TAG, "" + response.getError());
							uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, "response.getError():" + response.getError(), null)));
						}
						actionView.setEnabled(true);
					}
				});
				request.executeAsync();
			} else {
				actionView.setEnabled(true);
				uiHandler.sendMessage(uiHandler.obtainMessage(183, new Result(2, "newStatusUpdateRequest() session = "
						+ session, null)));
			}
		}
	}

	/**
	 * Replaces the shared User instance, unlike updateCurrentUser, so references taken earlier
	 * keep the old user.
	 */
	void resetCurrentUser()
	{
		User.current = new User();
	}

	/* Google+ */
	
	void updateButtons(boolean isSignedIn)
	{

		// On sign-in it loads the current Person and continues the pending auth: a plain login
		// through doAuth with type Google, or in link mode bindingAccount with type 4; with no
		// pending auth nothing more happens. Otherwise it toasts, re-enables the buttons and posts
		// auth failure 182.
		if (isSignedIn) {
			// Retrieve some profile information to personalize our app for the
			// user.
			mGooglePerson_Plus = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient_Plus);
			PassportLog.debug(TAG, "UpdateButtons onCompleted person:" + mGooglePerson_Plus);

			if (mPendingAuth != null) {
				if (!mPendingAuth.isLinkAction()) {
					doAuth(mPendingAuth.setAuthType(AuthType.Google));
				} else {
					bindingAccount(User.current.getPpid(), "4", mGooglePerson_Plus.getId());
				}
			}

		} else {
			if (mConnectionResult == null) {
				AndroidHelper.Toast(mCurrContext, R.string.com_galvabex_loading_status);
			} else {
				AndroidHelper.Toast(mCurrContext, R.string.com_galvabex_signed_out_status);
			}

			enablleAuthButton();

			uiHandler.sendMessage(uiHandler.obtainMessage(182, new Result(2, "Error!", AuthType.Google)));
		}
	}
	
	/* Billing */
	
	void doPendingBilling()
	{
		// Replays with the saved parameters; doBilling overwrites mPendingBill with an equal copy
		// and applies the billing rate limit again.
		if (mPendingBill != null) {
			// re try
			doBilling(mPendingBill.getServerId(), mPendingBill.getGameRoleId(), mPendingBill.getProductId(), mPendingBill.getExtraData(),
					mPendingBill.getBillType());
		}
	}

	/**
	 * The bill is saved before the check, so a call refused for lack of sign-in, or by the
	 * 2-second limit, stays stored for doPendingBilling.
	 */
	public void doBilling(String serverId, String gameRoleId, String productId, String extraData, BillType billType)
	{
		mPendingBill = new Billing(serverId, gameRoleId, productId, extraData, billType);
		if (checkAllowBilling()) {
			mAnalyticsManager.doTrack(AnalysisType.GALVABEX_PlaceOrder);
			switch (billType) {
			case BillCenter:
				billBillCenter(serverId, gameRoleId, productId, extraData);
				break;
			case GoogleIAB:
				billGoogleIAB(serverId, gameRoleId, productId, extraData);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * A missing serverId, gameRoleId, productId or extraData throws JSONException to the caller.
	 * billType is matched ignoring case: SMS does nothing, GoogleIAB goes to Google billing and
	 * any other value to the bill center.
	 */
	public void doBilling(JSONObject jSONObject) throws Exception
	{
			String serverId = jSONObject.getString("serverId");
			String gameRoleId = jSONObject.getString("gameRoleId");
			String productId = jSONObject.getString("productId");
			String extraData = jSONObject.getString("extraData");
			
			String billType = jSONObject.optString("billType", "BillCenter");
			if ("SMS".equalsIgnoreCase(billType)) {
				// SMS billing is not supported.
			} else if ("GoogleIAB".equalsIgnoreCase(billType)) {
				doBilling(serverId, gameRoleId, productId, extraData, BillType.GoogleIAB);
			} else {
				doBilling(serverId, gameRoleId, productId, extraData, BillType.BillCenter);
			}
	}
	
	public void doDeposit(String serverId, String gameRoleId, String productId, String extraData, BillType billType)
	{
		switch (billType) {
		case BillCenter:

			break;
		case GoogleIAB:

			break;
		default:
			break;
		}
	}
	
	public void doBalance(String serverId, String gameRoleId, String productId, String extraData, BillType billType)
	{
		switch (billType) {
		case BillCenter:

			break;
		case GoogleIAB:

			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks BASE_URI for the product's pay configuration with the SIM operator as plmn; serverId,
	 * gameRoleId, productId and extraData are passed on to AsyncTaskBillCenter along with the
	 * request.
	 */
	void billBillCenter(String serverId, String gameRoleId, String productId, String extraData)
	{
		PassportLog.debug(TAG, "billBillCenter(serverId:" + serverId + ",gameRoleId:" + gameRoleId + ",productId:" + productId
				+ ",extraData:" + extraData + ")");

		try {
			
			JSONObject callPara = new JSONObject();
			callPara.putOpt("sName", mConfig.optString(Config.APP_ID));
			callPara.putOpt("productId", productId);
			// optional
			String simOperator = getMyOperator();
			PassportLog.debug(TAG, "Sim Operator:" + simOperator);
			callPara.putOpt("plmn", simOperator);
			
			String urlStr = mConfig.optString(Config.BASE_URI);
			String params = JsonUtils.getRequestJSON("GetPayProductConfig", callPara).toString();
			
			new AsyncTaskBillCenter(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlStr, 
					params, 
					serverId, 
					gameRoleId, 
					productId, 
					extraData); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void billGoogleIAB(String gameServerId, String gameRoleId, String productId, String extraData)
	{
		billGoogleIAB(gameServerId, gameRoleId, productId, null, extraData);
	}

	/**
	 * If the helper is not set up yet, setup runs first with action 188 and these arguments, and
	 * then calls the four-argument overload, which passes a null currency again. Once set up it
	 * queries inventory: an owned copy of the product is sent for server-side consumption with
	 * havenext true, otherwise the purchase flow starts.
	 */
	void billGoogleIAB(final String gameServerId, final String gameRoleId, final String productId, String sCurrency, final String cparam)
	{
		if (mConfig.isGooglePlayIABEnabled()) {
			
			final String currency = getCurrency(BillType.GoogleIAB, sCurrency);
			
			PassportLog.debug(TAG, "billGoogleIAB(gameServerId:" + gameServerId + ",gameRoleId:" + gameRoleId + ",productId:"
					+ productId + ",currency:" + currency + ",extraData:" + cparam + ")");

			if (!mIabHelperIsEnabled) {
				// Do iab initialize, then bill again
				setupGoogleIAB(188, false, gameServerId, gameRoleId, productId, cparam);
			} else {
				AndroidHelper.showProgressDialog(mCurrContext, "Checking...");
				mHelper.flagEndAsync();
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(IabResult result, Inventory inv)
					{
						AndroidHelper.dismissProgressDialog();
						PassportLog.debug(TAG, "onQueryInventoryFinished(),result:" + result + ",Owned.size:"
								+ inv.getAllOwnedSkus().size());
						if (result.isFailure()) {
							uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(), null)));
						} else {

							// The fields are set on a fresh Purchase or on a copy of the owned
							// one; launchPurchaseFlow reads them to build the developer payload.
							Purchase purchase = new Purchase();
							
							// an already owned item is consumed before buying again
							Purchase ownedSku = inv.getPurchase(productId);
							if (ownedSku != null) {
								purchase = new Purchase(ownedSku);
							} 

							purchase.setmGName(mConfig.optString(Config.APP_ID));
							purchase.setServerId(gameServerId);
							purchase.setSource(User.current.getPpid());
							purchase.setUID(gameRoleId);
							purchase.setSku(productId);
							purchase.setCurrency(currency);
							purchase.setCparam(cparam);

							if (ownedSku != null) {
								launchConsumeFlow(purchase, true);
							} else {
								launchPurchaseFlow(purchase);
							}

						}
					}
				});
			}
		}
	}

	/**
	 * Reports only success or failure as message 185 with no Billing, so handleMessage skips
	 * tracking for it.
	 */
	public void QueryGoogleIABOwnedPurchases()
	{
		PassportLog.debug(TAG, "QueryGoogleIABOwnedPurchases()...");
		if (mIabHelperIsEnabled) {
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(mQueryFinishedListener);
		} else {
			// Do iab initialize and then query
			setupGoogleIAB(1884, false);
		}
	}

	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{

		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			PassportLog.debug(TAG, result.toString());
			if (result.isFailure()) {
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(), null)));
			} else {
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, result.getMessage(), null)));
			}
		}
	};

	/**
	 * Runs setup first with action 1881 when needed; the consume result is reported as message 185
	 * without a Billing.
	 */
	public void ConsumeGoogleIABOwnedPurchase(Purchase purchase)
	{
		PassportLog.debug(TAG, "ConsumeGoogleIABOwnedPurchase(" + purchase + ")...");
		if (mIabHelperIsEnabled) {
			mHelper.flagEndAsync();
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} else {
			// Do iab initialize and then consume
			setupGoogleIAB(1881, false, purchase);
		}
	}

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			PassportLog.debug(TAG, result.toString());
			if (result.isFailure()) {
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(), null)));
			} else {
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, result.getMessage(), null)));
			}
		}
	};

	/**
	 * Queries inventory and hands every owned purchase to AsyncTaskIABMultiConsume; a failed query
	 * sends no message. mConsumeErrorList is emptied before each run.
	 */
	public void ConsumeGoogleIABOwnedPurchases()
	{
		PassportLog.debug(TAG, "ConsumeGoogleIABOwnedPurchases()...");
		if (mIabHelperIsEnabled) {
			// Clear exist Purchase.
			mConsumeErrorList.clear();
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					PassportLog.debug(TAG, "onQueryInventoryFinished(),result:" + result + ",Owned.size:"
							+ inv.getAllOwnedSkus().size());
					if (result.isSuccess()) {
						launchConsumeMultiFlow(inv.getAllPurchases());
					}
				}
			});
		} else {
			// Do iab initialize and then consume
			setupGoogleIAB(1882, false);
		}
	}

	/**
	 * The developer payload joins serverId, source (the user's ppid), UID (the game role), sku,
	 * currency and cparam with the U+2507 separator. CommitGoogleIAB splits on the same character
	 * and reads fields 0 to 5 in this order, so both must change together.
	 */
	void launchPurchaseFlow(Purchase purchase)
	{
		mHelper.flagEndAsync();
		mHelper.launchPurchaseFlow(mCurrActivity, purchase.getSku(), "inapp", 188, //
				new IabHelper.OnIabPurchaseFinishedListener()
				{
					public void onIabPurchaseFinished(IabResult result, Purchase ownedPurchase)
					{
						PassportLog.debug(TAG, "onIabPurchaseFinished(),result:" + result + ",ownedPurchase:"
								+ ownedPurchase);
						if (result.isFailure()) {
							if (result.getResponse() == -1005) { // user cancelled
								uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(1, result.getMessage(), null)));
							} else {
								uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, result.getMessage(), null)));
							}
						} else {
							// consume the item after a successful purchase!
							launchConsumeFlow(ownedPurchase, false);
						}
					}
				}, 
				new StringBuilder(String.valueOf(purchase.getServerId()))//
				.append("\u2507").append(purchase.getSource())//
				.append("\u2507").append(purchase.getUID())//
				.append("\u2507").append(purchase.getSku())//
				.append("\u2507").append(purchase.getCurrency())//
				.append("\u2507").append(purchase.getCparam())//
				.toString());
		
	}

	/**
	 * Hands the purchase to AsyncTaskIABConsume with BILL_BASE_URI; only a failure to start the
	 * task is reported here, as message 185 with status 2.
	 */
	void launchConsumeFlow(Purchase purchase, boolean havenext)
	{
		try {
			String urlStr = mConfig.optString(Config.BILL_BASE_URI);
			new AsyncTaskIABConsume(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlStr, 
					purchase, 
					havenext);
		} catch (Exception e) {
			uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, e.getMessage(), null)));
		}
	}

	void launchConsumeMultiFlow(List<Purchase> purchases)
	{
		try {
			String urlStr = mConfig.optString(Config.BILL_BASE_URI);
			new AsyncTaskIABMultiConsume(this).executeOnExecutor(Executors.newCachedThreadPool(), 
					urlStr, 
					purchases);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// A "SimOperator" entry in the debug file on the SD card overrides the SIM operator.
	String getMyOperator()
	{
		// The debug file is read from the external storage root; a missing or unreadable file only
		// prints its exception.
		String simOperator = AndroidHelper.getSimOperator(mCurrContext);
		String debugSimOperator = null;
		try {
			File debug = new File(AndroidHelper.getExtraSDRoot() + "/galvabex/", "debug");
			String readString = Http.readFile(debug);
			JSONObject json = new JSONObject(readString);
			debugSimOperator = json.optString("SimOperator");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the device SIM operator and then to -1, so the returned value is never
		// empty.
		if (StringUtils.isEmpty(debugSimOperator)) {
			if (!StringUtils.isEmpty(simOperator)) {
				debugSimOperator = simOperator;
			} else {
				debugSimOperator = "-1";
			}
		}
		return debugSimOperator;
	}

	/**
	 * Set true after a successful setup; the billing entry points check it to choose between
	 * acting now and running setup first.
	 */
	boolean mIabHelperIsEnabled;

	/**
	 * Creates a helper when forced or missing, starts asynchronous setup, and on success runs the
	 * deferred action named by pendingIabAction with its arguments: 188 bill, 1884 query, 1881
	 * consume one, 1882 consume all, while -1 and other codes run nothing. A failure only stores
	 * its message in IABSetupResult, so the deferred action is dropped without a callback.
	 */
	void setupGoogleIAB(final int pendingIabAction, boolean reInit, final Object... pendingIabParams)
	{
		if (reInit || mHelper == null) {
			mHelper = new IabHelper(mCurrContext, mConfig.getGooglePlayIABRSAKey());
		}
		if (mHelper != null) {
			mHelper.enableDebugLogging(false);
			// Start setup. This is asynchronous and the specified listener will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					PassportLog.debug(TAG, "Setup finished.");
					if (result.isFailure()) {
						// Oh noes, there was a problem.
						PassportLog.debug(TAG, "Problem setting up in-app billing: " + result);
						IABSetupResult = result.getMessage();
					} else {
						// Hooray, IAB is fully set up!
						PassportLog.debug(TAG, result.toString());
						mIabHelperIsEnabled = true;
						// run the action that was waiting for the setup
						switch (pendingIabAction) {
						case 188:
							// The varargs come back as Objects and are turned into strings with +
							// "", so a null extra data arrives as the text null.
							billGoogleIAB(pendingIabParams[0] + "", pendingIabParams[1] + "", pendingIabParams[2] + "", pendingIabParams[3] + "");
							break;
						case 1884:
							QueryGoogleIABOwnedPurchases();
							break;
						case 1881:
							ConsumeGoogleIABOwnedPurchase((Purchase) pendingIabParams[0]);
							break;
						case 1882:
							ConsumeGoogleIABOwnedPurchases();
							break;
						}
					}
				}
			});
		} else {
			uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, "IAB Initialization Error!", null)));
		}
	}
	
	void removePendingAuth() {
		mPendingAuth = null;
	}
	
	void removePendingBill() {
		mPendingBill = null;
	}
	
	/* ~Google+ */
	
	/* Achievements */

	void onSignInButtonClicked() {
		// start the asynchronous sign in flow
		mGoogleApiClient_Games.connect();
	}

	/**
	 * Each step has its own try because the client may be null or disconnected, which keeps the
	 * call from onDestroy from throwing.
	 */
	void onSignOutButtonClicked() {
		// sign out
		try {
			Games.signOut(mGoogleApiClient_Games);
		} catch (Exception e) {
		}
		try {
			if (mGoogleApiClient_Games.isConnected()) {
				mGoogleApiClient_Games.disconnect();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Refers to the Games client only, not to Plus or Facebook sign-in.
	 */
	public boolean isSignedIn() {
		return (mGoogleApiClient_Games != null && mGoogleApiClient_Games.isConnected());
	}

	public void onShowAchievementsRequested() {
		if (isSignedIn()) {
			mCurrActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient_Games), RC_UNUSED_GAMES);
		} else {
			BaseGameUtils.makeSimpleDialog(mCurrActivity, "Please sign in to view achievements.").show();
		}
	}

	public void onShowLeaderboardsRequested() {
		if (isSignedIn()) {
			mCurrActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient_Games),
					RC_UNUSED_GAMES);
		} else {
			BaseGameUtils.makeSimpleDialog(mCurrActivity, "Please sign in to view leaderboards.").show();
		}
	}

	/**
	 * When not connected it records the screen in pendingDisplay and connects, and
	 * GamesConnCallback opens it after connecting. If Games is disabled in config and no client
	 * exists, nothing opens.
	 */
	public void doShowAchievements() {
		if (isSignedIn()) {
			mCurrActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient_Games), RC_UNUSED_GAMES);
		} else {
			pendingDisplay = PendingDisplay.GOOGLE_ACHIEVEMENTS;
			initGoogleApiClient_Games();
			if (mGoogleApiClient_Games != null) {
				mGoogleApiClient_Games.connect();
			}
		}
	}
	
	public void doShowLeaderboards() {
		if (isSignedIn()) {
			mCurrActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient_Games),
					RC_UNUSED_GAMES);
			
		} else {
			pendingDisplay = PendingDisplay.GOOGLE_LEADERBOARDS;
			initGoogleApiClient_Games();
			if (mGoogleApiClient_Games != null) {
				mGoogleApiClient_Games.connect();
			}
		}
	}
	
	public void achievementUnlock(int achievementStringId, String achievementFallbackString)
	{
		achievementUnlock(mCurrContext.getString(achievementStringId), achievementFallbackString);
	}
	
	/**
	 * When Games is not connected the fallback text is toasted instead, and the unlock is not
	 * queued for later.
	 */
	public void achievementUnlock(String achievement, String achievementFallbackString)
	{
		if (isSignedIn()) {
			Games.Achievements.unlock(mGoogleApiClient_Games, achievement);
		} else {
			if (!StringUtils.isEmpty(achievementFallbackString)) {
				Toast.makeText(mCurrContext, achievementFallbackString, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void achievementIncrement(int achievementStringId, int numberOfSteps, String achievementFallbackString)
	{
		achievementIncrement(mCurrContext.getString(achievementStringId), numberOfSteps, achievementFallbackString);
	}

	public void achievementIncrement(String achievement, int numberOfSteps, String achievementFallbackString)
	{
		if (isSignedIn()) {
			Games.Achievements.increment(mGoogleApiClient_Games, achievement, numberOfSteps);
		} else {
			if (!StringUtils.isEmpty(achievementFallbackString)) {
				Toast.makeText(mCurrContext, achievementFallbackString, Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressWarnings("unused")
	void achievementToast(String achievement) {
		// Only show toast if not signed in. If signed in, the standard
		// Google Play
		// toasts will appear, so we don't need to show our own.
		if (!isSignedIn()) {
			Toast.makeText(mCurrContext, "Achievement: " + achievement, Toast.LENGTH_LONG) .show();
		}
	}

	/* ~Achievements */

    
    String CommitGoogleIAB(String urlStr, Object purchase) {
    	// Splits the developer payload built in launchPurchaseFlow, posts inGooglePurchaseJson
    	// with the signed data and signature, and answers the string true or false. Error code
    	// -505 or a returned order id posts a 185 success carrying the parsed Billing; otherwise
    	// the server's error info or the exception message is posted with status 2.
    	String errorMessage;
    	try {
			Purchase iabPurchase = (Purchase) purchase;
			// payload: serverId, source, uID, sku, currency, cparam
			String dp[] = iabPurchase.getDeveloperPayload().split("\u2507");

			JSONObject callPara = new JSONObject();
			callPara.putOpt("gName", mConfig.optString(Config.APP_ID));
			callPara.putOpt("serverCode", dp[0]);
			callPara.putOpt("source", dp[1]);
			callPara.putOpt("uID", dp[2]);
			callPara.putOpt("productId", dp[3]);
			callPara.putOpt(Constant.SIGNED_DATA, iabPurchase.getOriginalJson());
			callPara.putOpt(Constant.SIGNATURE, iabPurchase.getSignature());
			callPara.putOpt("currency", dp[4]);
			callPara.putOpt("cparam", dp[5]);
			String params = JsonUtils.getRequestJSON("inGooglePurchaseJson", callPara).toString();
			String response = Http.http_post(urlStr, params);

			// deal with this response.
			Billing billing = Billing.parseBilling(new JSONObject(response));
			if (billing != null) {
				billing.setIabOrderId(iabPurchase.getOrderId());
				billing.setServerId(dp[0]);
				billing.setProductId(dp[3]);
				billing.setCparam(dp[5]);
				// cparam is stored both as cparam and as extraData, so the host's bill callback
				// sees the extra data it passed to doBilling.
				billing.setExtraData(dp[5]);
			}
			if ("-505".equals(billing.getErrorCode())) {
				PassportLog.debug(TAG, "Order have existed!. Will directly consume it!");
				// the order already exists on the server, so it can be consumed
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, "success process",
						billing)));
				return "true";
			}
			if (!StringUtils.isEmpty(billing.getOrderId())) {
				PassportLog.debug(TAG, "inGooglePurchaseJson commit success. orderid is " + billing.getOrderId());
				uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(0, "success process",
						billing)));
				return "true"; 
			} else {
				errorMessage = billing.getErrorInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
    	uiHandler.sendMessage(uiHandler.obtainMessage(185, new Result(2, errorMessage, null)));
    	return "false";
	}

	/**
	 * Closes the progress dialog, re-enables the buttons only when no connection hint arrived,
	 * ends resolution and hands off to updateButtons(true) to continue the pending auth.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		// onConnected indicates that an account was selected on the device,
		// that
		// the selected account has granted any requested permissions to our
		// app
		// and that we were able to establish a service connection to Google
		// Play services.
		PassportLog.debug(TAG, "mConnectionResultX:onConnected:" + connectionHint);
		AndroidHelper.dismissProgressDialog();
		if (connectionHint == null) {
			enablleAuthButton();
		}

		// Indicate that the sign in process is complete.
		mShouldResolve = false;

		// Update the user interface to reflect that the user is signed in.
		updateButtons(true);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}

	/**
	 * Failures without a showing progress dialog, or without a resolution, are only logged, and no
	 * auth result is posted from here. When the resolution intent cannot be sent, the client is
	 * connected again at once.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		PassportLog.debug(TAG, "mConnectionResult7:onConnectionFailed:" + result);
		Log.d(TAG, "onConnectionFailed:" + result);

		// only resolve while a sign in is in progress
		if (AndroidHelper.isProgressDialogShowing() && result.hasResolution()) {
			try {
				result.startResolutionForResult(mCurrActivity, RC_SIGN_IN_PLUS);
				mIsResolving = true;
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "Could not resolve ConnectionResult.", e);
				mIsResolving = false;
				mGoogleApiClient_Plus.connect();
			}
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{

		PassportLog.debug(TAG, "newConfig=" + newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 当前为横屏
			if (mAccountDialog != null) {
				mAccountDialog.isShowing();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && mAccountDialog != null) {
			// 当前为竖屏
			mAccountDialog.isShowing();
		}

	}



	/**
	 * Forwarded to uiHelper so Facebook sessions and dialogs follow the activity lifecycle;
	 * uiHelper is created in initFacebook, so these rely on the constructor's init having reached
	 * it.
	 */
	public void onResume()
	{
		uiHelper.onResume();
	}

	public void onPause()
	{
		uiHelper.onPause();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Tears down in order: overlay views, Facebook helper, account dialog, pending auth and bill,
	 * current user, Games sign-out, IAB helper and the log writer, the last two wrapped so a
	 * missing helper or writer is ignored.
	 */
	public void onDestroy()
	{
		PassportLog.debug(TAG, "Destroying helper.");
		
		RemoveWindowView();
		
		// close facebook uiHelper
		uiHelper.onDestroy();

		dismissMainDialog();
		
		removePendingAuth();
		
		removePendingBill();

		resetCurrentUser();

		// sign out of google play games
		onSignOutButtonClicked();
		
		// close google in-app billing
		try {
			mHelper.dispose();
		} catch (Exception e) {
		}

		try {
			// close the log writer
			PassportLog.logWriter.close();
		} catch (Exception e) {
		}

	}

	public void set(Bundle property) {
	}

	public void set(JSONObject propertyjson) {
	}

	/**
	 * Stores a non-empty ID as CP_ID and commits it; empty input is only logged.
	 */
	public void setUserId(String userId) {
		if(!StringUtils.isEmpty(userId)){
			try {
				mConfig.put(Config.CP_ID, userId);
				mConfig.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			PassportLog.debug(TAG, "Failure set User ID!");
		}
	}

}
