package com.kl.kitlocate.class_interface;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.obfuscated.KitLocateCore;

import java.util.Random;

/**
 * Generates a local notification
 */
@KitLocateInterface
public final class KLLocalNotification
{
	/**
	 * The context is needed by setLargeIcon(int), setSound(String) and send.
	 */
	private Context context;
	private int smallIconID;
	private String tickerText = null;
	private String contentTitle = null;
	private String contentText = null;
	private String subText = null;
	private Intent contentIntent = null;
	private Bitmap largeIcon = null;
	private boolean defaultSound = true;
	private boolean vibrate = false;
	private Uri sound = null;
	/**
	 * The default id 100 matches the one cancel(Context) removes.
	 */
	private int notificationID = 100;
	private boolean lightScreen = false;
	/**
	 * The screen stays lit for 5000 ms when lighting is enabled without an explicit time.
	 */
	private long lightScreenTime = 5000;
	private long delayTime = 0;
	private boolean monitorOpen = false;

	/**
	 * Sets the small icon resource of the notification
	 * @param smallIconID
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setSmallIconID(int smallIconID)
	{
		this.smallIconID = smallIconID;
		return this;
	}

	/**
	 * Sets the sub text of the notification
	 * @param subText
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setSubText(String subText)
	{
		this.subText = subText;
		return this;
	}
	
	/**
	 * The text that flows by in the status bar
	 * @param tickerText
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setTickerText(String tickerText)
	{
		this.tickerText = tickerText;
		return this;
	}
	
	/**
	 * The title that is displayed in the expanded Android notifications menu
	 * @param contentTitle
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setContentTitle(String contentTitle)
	{
		this.contentTitle = contentTitle;
		return this;
	}
	
	/**
	 * The text that is displayed in the expanded Android notifications menu
	 * @param contentText
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setContentText(String contentText)
	{
		this.contentText = contentText;
		return this;
	}
	
	/**
	 * The intent that opens your application
	 * @param contentIntent
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setContentIntent(Intent contentIntent)
	{
		this.contentIntent = contentIntent;
		return this;
	}
	
	/**
	 * The large icon displayed in the notifications list
	 * @param largeIcon
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setLargeIcon(Bitmap largeIcon)
	{
		this.largeIcon = largeIcon;
		return this;
	}
	
	/**
	 * The large icon displayed in the notifications list, decoded from a resource
	 * @param Resource
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setLargeIcon(int Resource)
	{
		// The bitmap is decoded from the context given to the constructor, at the time this is
		// called.
		this.largeIcon = BitmapFactory.decodeResource(context.getResources(), Resource);
		return this;
	}
	
	/**
	 * Flag determining if the default notification sound should be played
	 * @param defaultSound
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setDefaultSound(boolean defaultSound)
	{
		this.defaultSound = defaultSound;
		return this;
	}
	
	/**
	 * Flag determining if the device should vibrate
	 * @param vibrate
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setVibrate(boolean vibrate)
	{
		this.vibrate = vibrate;
		return this;
	}
	
	/**
	 * The specific sound file to play
	 * @param sound
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setSound(Uri sound)
	{
		this.sound = sound;
		return this;
	}

	/**
	 * The name of a sound resource in the application package to play
	 * @param soundName
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setSound(String soundName)
	{
		if (this.context == null || soundName == null)
			return this;
		
		// The sound is addressed as a raw resource of the app's own package. A null context or
		// name leaves the current sound unchanged.
		this.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
		return this;
	}
	
	/**
	 * The id used to display the notification
	 * @param notificationID
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setNotificationID(int notificationID)
	{
		this.notificationID = notificationID;
		return this;
	}
	
	/**
	 * Generates a random id used to display the notification.
	 * This is useful when multiple notifications need to be displayed on the status bar and not overwritten
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setRandomNotificationID()
	{
		// The id can be any int, negative included; keep it if the notification must be cancelled
		// later.
		this.notificationID = new Random().nextInt();
		return this;
	}
	
	/**
	 * Flag determining if the screen should be lit. The light time is 5 seconds by default
	 * @param lightScreen
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setLightScreen(boolean lightScreen)
	{
		this.lightScreen = lightScreen;
		return this;
	}
	
	/**
	 * Sets the time in milliseconds for which the screen should be lit. Placing zero or a negative value will disable this
	 * @param lightScreenTimeInMilliseconds
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setLightScreen(long lightScreenTimeInMilliseconds)
	{
		// A nonpositive time only turns lighting off and keeps the previous duration, so a later
		// setLightScreen(true) reuses it.
		if (lightScreenTimeInMilliseconds > 0)
		{
			this.lightScreen = true;
			this.lightScreenTime = lightScreenTimeInMilliseconds;
		}
		else
		{
			this.lightScreen = false;
		}

		return this;
	}
	
	/**
	 * The length of time to delay the notification in milliseconds
	 * @param delayTimeInMilliseconds
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setDelayTime(long delayTimeInMilliseconds)
	{
		this.delayTime = delayTimeInMilliseconds;
		return this;
	}

	/**
	 * Sets the monitor-open flag of the notification
	 * @param monitorOpen
	 * @return
	 */
	@KitLocateInterface
	public KLLocalNotification setMonitorOpen(boolean monitorOpen)
	{
		this.monitorOpen = monitorOpen;
		return this;
	}
	
	/**
	 * Initializes a KLLocalNotification which will be built and used to display local notifications
	 * @param context
	 * @param Message
	 * @param SmallIconID
	 */
	@KitLocateInterface
	public KLLocalNotification(Context context, String Message, int SmallIconID)
	{
		this.context = context;
		this.contentText = Message;
		this.smallIconID = SmallIconID;
	}
	
	/**
	 * Sends the notification to the status bar
	 * @return
	 */
	@KitLocateInterface
	public boolean send()
	{
		// Every field is passed as it stands, unset ones as null or their defaults; showNotification
		// shows its second text as the body and its third as the title. The result is whatever
		// showNotification reports.
		return KitLocateCore.getInstance().showNotification(context, tickerText, contentText, contentTitle, contentIntent, smallIconID, largeIcon, vibrate, defaultSound, sound, notificationID, lightScreen, lightScreenTime, delayTime, monitorOpen, subText);
	}
	
	/**
	 * Cancels the notification with the given id
	 * @param context
	 * @param nNotificationID
	 */
	@KitLocateInterface
	public static void cancel(Context context, int nNotificationID)
	{
        // Cancelling an id that is not showing has no visible effect.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nNotificationID);
	}

    /**
     * Cancels the notification with the default id
     * @param context
     */
    @KitLocateInterface
	public static void cancel(Context context)
	{
		// This must stay equal to the default notification id so the two-argument form is not
		// needed for default notifications.
		cancel(context, 100);
	}
}
