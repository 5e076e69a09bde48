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
import com.lanbevio.triple.presentation.offline.OfflineUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class NotificationHelper
{
    private Triple context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private SparseArray<SortedSet<Long>> unreadMessages;

    public NotificationHelper(Triple context)
    {
        this.context = context;
        this.builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
        this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        this.unreadMessages = new SparseArray<>();

        builder.setSmallIcon(R.drawable.logo);
        builder.setStyle(new NotificationCompat.MessagingStyle("me"));
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
    }

    public void addUnread(int userId, Long id)
    {
        SortedSet<Long> messageIds = unreadMessages.get(userId);
        if(messageIds != null) messageIds.add(id);
        else
        {
            unreadMessages.put(userId, new TreeSet<>());
            unreadMessages.get(userId).add(id);
        }

        if(Triple.inBackground)
        {
            showNotification();
        }
    }

    public void removeUnread(int userId)
    {
        SortedSet<Long> messageIds = unreadMessages.get(userId);
        if(messageIds!=null)
        {
            messageIds.clear();
            unreadMessages.delete(userId);
            notificationManager.cancel(1);
        }
    }

    public void showNotification()
    {
        int chats = unreadMessages.size();
        SortedSet<Long> msg_sorted_set = new TreeSet<>();

        for(int i=0; i<chats; i++)
        {
            int userId = unreadMessages.keyAt(i);
            msg_sorted_set.addAll(unreadMessages.get(userId));
        }

        int messages = msg_sorted_set.size();
        String contenttitle;
        if(messages == 1) contenttitle = messages + " " + context.getResources().getString(R.string.new_message);
        else contenttitle = messages + " " + context.getResources().getString(R.string.new_messages);
        if(chats > 1) contenttitle = contenttitle + " " + context.getResources().getString(R.string.from) + " " + chats + " " + context.getResources().getString(R.string.chats);

        // take at most the six newest messages, then show them oldest first
        List<CharSequence> messageList = new ArrayList<>();
        for(int i=0; i<6 & i<messages; i++)
        {
            Long id = msg_sorted_set.last();
            messageList.add(context.database.getMessagePreview(id));
            msg_sorted_set.remove(id);
        }

        Collections.reverse(messageList);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
        inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
        for(int i=0; i<messageList.size(); i++)
        {
            inboxStyle.addLine(messageList.get(i));
        }

        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

        Intent intent;
        if(chats == 1 && context.database.getUser(unreadMessages.keyAt(0)) != null)
        {
            int userId = unreadMessages.keyAt(0);
            OfflineUser offlineUser = context.database.getUser(userId);
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra("user_id", offlineUser.userId);
            intent.putExtra("user_name", offlineUser.name);
            intent.putExtra("user_avatar_path", offlineUser.avatarPath);
            intent.putExtra("unreaded_Messages", offlineUser.unreadCount);
            intent.putExtra("user_block_status", offlineUser.blockStatus);
        }
        else intent = new Intent(context, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setTicker(messageList.get(messageList.size()-1));
        builder.setContentText(contenttitle);
        inboxStyle.setSummaryText(contenttitle);

        builder.setContentIntent(resultPendingIntent);
        notificationManager.notify(1, builder.build());
    }
}
