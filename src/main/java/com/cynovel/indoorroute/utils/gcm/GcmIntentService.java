/*
 * Turns a push message into a user notification. The intent's "message" extra is the text and its
 * "action" extra a numeric push id, which is used to fetch that push's JSON from the server with
 * an authenticated request. The reply goes to the shared PushProcessor, which can reject the push
 * or handle it inside the app; only when it does neither is a system notification posted. The
 * request is asynchronous, so the wake lock is released as soon as it is queued, not after the
 * reply arrives.
 */
package com.cynovel.indoorroute.utils.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.PushProcessor;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import org.jsonIR.JSONObject;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;

public class GcmIntentService extends IntentService {



    /**
     * The name passed to IntentService names its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }
    static int s_id=1;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has nothing to read, so it is dropped.
        if(intent==null){
            return;
        }
        if(!intent.getExtras().isEmpty() ){
            // The wake lock release right after this runs once sendNotification has queued its
            // request, before the server reply is handled.
            sendNotification(intent.getStringExtra("message"), intent.getStringExtra("action"));
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(final String msg,  String action) {
        Logger.log("sendNotification() called with: " + "msg = [" + msg + "], action = [" + action + "]");

        // Respects the user's notification setting, which counts as enabled when it has never been
        // stored.
        if(!Tools.getSharedPreferences().getBoolean(Tools.getString(R.string.setting_notify),true)){
            return;
        }

        if(Tools.isEmpty(msg)){
            return;
        }

        // Only a positive numeric action leads to a request: "17" gives push_id 17, while empty,
        // "0", "abc" or "-3" leave it at most 0 and return.
        int push_id=0;
        if(!Tools.isEmpty(action) && !action.equals("0")){
            try {
                push_id= Integer.valueOf(action);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if(push_id<=0){
            return;
        }

        AQuery aq = new AQuery(getApplicationContext());
        // The query carries the current object id, the request language, the URL-encoded device
        // MAC as uuid and the push id.
        String url = "https://" + ClientConfig.getServerIP();
        url += "/api_v1/pushData?id=" + ClientConfig.getCurrentObjectID() + "&lang=" + Tools.getString(R.string.get_request_lang) + "&uuid=" + Uri.encode(Tools.myMac());
        url += "&push_id="+push_id;
        // The authorization value is taken from the current object id before the request, so the
        // callback does not need to look it up.
        final String authProperty = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());

        final AjaxCallback cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String data, AjaxStatus status) {
                try {
                    Logger.log("callback() called with: " + "url = [" + url + "], data = [" + data + "], status = [" + status + "]");

                    // A non-200 status or an empty body is thrown here and logged by the catch
                    // below, so no notification appears.
                    if(status.getCode()!=200 || data==null || Tools.isEmpty(data)){
                        throw new IllegalStateException(" status.getCode()[ "+status.getCode()+" ]  data[ "+data+" ] ");
                    }

                    final PushProcessor pushProcessor= ClassProvider.getInstance().getPushProcessorSingleton();

                    final JSONObject jsonObject =new JSONObject(data);

                    // Replies without a "type" field are ignored without notice.
                    if (!jsonObject.has("type")) {
                        return;
                    }

                    final PushProcessor.DataHolder dh = pushProcessor.createDataHolderInstance(jsonObject,msg,true);

                    Logger.log("jsonObject[" + jsonObject + "]");
                    Logger.log("dh.toString()[" + dh.toString() + "]");

                    // The push is dropped when preprocessing rejects it, and also when
                    // onPushAppeared returns true because the app dealt with it itself.
                    if(!pushProcessor.preProcessDh(dh) || pushProcessor.onPushAppeared(dh)){ return; }


                    //otherwise create notification
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // The message hash serves as both request code and notification id, so a
                    // repeat of the same text replaces the earlier notification, and
                    // FLAG_UPDATE_CURRENT refreshes its intent.
                    int id = msg.hashCode();
                    PendingIntent contentIntent =
                            PendingIntent.getActivity(GcmIntentService.this, id,
                                   pushProcessor.compilePushIntent(GcmIntentService.this,jsonObject,msg),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    // The theme color tints the notification and drives the light, on 500 ms and
                    // off 500 ms.
                    int color = Tools.getResources().getColor(R.color.theme_color);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GcmIntentService.this)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app))
                            .setSmallIcon(dh.iconNotification)
                            .setColor(color)
                            .setContentTitle(getString(dh.titleNotification))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setLights(color, 500, 500)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    ;

                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(id, mBuilder.build());

                    Logger.log("notification setup");

                } catch (Exception e) {
                    Logger.log(e);
                }

            }


        };
        cb.header("Authorization",authProperty);

        aq.ajax(url,String.class,cb);
    }


}
