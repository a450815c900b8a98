/*
 * Turns incoming Firebase data messages into system notifications. A push is dropped when its type
 * is PUSH_TYPE_NONE, or when it is a message push while the app is resumed and the chat is open.
 * Otherwise the notification is built in a Runnable; when the payload carries an avatar URL, Glide
 * first loads it on the main thread, the circled bitmap is stored in the avatarBitmap field, and
 * the Runnable runs from the Glide callback. Tapping the notification opens AfterPushLauncher, and
 * dismissing it broadcasts to onNotifyDeleteReceiver, which resets the stacked message count that
 * the Runnable increments.
 */
package com.garbetro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.ui.SettingsFragment;
import com.garbetro.util.Settings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class GCMIntentService extends FirebaseMessagingService {
  public static final String TAG = "TEST";
  /**
   * Extra keys shared by the push payload, the notification intents, AfterPushLauncher and
   * onNotifyDeleteReceiver, so a key read in one place must match the key written in another.
   */
  public static final String PARAM_MESSAGE = "msg";
  public static final String PARAM_NOTIFICATION = "isStartedFromNotification";
  public static final String PARAM_SENDER = "sender";
  public static final String PARAM_AVATAR = "ava_url";
  public static final String PARAM_TIMESTAMP = "messagetimestamp";
  public static final String PARAM_NOTIFY_CANCEL = "notifyIscanceled";
  public static final String PARAM_PID = "pid";
  public static final String PARAM_TYPE = "type";
  public static final String PARAM_SOUND  = "sound";
  public static final String ON_NOTIFY_DELETE_INTENT = "onNotifyDeleteReceiver";

  /**
   * Hands the circled avatar from the Glide callback to the notification Runnable, which reads it
   * and resets it to null after use.
   */
  public Bitmap avatarBitmap = null;

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> extras = remoteMessage.getData();

    Log.v(TAG, "got push!!");
    String avatarURL = null;
    int type = 0;
    if (extras != null) {
      Log.i(TAG, "GCMIntentService intent extras " + extras);

      if (extras.get(GCMIntentService.PARAM_TYPE) != null) {
        // Integer.parseInt throws NumberFormatException on a non-numeric type value; a missing
        // type leaves 0.
        type = Integer.parseInt(extras.get(GCMIntentService.PARAM_TYPE));
      }
      avatarURL = extras.get(GCMIntentService.PARAM_AVATAR);
    }

    // The type check runs before any image loading, so a dropped push starts no Glide request.
    if( type == GarbeTroApplication.PUSH_TYPE_NONE)
      return;

    //do not show notification about a new message if user is in chat
    if(GarbeTroApplication.getInstance() != null &&
            GarbeTroApplication.getInstance().getResumed()) {
      // Only message pushes are suppressed while the app is resumed; every other type goes on to a
      // notification.
      switch (type) {
        case GarbeTroApplication.PUSH_TYPE_MESSAGE: {
          if (GarbeTroApplication.getInstance().isInChat()) {
            Log.e(TAG, "application is in chat, do not notify about new message");
            return;
          }
        }
      }
    }

    Runnable showNotification = new Runnable() {
      @Override
      public void run() {
        // The Runnable parses the payload again for its own values, apart from the outer type and
        // avatar URL.
        String sender = null, msg = null, pid = null;
        boolean sound = false;
        int type = 0;

        if (extras != null) {
          sender = extras.get(GCMIntentService.PARAM_SENDER);
          msg = extras.get(GCMIntentService.PARAM_MESSAGE);
          // Sound needs both the payload flag "1" and the user's setting for all notification
          // sounds; any other flag value means silent.
          sound = "1".equals(extras.get(GCMIntentService.PARAM_SOUND))
              && GarbeTroApplication.getInstance().isNotificationSoundEnabled(SettingsFragment.NOTIFICATION_SOUND_ALL);
          if (extras.get(GCMIntentService.PARAM_TYPE) != null) {
            type = Integer.parseInt(extras.get(GCMIntentService.PARAM_TYPE));
          }
          pid = extras.get(GCMIntentService.PARAM_PID);
        }

        String group = "common";
        switch (type) {
          case GarbeTroApplication.PUSH_TYPE_MESSAGE:
            group = "messages";
            break;

        }
        // Tag and id together identify the notification, and pushes of one type share this tag.
        String tag = "stack_type_" + type;


        NotificationManager notificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this)
                .setAutoCancel(true)
                .setGroup("group_type_" + group)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg != null && msg.trim().length() != 0 ? msg : "n/a");

        // The same channel id is used on every version; it is registered below on Android 8.0+,
        // where creating an existing channel again leaves it unchanged.
        String channelId = "ds-1";
        builder.setChannelId(channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          //Android 5.0+
          builder.setSmallIcon(R.drawable.icon_notification_white);
          builder.setColor(getResources().getColor(R.color.action_bar_color));
        } else {
          builder.setSmallIcon(R.drawable.ic_launcher);
        }
        Log.v(TAG, "avatarBitmap:" + avatarBitmap);
        if (avatarBitmap != null) {
          builder.setLargeIcon(avatarBitmap);
          avatarBitmap = null; // a later push without an avatar shows none
        }

        if(sound) {
          int defaultSound;
          AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          // Ringer mapping: normal uses every default (sound, vibration, lights), vibrate uses
          // lights and vibration, and silent or any other mode uses lights only.
          switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
              defaultSound = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
              break;
            case AudioManager.RINGER_MODE_NORMAL: {
              defaultSound = NotificationCompat.DEFAULT_ALL;
              break;
            }
            default:
              defaultSound = NotificationCompat.DEFAULT_LIGHTS;
              break;
          }

          builder.setDefaults(defaultSound);
        }
        else {
          builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }


        // NO_HISTORY keeps AfterPushLauncher out of the back stack; the launcher passes these
        // extras on.
        Intent intents = new Intent(GCMIntentService.this, AfterPushLauncher.class)
                .putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
                .putExtra(GCMIntentService.PARAM_TIMESTAMP, System.currentTimeMillis())
                .putExtra(GCMIntentService.PARAM_TYPE, type)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (sender != null) {
          intents.putExtra(GCMIntentService.PARAM_SENDER, sender);
          Log.i(TAG, "sender " + sender);
        }
        if (msg != null) {
          intents.putExtra(GCMIntentService.PARAM_MESSAGE, msg);
          Log.i(TAG, "msg " + msg);
        }
        if (pid != null) {
          intents.putExtra(GCMIntentService.PARAM_PID, pid);
          Log.i(TAG, "pid " + pid);
        }

        //Notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel channel = new NotificationChannel(channelId,"GarbeTro",
                  NotificationManager.IMPORTANCE_HIGH);
          notificationManger.createNotificationChannel(channel);
        }

        //Use random as requestID to show multiple messages
        PendingIntent pIntent = PendingIntent.getActivity(GCMIntentService.this, new Random().nextInt(), intents, 0);
        builder.setContentIntent(pIntent);

        //if notification was canceled by user
        Intent cancelNotificationIntent = new Intent(GCMIntentService.this, onNotifyDeleteReceiver.class);
        cancelNotificationIntent.putExtra(PARAM_NOTIFY_CANCEL, true)
                .putExtra(PARAM_TYPE, type)
                .setAction(ON_NOTIFY_DELETE_INTENT);
        // FLAG_CANCEL_CURRENT with a random request code gives each notification its own delete
        // intent carrying its own type.
        PendingIntent pintentCancel = PendingIntent.getBroadcast(GCMIntentService.this, new Random().nextInt(), cancelNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pintentCancel);


        switch (type) {
          case GarbeTroApplication.PUSH_TYPE_MESSAGE: {
            //update top string in notification
            synchronized (GCMIntentService.class) {
              // The class lock makes read, display and increment one step when pushes arrive
              // together. The count is shown and then stored plus one: stored 1 shows 1 and saves
              // 2, the next push shows 2; a dismissal resets it to 1.
              int msgCount = Settings.getPushStackDataCount(type);

              String[] decl = getResources().getStringArray(R.array.push_stack_decline_index);
              // The type picks a resource name: type N reads entry N-1 of
              // push_stack_decline_index, which is then looked up as an array resource in the
              // package named by package_name_for_resources; that array holds the word forms
              // declineOfNum chooses from for msgCount.
              int arrayId = getResources().getIdentifier(decl[type - 1], "array", getResources().getString(R.string.package_name_for_resources));
              builder.setContentTitle(getString(R.string.str_you_have_n_new,
                      msgCount,
                      GarbeTroApplication.declineOfNum(msgCount, getResources().getStringArray(arrayId))));
              Settings.setPushStackDataCount(type, msgCount + 1);

            }
            break;
          }
          default: {
            break;
          }

        }

        Notification notification = builder.build();
        if(sound) {
          // Set on the built Notification, so the sound plays on the music stream.
          notification.audioStreamType = AudioManager.STREAM_MUSIC;
        }

        // With a sender the id is the type, so a new push of the same type replaces the earlier
        // one; without a sender a random id shows each push separately.
        notificationManger.notify(tag, sender == null ? new Random().nextInt() : type, notification);

      }
    };

    if (avatarURL != null) {
        final String finalAvatarURL = avatarURL;

        // Glide requires into() to be called on the main thread, so the load is posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Glide
                    .with(GCMIntentService.this.getBaseContext())
                    .load(finalAvatarURL)
                    .asBitmap()
                    .listener(
                        new RequestListener<String, Bitmap>() {
                          @Override
                          public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            showNotification.run();
                            return true;
                          }

                          @Override
                          public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide deliver the bitmap to the target below,
                            // which then shows the notification.
                            return false;
                          }
                        })
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                      @Override
                      public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                          // The avatar is cut to a circle at the platform's large-icon width and
                          // height, reusing Glide's bitmap pool.
                          int sz = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                          avatarBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0,  null,
                                  sz,
                                  getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                                  null,
                                  Glide.get(GarbeTroApplication.getInstance()).getBitmapPool());
                          showNotification.run();
                      }
                    }
                );
            }
        });
    } else {
        // No avatar: the notification is built at once on the current thread.
        showNotification.run();
    }
  }

  /**
   * Runs when the user dismisses a notification; for a message push it sets the stored count back
   * to 1, so the next title counts from 1 again, and every other type is ignored.
   */
  public static class onNotifyDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Only broadcasts carrying the delete action set on the delete intent are handled.
      if (intent.getAction().equals(ON_NOTIFY_DELETE_INTENT)) {
        Log.v(TAG, "onNotifyDeleteReceiver");
        Bundle extras = intent.getExtras();
        if (extras != null) {
          Log.i(TAG, "onNotifyDeleteReceiver intent extras " + extras
                  + " size:" + extras.size());
          int type = extras.getInt(PARAM_TYPE, 0);
          switch(type){
            case GarbeTroApplication.PUSH_TYPE_MESSAGE:
              Settings.setPushStackDataCount(type, 1);
          }

        }
      }
    }
  }
}
