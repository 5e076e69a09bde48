package com.lanbevio.triple;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.offline.MainActivity;
import com.lanbevio.triple.presentation.offline.UsersItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Notifications {
    private  NotificationCompat.Builder mBuilder;
    private  NotificationManager mNotificationManager;
    private SparseArray<SortedSet<Long>> notificationsMap;
    private Triple appContext;

    public Notifications(Triple appContext) {
        this.appContext = appContext;
        String NOTIFICATION_CHANNEL_ID = appContext.getString(R.string.app_name);
        mBuilder = new NotificationCompat.Builder(appContext,NOTIFICATION_CHANNEL_ID);
        mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationsMap = new SparseArray<>();

        mBuilder.setSmallIcon(R.drawable.logo).setStyle(new NotificationCompat.MessagingStyle("me"))
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(appContext.getResources().getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true);
    }

    public void addNotification(int user_id, Long message_id) {

        SortedSet<Long> notifications = notificationsMap.get(user_id);

        if (notifications != null){
            notifications.add(message_id);

        }else{
            notificationsMap.put(user_id,new TreeSet<Long>());
            notificationsMap.get(user_id).add(message_id);
        }

        if(Triple.appInBackground) {
            sendNotification();
        }
    }

    public void getNotifications(int user_id){
    }

    public void deleteUserNotifications(int user_id){
        SortedSet<Long> notifications = notificationsMap.get(user_id);

        if (notifications != null){
            notifications.clear();
            notificationsMap.delete(user_id);
            mNotificationManager.cancel(1);
        }
    }

    public void sendNotification(){
        SortedSet<Long> allNotifications = new TreeSet<Long>();
        String contentText;
        String summaryText;

        int size = notificationsMap.size();

        for(int i = 0; i < size; i++) {
            int key = notificationsMap.keyAt(i);
            allNotifications.addAll(notificationsMap.get(key));
        }

        int allUnReadedMessages = allNotifications.size();

        if(allUnReadedMessages == 1){
            contentText = allUnReadedMessages + " " + appContext.getResources().getString(R.string.new_message);
        }else {
            contentText = allUnReadedMessages + " " + appContext.getResources().getString(R.string.new_messages);
        }

        if(size > 1){
            contentText = contentText + " " + appContext.getResources().getString(R.string.from)
                    + " " + size + " " + appContext.getResources().getString(R.string.chats);
        }

        summaryText = contentText;
        List<String> topMessages = new ArrayList<>();

        for(int i=0,k=allNotifications.size();(i<6)&(i<k);i++){

            Long temp = allNotifications.last();

            topMessages.add(appContext.mDatabaseHelper.getNotification(temp));
            allNotifications.remove(temp);
        }

        Collections.reverse(topMessages);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);

        inboxStyle.setBigContentTitle(appContext.getResources().getString(R.string.app_name));
        for(int i=0;i<topMessages.size(); i++){
            inboxStyle.addLine(topMessages.get(i));
        }

        int defaults = 0;
        defaults |= Notification.DEFAULT_SOUND;
        defaults |= Notification.DEFAULT_LIGHTS;

        mBuilder.setDefaults(defaults);

        Intent resultIntent;

        if (size == 1 && appContext.mDatabaseHelper.getUser(notificationsMap.keyAt(0)) != null) {
            UsersItem usersItem = appContext.mDatabaseHelper.getUser(notificationsMap.keyAt(0));

            resultIntent = new Intent(appContext, ChatActivity.class);
            resultIntent.putExtra("user_id", usersItem.id);
            resultIntent.putExtra("user_name", usersItem.name);
            resultIntent.putExtra("user_avatar_path", usersItem.avatar_path);
            resultIntent.putExtra("unreaded_Messages", usersItem.unReadedMessages);
            resultIntent.putExtra("user_block_status", usersItem.status);

        } else {
            resultIntent = new Intent(appContext, MainActivity.class);
        }

         resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setTicker(topMessages.get(topMessages.size()-1))
                .setContentText(contentText);

        inboxStyle.setSummaryText(summaryText);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(1, mBuilder.build());

    }
}
