/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is saved in private
 * preferences, along with a flag marking it as new, and the app subscribes to the "all" topic.
 * Each data message becomes a local notification. The title and content go through static fields
 * on PushNotyConfig, which sendNotification then reads.
 */
package com.renlano;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RenlaNoFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "myApp";
    CNotificationHelper noty;

    @Override
    public void onNewToken(String s) {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        // obtenemos el editor para editar el archivo
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("newFireCloudToken", true);
        editor.putString("fireCloudToken", s);
        // commit writes both keys synchronously, before the topic subscription is requested.
        editor.commit();
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }//onNewToken

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map show nothing here, and a missing key leaves that field
        // null.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> remote = remoteMessage.getData();
            PushNotyConfig.title = remote.get("title");
            PushNotyConfig.content = remote.get("content");
            sendNotification();
        }
    }//onMessageReceived
    private void sendNotification()
    {
        noty = new CNotificationHelper(getApplicationContext());
        noty.createNotification(1, PushNotyConfig.title, PushNotyConfig.content, R.mipmap.ic_launcher, "aceptada", true, true,false);
    }
}
