/*
 * Plays short sounds and shows toasts for printer connection events and errors, through one
 * instance shared by the whole process. initialize creates that instance once. The static
 * notifyFor methods then forward to private instance methods, and they do nothing while no
 * instance exists. Sounds start at once on the caller's thread, while toasts are posted to the
 * Handler made in the constructor and shown on its looper. The beep and prompt preferences are
 * read at each event, so a changed setting takes effect without reinitializing; release frees the
 * players and clears the instance.
 */
package com.selsabex.selsabex.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selsabex.selsabex.R;

import java.util.HashMap;
import java.util.Map;

public class NotifyManager {
	/**
	 * Null until initialize runs, and null again after release; every static entry point checks it
	 * before forwarding.
	 */
	private static NotifyManager sInstance = null;
	
	private Context mContext;
	/**
	 * Created with no looper argument, so it binds to the thread that calls initialize; that
	 * thread needs a Looper, and it runs every toast.
	 */
	private Handler mHandler;
	private SharedPreferences mPrefs;
	/**
	 * Keyed by raw resource id, so each event looks up its player by the same id used to create
	 * it; releaseSound releases all of them together.
	 */
	private Map<Integer, MediaPlayer> mSounds;
	
	private NotifyManager(Context context) {
		mContext = context;
		mHandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mSounds = new HashMap<Integer, MediaPlayer>();
		mSounds.put(R.raw.connect, MediaPlayer.create(context, R.raw.connect));
		mSounds.put(R.raw.disconnect, MediaPlayer.create(context, R.raw.disconnect));
		mSounds.put(R.raw.error, MediaPlayer.create(context, R.raw.error));
	}
	
	public final static void initialize(Context context) {
		// Later calls are ignored until release, so the first context passed is the one kept, and
		// showToast needs it to be an Activity.
		if(sInstance == null)
			sInstance = new NotifyManager(context);
	}
	
	public final static void release() {
		if(sInstance != null) {
			sInstance.releaseSound();
			sInstance = null;
		}
	}
	
	public static void notifyForError(String msg, boolean forcePrompt) {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.error(msg, forcePrompt);
	}
	
	public static void notifyForError(String msg) {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.error(msg, false);
	}
	
	/**
	 * The id is resolved to text here, before it reaches error, so the prompt shows the string
	 * itself.
	 */
	public static void notifyForError(int msgId) {
		if(NotifyManager.sInstance != null)
			notifyForError(NotifyManager.sInstance.mContext.getString(msgId));
	}
	
	public static void notifyForError(int msgId, boolean forcePrompt) {
		if(NotifyManager.sInstance != null)
			notifyForError(NotifyManager.sInstance.mContext.getString(msgId), forcePrompt);
	}
	
	public static void notifyForConnecting() {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.connecting();
	}
	
	public static void notifyForConnected() {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.connected();
	}
	
	public static void notifyForDisconnected() {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.disconnected();
	}
	
	public static void notifyForSending() {
		if(NotifyManager.sInstance != null)
			NotifyManager.sInstance.sending();
	}
	
	private void releaseSound() {
		for(int key : mSounds.keySet()) {
			mSounds.get(key).release();
		}
	}
	
	private boolean isSoundEnabled() {
		// A missing key reads as false, so sounds and prompts stay off until the user turns them
		// on.
		return mPrefs.getBoolean(mContext.getString(R.string.pref_enable_beep_notification_key), false);
	}
	
	private boolean isPromptEnabled() {
		return mPrefs.getBoolean(mContext.getString(R.string.pref_enable_prompt_notification_key), false);
	}
	
	private synchronized void error(final String text, final boolean forcePrompt) {
		if(isSoundEnabled())
			mSounds.get(R.raw.error).start();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// forcePrompt overrides only the prompt preference; the error sound still follows
				// the beep setting. For example, with prompts off, forcePrompt true shows the
				// toast and false shows nothing.
				if(isPromptEnabled() || forcePrompt) {
					try {
						String trimmed = text.trim();
						// All-digit text is taken as a string resource id. A value too large for
						// int ends in the first catch; digits that name no string show as they are.
						if (trimmed.matches("^[0-9]+$")) 
							showToast(mContext.getString(Integer.parseInt(trimmed)));
						else
							showToast(text);
					} catch (NumberFormatException ex) {
						showToast("Cannot parse integer ");
					} catch (Resources.NotFoundException ex) {
						showToast(text);
					}
				}
			}
		});
	}
	
	/**
	 * Unlike connected and disconnected, this method and sending play no sound and only show a
	 * standard toast.
	 */
	private synchronized void connecting() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isPromptEnabled())
					Toast.makeText(
						mContext, 
						R.string.msg_connecting_to_printer,
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private synchronized void connected()  {
		if(isSoundEnabled())
			mSounds.get(R.raw.connect).start();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isPromptEnabled())
					Toast.makeText(
						mContext, 
						R.string.msg_connected_to_printer,
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private synchronized void disconnected() {
		if(isSoundEnabled())
			mSounds.get(R.raw.disconnect).start();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isPromptEnabled())
					Toast.makeText(
						mContext, 
						R.string.msg_disconnected_from_printer,
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private synchronized void sending() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isPromptEnabled())
					Toast.makeText(
						mContext,
						R.string.msg_sending,
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void showToast(String msg) {
		// Casts the stored context to Activity, so initialize must have been given one; the
		// activity's custom_toast_container view is passed as the inflation root.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View layout = inflater.inflate(R.layout.magenta_toast_view, ((Activity) mContext).findViewById(R.id.custom_toast_container));
		TextView text = layout.findViewById(R.id.text);
		text.setText(msg);
		// The toast is built on the application context, placed at bottom centre, and raised by
		// the toast_y_axis_offset integer resource.
		Toast toast = new Toast(mContext.getApplicationContext());
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				0,
				mContext.getResources().getInteger(R.integer.toast_y_axis_offset));
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
