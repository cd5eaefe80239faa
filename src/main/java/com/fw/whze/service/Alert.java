/*
 * Runs as a foreground service that polls a web service for new alerts and posts each one as a
 * system notification. Two timers drive the polling. A worker thread posts a message to the
 * handler every 10 seconds, and a repeating RTC_WAKEUP alarm fires every 20 seconds; its broadcast
 * reaches the registered receiver, which posts the same message. The handler sends a GetNewWarn
 * request carrying lastId, and onResult advances lastId and builds the notification. onCreate
 * prepares the thread, alarm intent, receiver and wake lock, the start callbacks start them, and
 * onDestroy undoes them.
 */
package com.fw.whze.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;
import com.fw.whze.activity.DeviceMessage;
import com.fw.whze.activity.Main;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements WebServiceClient.ResultListener {

    AlarmManager alarmManager;
	
	/**
	 * Broadcast PendingIntent whose action matches the receiver's filter, so each alarm firing
	 * reaches serviceReceiver.
	 */
	PendingIntent alarmIntent;
	
    /**
     * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running and polls
     * continue while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    
    private Alert self;
    
    private NotificationManager notificationManager;
    
    private Thread workerThread = null;
    /**
     * Replaced by a fresh builder for every alert that onResult shows.
     */
    private Notification.Builder notificationBuilder = null;
    
    /**
     * Turns every alarm broadcast into one poll message, the same message the worker thread posts.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {     
        @Override
        public void onReceive(Context context, Intent intent) {
        	handler.sendEmptyMessage(0);
        }
    };
    
    /**
     * onResult builds a channel id from the default id plus the "_Sound" and "_Vibration"
     * suffixes, which must give exactly one of these four ids. Renaming any of them breaks that
     * match.
     */
    private String defaultChannelId = "Notification";
    private String soundChannelId = "Notification_Sound";
    private String vibrationChannelId = "Notification_Vibration";
    private String soundVibrationChannelId = "Notification_Sound_Vibration";
        
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	self = this;
    	
    	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	   	
    	alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        // The action is derived from the package name so the PendingIntent and the filter below
        // use the same string.
        String intentName = getPackageName() + ".MService";
        		        
		Intent intent = new Intent();
		intent.setAction(intentName);
	
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
    	
		IntentFilter filter = new IntentFilter();
    	filter.addAction(intentName);

    	registerReceiver(serviceReceiver, filter);
    	
    	// Only created here; the start callbacks start it. The loop ends only when onDestroy's
    	// interrupt breaks the sleep.
    	workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
            		while(true) {
            			handler.sendEmptyMessage(0);
                		Thread.sleep(10000);
            		}
            	} 
            	catch (InterruptedException e) {
            		e.printStackTrace();
				}
            }
        });
    	
    	PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Alert.class.getName());
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId); 
    	
    	// A Thread can be started only once. The base onStartCommand also calls onStart, so the
    	// second start attempt throws IllegalThreadStateException, which is caught here, and one
    	// thread keeps running.
    	if(workerThread != null) {
    		try {
    			workerThread.start();
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	if(alarmManager != null) {
    		// The first firing is immediate, then every 20000 ms. Setting it again with the same
    		// PendingIntent replaces the earlier alarm instead of adding a second one.
    		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, alarmIntent);
    	}
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Creates the four channels on every start; creating a channel with an existing id does
    	// not add a duplicate.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		// One URI shared by both channels that play sound.
    		Uri soundUri = Uri.parse("android.resource://" + self.getPackageName() + "/2131427328");
        	
        	NotificationChannel channel = new NotificationChannel(defaultChannelId, defaultChannelId, NotificationManager.IMPORTANCE_HIGH);
        	channel.enableLights(false);
        	channel.setShowBadge(false);
        	channel.enableVibration(false);
        		
        	if(notificationManager != null){
        		notificationManager.createNotificationChannel(channel);
        	}
    		     		
        	channel = new NotificationChannel(soundChannelId, soundChannelId, NotificationManager.IMPORTANCE_HIGH);
        	channel.enableLights(false);
        	channel.setShowBadge(false);
        	channel.enableVibration(false);
        	
        	channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        		
        	if(notificationManager != null){
        		notificationManager.createNotificationChannel(channel);
        	}
        		
        	channel = new NotificationChannel(vibrationChannelId, vibrationChannelId, NotificationManager.IMPORTANCE_HIGH);
        	channel.enableLights(false);
        	channel.setShowBadge(false);
        	channel.enableVibration(true);
		        		        		
        	if(notificationManager != null){
        		notificationManager.createNotificationChannel(channel);
        	}
    		
        	channel = new NotificationChannel(soundVibrationChannelId, soundVibrationChannelId, NotificationManager.IMPORTANCE_HIGH);
        	channel.enableLights(false);
        	channel.setShowBadge(false);
        	channel.enableVibration(true);
        		
        	channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        		
        	if(notificationManager != null){
        		notificationManager.createNotificationChannel(channel);
        	}		        		        	
    	}
    	
    	// The foreground notification opens Main when tapped.
    	Intent notificationIntent = new Intent(Alert.this, Main.class);  
    	PendingIntent contentIntent = PendingIntent.getActivity(self, 0, notificationIntent, 0);
    	Notification notification = null;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		notification = new Notification.Builder(self).setChannelId(defaultChannelId)
    				.setAutoCancel(true).setContentIntent(contentIntent)
    				.setWhen(System.currentTimeMillis()).build();
    	}
    	else {
    		notification = new Notification.Builder(self). 
    				setAutoCancel(true).setContentIntent(contentIntent)
    				.setWhen(System.currentTimeMillis()).build();
    	}
    	
    	notification.sound = Uri.parse("android.resource://" + self.getPackageName() + "/2131427328");		
    	notification.defaults = Notification.DEFAULT_VIBRATE;
    	
    	startForeground(1, notification);
    	
    	if(workerThread != null) {
    		try {
    			workerThread.start();
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	if(alarmManager != null) {
    		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, alarmIntent);
    	}
    	
    	// The base implementation also calls onStart, which repeats the thread and alarm setup.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	if(wakeLock != null) {
    		wakeLock.release();
    		wakeLock = null;
    	}
    	
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	manager.cancelAll();    	
		
    	if(workerThread != null) {
    		// The interrupt wakes the worker's sleep with InterruptedException, which ends its
    		// loop.
    		workerThread.interrupt();
    	}
    	
    	unregisterReceiver(serviceReceiver); 	
    	
    	// The repeating wake-up set in onStart and onStartCommand ends with the service.
    	if(alarmManager != null) {
    		// Uses the same PendingIntent that setRepeating received, so that repeating alarm is
    		// removed.
    		alarmManager.cancel(alarmIntent);
    	}
    	
    	super.onDestroy();
    }

    /**
     * Starts at 0 and is sent as LastID on each poll. Any response that carries an id overwrites
     * it.
     */
    private int lastId;
    
    /**
     * The no-arg constructor binds this Handler to the thread that builds the service, the main
     * thread, so both timers' messages are handled there one at a time.
     */
    private Handler handler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		try {
    			super.handleMessage(msg); 
    			
    			// With alerts disabled the message is dropped, but both timers keep running.
    			if(AppSettings.getInstance(Alert.this).isAlertEnabled() == false) { return; }
    			
    			WebServiceClient client =  new WebServiceClient(Alert.this, 0, false, "GetNewWarn");
    			
    			HashMap<String,Object> params = new HashMap<String,Object>();
    			
    			// Login type 0 sends the user id and any other type sends the device id; TypeID
    			// tells the server which kind was sent.
    			if(AppSettings.getInstance(Alert.this).getLoginType() == 0) {
        			params.put("ID", AppSettings.getInstance(Alert.this).getUserId());
    			}
    			else {
        			params.put("ID", AppSettings.getInstance(Alert.this).getDeviceId());
    			}
    			
    			params.put("TypeID", AppSettings.getInstance(Alert.this).getLoginType());
    			params.put("LastID", lastId);
    			params.put("TimeZones", AppSettings.getInstance(Alert.this).getTimeZone());
    			params.put("Language", getResources().getConfiguration().locale.getLanguage());
    			
    			// The response arrives in onResult.
    			client.addListener(Alert.this);
    			client.post(params); 
    		} 
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}	
    };

	@Override
	public void onResult(String methodName, int code, String result) {
		JSONObject object;
		
		try {
			object = new JSONObject(result);
			
			// Only state 0 shows a notification; any other state skips to the end, which still
			// copies an id if the response has one.
			if(object.getInt("state") == 0) {
				lastId = object.getInt("id");
				
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);       	    
	        	 
	        	notificationBuilder = new Notification.Builder(this);
	    		notificationBuilder.setSound(Uri.parse("android.resource://" + self.getPackageName() + "/2131427328"), null);		    		
	        	notificationBuilder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
	        		
	        	// From Android O the channel, not the builder, decides sound and vibration. For
	        	// example, sound on and vibration off gives "Notification_Sound", and both off
	        	// gives the plain default id.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        		String channelName = defaultChannelId;		        		
	        		if(AppSettings.getInstance(self).isAlertSoundEnabled()) {
	        			channelName += "_Sound";
	        		}
	        		
	        		if(AppSettings.getInstance(self).isAlertVibrationEnabled()) {
	        			channelName += "_Vibration";
	        		}
	        		
	        		notificationBuilder.setChannelId(channelName);
	        	}
	        		        		
	        	Intent intent = new Intent();
	        	
	        	String name = "";
	        			        		 
	        	// Login type 0 opens Main with the device name as title prefix; any other type
	        	// opens DeviceMessage with no prefix.
	        	if(AppSettings.getInstance(self).getLoginType() == 0) {
	        		intent.setClass(self, Main.class);
	        		
	        		// prefix the title with the name of the matching device
	        		for(int index = 0;index<Application.getArray().length();index++) {
	        			  try {
	        				 JSONObject device = Application.getArray().getJSONObject(index);
	        				   		        					 
	        				  // name stays empty if no device in the list matches. A JSON error on
	        				  // one entry skips only that entry.
	        				  if(object.getInt("deviceID") == device.getInt("id")) {
	        					  name = device.getString("name");
	        					  
	        					  break;
	        				  }
	        			  } 
	        			  catch (JSONException e) {
	        				  e.printStackTrace();
	        			  }
	        		}		        			
	        	}
	        	else {
	        		intent.setClass(self, DeviceMessage.class);
	        	} 		        		  		        		
	        		        		
	        	// A new request code per alert keeps each PendingIntent distinct. With flags 0,
	        	// the same code and an equal intent would return the existing PendingIntent.
	        	requestCode ++;
	        	
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        		        	
	        	PendingIntent contentIntent = PendingIntent.getActivity(self, requestCode, intent, 0);
	        	notificationBuilder.setContentIntent(contentIntent);
	        		        	
	        	// The name and text are joined with no separator: "Car" and "Overspeed" give
	        	// "CarOverspeed".
	        	notificationBuilder.setContentTitle(name + object.getString("warnTxt"));
	    		notificationBuilder.setContentText(object.getString("warnTime"));
	    		
	    		Notification notification = notificationBuilder.getNotification();
	    		
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    			notificationBuilder.setFullScreenIntent(contentIntent, false);
	    		}
	    		
	    		// Below Android O there are no channels, so sound and vibration are set on the
	    		// notification's own fields.
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	    			if(AppSettings.getInstance(self).isAlertVibrationEnabled() == true) {
			    		notification.defaults |= Notification.DEFAULT_VIBRATE;
			    	}	
			    			    		
			    	if(AppSettings.getInstance(self).isAlertSoundEnabled() == true) {
			    		String warnSound = "";
			  
			    		try {
			    			warnSound = object.getString("warnSound").toLowerCase();
			    		}
			    		catch(Exception e) {
			    			e.printStackTrace();
			    		}
			    		   		
			    		// With no warnSound the notification vibrates and plays the same fixed URI
			    		// used by the channels.
			    		if(warnSound == null || warnSound.length() == 0) {  
			    			notification.defaults |= Notification.DEFAULT_VIBRATE;
			    			
			    			notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131427328");		    			
			    		}
			    		else {
			    			try {
			    				// Resource names are lowercase, which is why warnSound was
			    				// lowercased. getIdentifier returns 0 when no raw resource has
			    				// that name, and then only vibration is added.
			    				int resId = getResources().getIdentifier(warnSound, "raw", getPackageName());		    		
			    					    		
					    		if(resId != 0) {
					    			notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
					    		}
					    		else {
					    			notification.defaults |= Notification.DEFAULT_VIBRATE;
					    		} 	
			    			}
				    		catch(Exception e) {
			    				e.printStackTrace();
			    			}
			    		}		    		
			    	} 
	    		}
	        	
	        	// The server's id is the notification id, so a later alert with the same id
	        	// replaces the shown one.
	        	manager.notify(object.getInt("id"), notification);
	        	return;
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return;
		}
					
		try {
			// Responses with a non-zero state still move lastId forward when they carry an id.
			lastId = object.getInt("id");
		} 
		catch (JSONException e) {
			// responses without an id leave the last id unchanged
		}
	}
	
    private int requestCode;
	
	@Override
	public IBinder onBind(Intent i) {
		// Returning null means the service cannot be bound; it only runs when started.
		return null;
	}
}
