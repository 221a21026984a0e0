/*
 * Hosts the Cocos2d-x game and connects it to the firefly SDK service for login, billing, sharing
 * and social requests. It also offers analytics events, local alarms, clipboard, URL and Helpshift
 * FAQ helpers. Calls into the SDK are posted to the UI thread. SDK callbacks hand results back to
 * native code by queueing the native send methods on the GL thread. onCreate must run first: it
 * stores the static activity reference used by static helpers, builds the service, registers the
 * callback and gets the analytics and monetization managers that the lifecycle overrides call.
 * Facebook friends from the last successful query are cached and reused as invite recipients.
 */
package com.galvabex.epicknight;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galvabex.android.sdk.AnalyticsManager;
import com.galvabex.android.sdk.FireflyService;
import com.galvabex.android.sdk.MonetizationManager;
import com.galvabex.android.sdk.Result;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.AuthType;
import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.RequestType;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.User;
import com.helpshift.Helpshift;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	public static FireflyService firefly = null;
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();
	/**
	 * Set in onCreate; static helpers such as the notification methods and openURL dereference it,
	 * so they need an activity to have been created first.
	 */
	private static Activity mContext = null;
	
	private static String hash = new String();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// The service must exist before setCallback and the manager getters below, which all read
		// the firefly field.
		firefly = new FireflyService(this, savedInstanceState);
		setCallback();

		initAnalyticsManager();
		initMonetizationManager();

		VideoView.init(this);
	}

    /**
     * Returns the activity stored by onCreate, or null before any onCreate has run.
     */
    public static Object getInstance(){
        return mContext;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key starts native exit handling on the GL thread. Returning false leaves every
		// key, including back, unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					sendExit();
				}
			});
		}
		return false;
	}

	/**
	 * Called from SDK callbacks on the UI thread; queueing onto the GL renderer thread makes the
	 * native methods below run there.
	 */
	public static void runSendAuth(final String thirdId, final String ppid,
			final String loginType) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				sendAuth(thirdId, ppid, loginType);
			}
		});
	}

	public static void runSendLogout() {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				sendLogout();
			}
		});
	}

	public static void runSendBill(final String bill) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				sendBill(bill);
			}
		});
	}

	/**
	 * Implemented in native code; in this class it is reached only through the queued runners and
	 * the back-key handler.
	 */
	public static native void sendAuth(String thirdId, String ppid,
			String loginType);

	public static native void sendLogout();

	public static native void sendBill(String bill);

	public static native void sendExit();

	/**
	 * SDK requests are posted to the UI thread, so these methods can be called from any thread.
	 * Their outcomes arrive in the callback registered by setCallback.
	 */
	public void auth_authcenter() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doAuth(null, null, null, null, AuthType.AuthCenter);
			}
		});
	}

	public void auth_manage_account() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doAccount();
			}
		});
	}

	public void auth_deauth() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doDeauth();
			}
		});
	}

	/**
	 * Starts a Google in-app billing flow; the outcome arrives in onBillingFinished.
	 */
	public void bill_googleiab(final String gameServerId,
			final String gameRoleId, final String productId,
			final String extraData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doBilling(gameServerId, gameRoleId, productId,
						extraData, BillType.GoogleIAB);
			}
		});
	}

	// event
	private void track_create_character() {
		// Records one analytics event; analyticsManager must already have been set by onCreate.
		analyticsManager.doTrack(AnalysisType.GALVABEX_CreateCharacter);
	}

	private void track_tutorial_start() {
		analyticsManager.doTrack(AnalysisType.GALVABEX_TutorialStart);
	}

	private void track_tutorial_complete() {
		analyticsManager.doTrack(AnalysisType.GALVABEX_TutorialComplete);
	}

	private void track_cdn_start() {
		analyticsManager.doTrack(AnalysisType.GALVABEX_CDNStart);
	}

	private void track_cdn_complete() {
		analyticsManager.doTrack(AnalysisType.GALVABEX_CDNComplete);
	}

	// ppa
	private void ppa_tutorial_complete() {
		// Reports tutorial completion through the manager's doPPA call rather than doTrack.
		analyticsManager.doPPA(AnalysisType.GALVABEX_TutorialComplete);
	}

	/**
	 * The auth, deauth and billing handlers pass successes on to native code, while cancels and
	 * failures only show toasts.
	 */
	private void setCallback() {
		firefly.setCallback(this, firefly.new Callback() {

			@Override
			public void onAuthFinished(Result result, User user) {
				// Cancel is checked before failure. Any other result is treated as success, and
				// the user's ids go to native code.
				if (result.isCancell()) {
					Toast.makeText(mContext, "Cancel Auth!", Toast.LENGTH_SHORT)
							.show();
				} else if (result.isFailure()) {
					Toast.makeText(mContext, "Failure Auth!", Toast.LENGTH_LONG)
							.show();
				} else {
					runSendAuth(user.getThirdId(), user.getPpid(),
							user.getLoginType());
				}
			}

			@Override
			public void onDeauthFinished(Result result, Object code) {
				// Only a successful deauth reaches native code; a failed one is dropped without a
				// message.
				if (result.isSuccess()) {
					runSendLogout();
				}
			}

			@Override
			public void onBillingFinished(Result result, Billing billing) {
				if (result.isCancell()) {
					Toast.makeText(mContext, "Cancel Billing!",
							Toast.LENGTH_SHORT).show();
				} else if (result.isFailure()) {
					Toast.makeText(mContext, "Failure Billing!",
							Toast.LENGTH_LONG).show();
				} else if (billing != null) {
					// Owned-purchase queries and consumes succeed without a Billing. Status 5 gets the "Complete" toast and any other status the "Process" toast.
					// Native code receives billing.toString() in both cases.
					if (billing.getStatus() == 5) {
						Toast.makeText(mContext, "Success: Complete Billing!",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, "Success: Process Billing!",
								Toast.LENGTH_LONG).show();
					}
					runSendBill(billing.toString());
				}
			}

			@Override
			public void onShareFinished(Result result, String shareType) {
				if (result.isCancell()) {
					Toast.makeText(AppActivity.this, "Cancel Share!",
							Toast.LENGTH_SHORT).show();
				} else if (result.isFailure()) {
					Toast.makeText(AppActivity.this, "Failure Share!",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AppActivity.this, "Share Success!",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRequestFinished(Result result, RequestType type,
					String response) {
				// Failed requests and any other request type are ignored.
				if (result.isSuccess()) {
					switch (type) {
					case FACEBOOK_QUERY_APP_FRIENDS:
						OnQueryFacebookAppFriendsSuccess(response);
						break;
					case FACEBOOK_SEND_GAME_REQUESTS:
						OnSendFacebookGameRequestsSuccess(response);
						Toast.makeText(AppActivity.this, "Invite Success!",
						Toast.LENGTH_LONG).show();
						break;
					}
				}
			}

		});
	}

	/**
	 * Formats each friend as "name:id". optString gives an empty string for a missing key, so
	 * {"id":"7"} becomes ":7".
	 */
	private List<String> getFriendsTitles(List<JSONObject> fromlist)
			throws Exception {
		List<String> list = new ArrayList<String>();
		for (JSONObject friend : fromlist)
			list.add(friend.optString("name") + ":" + friend.optString("id"));
		return list;
	}

	/**
	 * Joins ids with commas and drops the trailing one: ids "11" and "22" give "11,22", and an
	 * empty list gives an empty string.
	 */
	private String getFriendsIDs(List<JSONObject> fromlist) throws Exception {
		StringBuffer ids = new StringBuffer();
		for (JSONObject friend : fromlist)
			ids.append(friend.optString("id") + ",");
		if (ids.length() > 0)
			ids.deleteCharAt(ids.length() - 1);
		return ids.toString();
	}

	/**
	 * Cache of the last queried app friends; the invite methods read it to build the "to"
	 * recipients.
	 */
	List<JSONObject> FacebookAppFriends = new ArrayList<JSONObject>();

	private void OnQueryFacebookAppFriendsSuccess(String response) {
		try {
			// The cache is cleared only after the "data" array parses, so a malformed response
			// keeps the old list, but a bad element mid-loop leaves a partial one. The dialog
			// lists each friend and is titled with the count, e.g. "3 app friends!".
			JSONObject json = new JSONObject(response);
			JSONArray a = json.getJSONArray("data");
			FacebookAppFriends.clear();
			for (int i = 0; i < a.length(); i++) {
				FacebookAppFriends.add(a.getJSONObject(i));
			}
			List<String> friends = getFriendsTitles(FacebookAppFriends);
			String[] items = friends.toArray(new String[friends.size()]);
			AlertDialog dialog = new AlertDialog.Builder(this).setItems(items,
					null).setTitle(friends.size() + " app friends!").create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void OnSendFacebookGameRequestsSuccess(String response) {
	}

	/**
	 * The share outcome arrives in onShareFinished.
	 */
	public void do_share_to_facebook_timeline(final Bundle params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doShare(params);
			}
		});
	}

	/**
	 * Packs each share field under a fixed key; null arguments are stored as null values.
	 */
	public void share_to_facebook_timeline(String share_way, String message,
			String name, String caption, String description, String picture) {
		Bundle params = new Bundle();
		params.putString("share_way", share_way);
		params.putString("message", message);
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("picture", picture);
		do_share_to_facebook_timeline(params);
	}

	public void query_facebook_app_friends() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doRequest(RequestType.FACEBOOK_QUERY_APP_FRIENDS, null);
			}
		});
	}

	public void do_invite_facebook_game_requests(final Bundle params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firefly.doRequest(RequestType.FACEBOOK_SEND_GAME_REQUESTS,
						params);
			}
		});
	}

	/**
	 * Targets the cached friends when any are known and otherwise sends without a "to" key. The
	 * message and data pass through unchanged.
	 */
	public void invite_facebook_game_requests(String message, String data) {
		Bundle params = new Bundle();
		try {
			String ids = getFriendsIDs(FacebookAppFriends);
			if (!ids.isEmpty()) {
				params.putString("to", ids);
			}
		} catch (Exception e) {
			// The invite is abandoned if the recipient ids cannot be built.
			return;
		}		
		params.putString("message", message);
		params.putString("data", data);
		do_invite_facebook_game_requests(params);
	}

	/**
	 * Uses the same recipient handling as invite_facebook_game_requests, with a fixed message,
	 * action type, object id and data.
	 */
	public void send_facebook_game_requests() {
		Bundle params = new Bundle();
		try {
			String ids = getFriendsIDs(FacebookAppFriends);
			if (!ids.isEmpty()) {
				params.putString("to", ids);
			}
		} catch (Exception e) {
			return;
		}		
		params.putString("message", "Send you a bombdsadsads!");
		params.putString("action_type", "send");
		params.putString("object_id", "1000462856638996");
		params.putString("data", "some custome parameters!");
		do_invite_facebook_game_requests(params);
	}

	/**
	 * Shared by the lifecycle overrides; it is null until onCreate runs initAnalyticsManager.
	 */
	static AnalyticsManager analyticsManager = null;

	private void initAnalyticsManager() {
		analyticsManager = firefly.getAnalyticsManager(this);
	}

	static MonetizationManager monetizationManager = null;

	private void initMonetizationManager() {
		monetizationManager = firefly.getMonetizationManager(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results so the SDK can finish flows it started, such as login or
		// billing.
		firefly.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Lifecycle events are passed on to the managers, so onStart through onDestroy assume
		// onCreate has already set them.
		analyticsManager.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		firefly.onResume();
		analyticsManager.onResume(this);
		monetizationManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		firefly.onPause();
		analyticsManager.onPause(this);
		monetizationManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		analyticsManager.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		firefly.onDestroy();
		analyticsManager.onDestroy(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		firefly.onConfigurationChanged(newConfig);
	}
	
	public static void showKey() {
		Log.d("hash:", hash);
	}

	
	/**
	 * Schedules a one-shot wake-up alarm interval seconds from now; with interval 60 it fires
	 * about a minute later. The alarm broadcasts to LocalNotificationReceiver with the message and
	 * tag.
	 */
	public static void showLocalNotification(String message,
            int interval,int tag) {
        Log.v(TAG,"showLocalNotification===========================");
       
        // Reusing a tag replaces the pending alarm, because the PendingIntent matches and
        // FLAG_UPDATE_CURRENT refreshes the message.
        PendingIntent sender = getPendingIntent(message,tag);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),sender);
    }
	
	

	
	/**
	 * Copies the text as a plain-text clip with no label, on the UI thread.
	 */
	public void  clipboardText(final String text){
		
		 runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                ClipboardManager _clipboardManager = (ClipboardManager) AppActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
	                _clipboardManager.setPrimaryClip(
	                        ClipData.newPlainText(null, text)
	                );
	            }
	        });
	}


	
    public static void cancelLocalNotification(int tag){
        Log.v(TAG,"cancelLocalNotification");
        // Extras are not part of PendingIntent matching, so a null message still finds the alarm
        // scheduled with this tag.
        PendingIntent sender = getPendingIntent(null, tag);
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * The tag serves both as the request code, which tells alarms apart, and as the
     * "notification_id" extra.
     */
    private static PendingIntent getPendingIntent(String message,int tag){
        Intent i = new Intent(mContext.getApplicationContext(),LocalNotificationReceiver.class);
    	i.putExtra("notification_id",tag);
    	i.putExtra("message", message);
    	return PendingIntent.getBroadcast(mContext, tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    
    /**
     * Per-instance flag so Helpshift is installed at most once per activity; Helpshift_show does
     * nothing before install.
     */
    private Boolean helpInit=false;
    public void Helpshift_install(String key,String domain,String appid)
    {
    	if(helpInit==false)
		{
    		// Install runs on the caller's thread, unlike showFAQs, which is posted to the UI
    		// thread.
    		Helpshift.install(this.getApplication(),key,domain,appid);
    		helpInit=true;
		}    	
    }
    
    public void Helpshift_show()
    {
    	if(helpInit==true)
		{
    		 runOnUiThread(new Runnable() {
	             @Override
	             public void run() {    	                            	
	            	 Helpshift.showFAQs(mContext);  					
	             }
	         });
		}
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, started from the stored activity.
     */
    public static void openURL(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mContext.startActivity(i);
    }
}
