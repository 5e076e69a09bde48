package com.lanbevio.triple;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.presentation.offline.OfflineUser;
import com.lanbevio.triple.presentation.search.SearchActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.DebugLog;

public class IncomingPacketHandler
{
    public static String ACTION_NEW_INC_MESSAGE = "new_inc_message";
    public static String ACTION_ADD_USER_TO_ROOM = "add_user_to_room";
    public static String ACTION_DEL_USER_FROM_ROOM = "del_user_from_room";
    public static String ACTION_MESSAGE_DELIVERED = "message_delivered";
    public static String ACTION_NEW_INC_USER = "new_inc_user";
    public static String ACTION_SET_LAST_MESSAGE_ID = "set_last_message_ID";
    public static String ACTION_SET_USER_STATUS = "set_user_status";

    public static String ACTION_OLD_APP_VERSION = "oldAppVersion";
    public static String ACTION_USER_HAVE_OLD_MESSAGES = "userHaveOldMessages";
    public static String ACTION_DOWNLOADING_OLD_MESSAGES = "downloadingOldMessages";
    public static String ACTION_OUT_BLOCK_USER = "outBlockUser";
    public static String ACTION_INC_BLOCK_USER = "incBlockUser";
    public static String ACTION_NETWORK_STATE = "networkState";
    public static String ACTION_USER_TYPING = "userTyping";
    public static String ACTION_SET_ONLINE_USERS = "setOnlineUsers";
    public static String ACTION_ACCOUNT_BLOCKED = "accountBlocked";
    public static String ACTION_UNBLOCK_ACCOUNT = "unblockAccount";

    private ChatClient chatClient;

    private JsonFactory jsonFactory;
    private JsonParser parser;
    private SharedPreferences preferences;
    private Triple app;
    private int onlineState = 0;

    public IncomingPacketHandler(ChatClient chatClient, SharedPreferences preferences, Triple app)
    {
        this.chatClient = chatClient;
        this.jsonFactory = new JsonFactory();
        this.preferences = preferences;
        this.app = app;
    }

    private void deliverMessage(ChatMessage message)
    {
        long rowID = app.database.addMessage(message);

        if(message.online == 1) broadcastNewMessage(rowID, message.userId, message.online);
        else
        {
            if(app.database.getUser(message.userId) != null)
            {
                System.out.println("user founded in database: " + message.userId);
                broadcastNewMessage(rowID, message.userId, message.online);
            }
            else chatClient.fetchUserInfo(message.userId);
        }
    }

    private void broadcastMessageDelivered(long messageID, int to_id)
    {
        Intent intent = new Intent(ACTION_MESSAGE_DELIVERED);
        intent.putExtra("message_id", messageID);
        intent.putExtra("to_id", to_id);
        sendLocalBroadcast(intent);
    }

    private void broadcastAddUser(int user_id)
    {
        System.out.println("intent_addUser: " + user_id);
        Intent intent = new Intent(ACTION_ADD_USER_TO_ROOM);
        intent.putExtra("room_id", user_id);
        sendLocalBroadcast(intent);
    }

    private void broadcastOldMessagesDownloading()
    {
        Intent intent = new Intent(ACTION_DOWNLOADING_OLD_MESSAGES);
        sendLocalBroadcast(intent);
    }

    private void broadcastNewMessage(long messageID, int fromID, int online)
    {
        Intent intent = new Intent(ACTION_NEW_INC_MESSAGE);
        intent.putExtra("message_id", messageID);
        intent.putExtra("from_id", fromID);
        intent.putExtra("online", online);
        sendLocalBroadcast(intent);
    }

    private void broadcastNewUser(int userId)
    {
        Intent intent = new Intent(ACTION_NEW_INC_USER);
        intent.putExtra("user_id", userId);
        sendLocalBroadcast(intent);
    }

    private void broadcastOldAppVersion(String updateAddress)
    {
        Intent intent = new Intent(ACTION_OLD_APP_VERSION);
        intent.putExtra("updateAdress", updateAddress);
        sendLocalBroadcast(intent);
    }

    private void broadcastOnlineUsers(int onlineUsers)
    {
        Intent intent = new Intent(ACTION_SET_ONLINE_USERS);
        intent.putExtra("onlineUsers", onlineUsers);
        sendLocalBroadcast(intent);
    }

    private void broadcastIncBlockUser(int userId, int status)
    {
        Intent intent = new Intent(ACTION_INC_BLOCK_USER);
        intent.putExtra("userID", userId);
        intent.putExtra("blockType", status);
        sendLocalBroadcast(intent);
    }

    private void broadcastUserStatus(long userId, int isOnline, long lastVisitDate)
    {
        Intent intent = new Intent(ACTION_SET_USER_STATUS);
        intent.putExtra("user_id", userId);
        intent.putExtra("isOnline", isOnline);
        intent.putExtra("lastVisitDate", lastVisitDate);
        sendLocalBroadcast(intent);
    }

    private void broadcastUnblockAccount(int status, String itemType, String purchaseData, String dataSignature)
    {
        Intent intent = new Intent(ACTION_UNBLOCK_ACCOUNT);

        if(status == 1)
        {
            chatClient.blockedUntil = 0;
            chatClient.unblockPrice = 0;
        }

        intent.putExtra("status", status);
        intent.putExtra("purchasingItemType", itemType);
        intent.putExtra("purchaseData", purchaseData);
        intent.putExtra("dataSignature", dataSignature);
        sendLocalBroadcast(intent);
    }

    private void broadcastAccountBlocked(long blockedUntil, int unblockPrice)
    {
        Intent intent = new Intent(ACTION_ACCOUNT_BLOCKED);
        sendLocalBroadcast(intent);
    }

    private void broadcastTyping(boolean isTyping, int from_id)
    {
        Intent intent = new Intent(ACTION_USER_TYPING);
        intent.putExtra("isTyping", isTyping);
        intent.putExtra("from_id", from_id);
        sendLocalBroadcast(intent);
    }

    private void broadcastOldMessages(int numOldMessages)
    {
        DebugLog.log();
        Intent intent = new Intent(ACTION_USER_HAVE_OLD_MESSAGES);
        intent.putExtra("numOldMessages", numOldMessages);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        if(intent.getAction().equals(ACTION_NEW_INC_MESSAGE))
        {
            long rowID = intent.getLongExtra("message_id", 0);
            int fromID = intent.getIntExtra("from_id", 0);

            ChatMessage chatMessage = app.database.getMessageById(rowID);
            if(chatMessage != null && chatMessage.online == 0) app.notificationHelper.addUnread(fromID, rowID);
        }
        else if(intent.getAction().equals(ACTION_NEW_INC_USER))
        {
            int userId = intent.getIntExtra("user_id", 0);
        }
    }

    public void onPacket(byte[] buff)
    {
        try
        {
            parser = jsonFactory.createParser(buff);
            parsePacket();
            parser.close();
        }
        catch(JsonParseException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    public void parsePacket()
    {
        JsonToken token;
        onlineState = 0;

        int packet_type = 0;
        int command = 0;
        long message_id = 0;
        long message_time = 0;
        int from_id = 0;
        int to_id = 0;
        String message = "";
        int message_type = 0;
        Uri media_file = null;
        int user_id = 0;
        String user_name = "";
        int user_age = 0;
        int user_gender = -1;
        long lastVisitDate = 0;
        int user_hasAvatar = 0;
        int oldMessage = 0;
        int numOldMessages = 0;
        long lastMessageID = 0;
        int mediaSource = 0;
        String address = "";
        int unblockAccountStatus = 0;
        int block_reason = 3;
        String purchasingItemType = "";
        String purchaseData = "";
        String signature = "";

        try
        {
            // a null token means the input ended before the closing brace
            while((token = parser.nextToken()) != JsonToken.END_OBJECT && token != null)
            {
                String fieldname = parser.getCurrentName();
                if(fieldname == null)
                {
                    continue;
                }

                switch(fieldname)
                {
                    case "packet_type":
                    {
                        token = parser.nextToken();
                        packet_type = parser.getIntValue();
                        break;
                    }
                    case "block_reason":
                    {
                        token = parser.nextToken();
                        block_reason = parser.getIntValue();
                        break;
                    }
                    case "signature":
                    {
                        token = parser.nextToken();
                        signature = parser.getText();
                        break;
                    }
                    case "lastVisitDate":
                    {
                        token = parser.nextToken();
                        lastVisitDate = parser.getLongValue();
                        break;
                    }
                    case "unblockAccountStatus":
                    {
                        token = parser.nextToken();
                        unblockAccountStatus = parser.getIntValue();
                        break;
                    }
                    case "lastMessageID":
                    {
                        token = parser.nextToken();
                        lastMessageID = parser.getLongValue();
                        break;
                    }
                    case "purchasingItemType":
                    {
                        token = parser.nextToken();
                        purchasingItemType = parser.getText();
                        break;
                    }
                    case "message_type":
                    {
                        token = parser.nextToken();
                        message_type = parser.getIntValue();
                        break;
                    }
                    case "mediaSource":
                    {
                        token = parser.nextToken();
                        mediaSource = parser.getIntValue();
                        break;
                    }
                    case "from_id":
                    {
                        token = parser.nextToken();
                        from_id = parser.getIntValue();
                        break;
                    }
                    case "numOldMessages":
                    {
                        token = parser.nextToken();
                        numOldMessages = parser.getIntValue();
                        break;
                    }
                    case "message":
                    {
                        token = parser.nextToken();
                        message = parser.getText();
                        System.out.println("message: " + message);
                        break;
                    }
                    case "purchaseData":
                    {
                        token = parser.nextToken();
                        purchaseData = parser.getText();
                        break;
                    }
                    case "user_hasAvatar":
                    {
                        token = parser.nextToken();
                        user_hasAvatar = parser.getIntValue();
                        break;
                    }
                    case "user_age":
                    {
                        token = parser.nextToken();
                        user_age = parser.getIntValue();
                        break;
                    }
                    case "user_name":
                    {
                        token = parser.nextToken();
                        user_name = parser.getText();
                        break;
                    }
                    case "user_gender":
                    {
                        token = parser.nextToken();
                        user_gender = parser.getIntValue();
                        break;
                    }
                    case "oldMessage":
                    {
                        token = parser.nextToken();
                        oldMessage = parser.getIntValue();
                        break;
                    }
                    case "updateAdress":
                    {
                        token = parser.nextToken();
                        address = parser.getText();
                        break;
                    }
                    case "message_time":
                    {
                        token = parser.nextToken();
                        message_time = parser.getLongValue();
                        break;
                    }
                    case "message_id":
                    {
                        token = parser.nextToken();
                        message_id = parser.getLongValue();
                        break;
                    }
                    case "online":
                    {
                        token = parser.nextToken();
                        onlineState = parser.getIntValue();
                        break;
                    }
                    case "media_file":
                    {
                        token = parser.nextToken();
                        String path;

                        if(packet_type == 1 && command == 7) path = app.picturesDir.toString() + File.separator + "AVATAR_" + user_id + ".jpg";
                        else path = getMediaPath(message_type);

                        File outputFile = new File(path);
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        parser.readBinaryValue(fileOutputStream);
                        fileOutputStream.close();
                        media_file = Uri.fromFile(outputFile);

                        break;
                    }
                    case "command":
                    {
                        token = parser.nextToken();
                        command = parser.getIntValue();
                        break;
                    }
                    case "user_id":
                    {
                        token = parser.nextToken();
                        user_id = parser.getIntValue();
                        break;
                    }
                    case "to_id":
                    {
                        token = parser.nextToken();
                        to_id = parser.getIntValue();
                        System.out.println("to_id: " + to_id);
                        break;
                    }
                    default:
                        break;
                }
            }

            if(packet_type == 3)
            {
                System.out.println("inc ping ");
                if(onlineState > 0) broadcastOnlineUsers(onlineState);
                chatClient.sendPingReply();
            }
            else if(packet_type == 2)
            {
                boolean isMyMessage = false;
                if(from_id == chatClient.myId) isMyMessage = true;

                int interlocutorID = isMyMessage ? to_id : from_id;
                int state = 0;
                if(isMyMessage || oldMessage == 1) state = 1;

                System.out.println("lastIncMessageID: " + message_id);
                if(message_id > 0)
                {
                    if(oldMessage == 0)
                    {
                        message_time = ChatMessage.currentTimeMillis();
                        preferences.edit().putLong("lastIncMessageID", message_id).apply();
                    }
                    else app.database.updateUser(interlocutorID, 0, 0, message_id, null, 0, -1);
                }

                switch(message_type)
                {
                    case 6:
                    case 9:
                    {
                        if(from_id != chatClient.myId)
                        {
                            app.database.setUserStatus(from_id, 0);
                            broadcastIncBlockUser(from_id, 0);
                        }
                        else
                        {
                            app.database.setUserStatus(to_id, 0);
                            broadcastIncBlockUser(to_id, 0);
                        }
                        break;
                    }
                    case 5:
                    case 8:
                    {
                        if(from_id != chatClient.myId)
                        {
                            if(onlineState == 0) app.database.setUserStatus(from_id, 2);
                            broadcastIncBlockUser(from_id, 2);
                        }
                        else
                        {
                            if(onlineState == 0) app.database.setUserStatus(to_id, 1);
                            broadcastIncBlockUser(to_id, 1);
                        }
                        break;
                    }
                    case 1:
                    {
                        ChatMessage chatMessage = new ChatMessage(message, isMyMessage, interlocutorID, 0, message_type, media_file, null, message_time, state, onlineState, message_id, mediaSource);
                        RequestBuilder requestBuilder = Glide.with(app).downloadOnly().timeout(5000);
                        requestBuilder.listener(new RequestListener<File>()
                        {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<File> target, boolean isFirstResource)
                            {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                try { for(Throwable throwable : e.getRootCauses()) FirebaseCrashlytics.getInstance().recordException(throwable); }
                                catch(NullPointerException ex) { FirebaseCrashlytics.getInstance().recordException(ex); }
                                chatMessage.time = ChatMessage.currentTimeMillis();
                                deliverMessage(chatMessage);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(File file, Object o, Target<File> target, DataSource dataSource, boolean isFirstResource)
                            {
                                chatMessage.time = ChatMessage.currentTimeMillis();
                                deliverMessage(chatMessage);
                                return false;
                            }
                        });
                        requestBuilder.load("http://" + Triple.FILE_SERVER_HOST + ":8080/FileUploadServlet/download?id=" + message);
                        requestBuilder.submit();
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        File outputFile = new File(getMediaPath(message_type));
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();

                        ChatMessage chatMessage = new ChatMessage(message, isMyMessage, interlocutorID, 0, message_type, Uri.fromFile(outputFile), null, message_time, state, onlineState, message_id, mediaSource);

                        Triple.apiService.downloadFile(message).enqueue(new Callback<ResponseBody>()
                        {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                            {
                                try(FileOutputStream outputStream = new FileOutputStream(outputFile))
                                {
                                    IOUtils.copy(response.body().byteStream(), outputStream);
                                }
                                catch(Exception e)
                                {
                                    System.out.println("onResponse Exception: " + e);
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                // delivered whether the download worked or not, as an image is
                                chatMessage.time = ChatMessage.currentTimeMillis();
                                deliverMessage(chatMessage);
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t)
                            {
                                DebugLog.log();
                                chatMessage.time = ChatMessage.currentTimeMillis();
                                deliverMessage(chatMessage);
                            }
                        });
                        break;
                    }
                    default:
                    {
                        ChatMessage chatMessage = new ChatMessage(message, isMyMessage, interlocutorID, 0, message_type, media_file, null, message_time, state, onlineState, message_id, mediaSource);
                        deliverMessage(chatMessage);
                        break;
                    }
                }

                if(ChatClient.oldMessagesFound > 0)
                {
                    chatClient.decrementOldMessages();
                    broadcastOldMessagesDownloading();
                }
            }
            else if(packet_type == 1)
            {
                System.out.println("inc command: " + command);
                switch(command)
                {
                    case 2:
                    {
                        DebugLog.log();
                        chatClient.sendHeartbeat();

                        int room_id = SearchActivity.findRoomByUserId(user_id);
                        if(room_id == -1)
                        {
                            OfflineUser user = new OfflineUser(user_id, user_name, user_age, user_gender, null, Integer.toString(user_hasAvatar), 0, 0, 0);
                            room_id = SearchActivity.addRoom(user);

                            System.out.println("room_id: " + room_id);
                            if(room_id >= 0) broadcastAddUser(room_id);
                        }
                        break;
                    }
                    case 4: // user started typing
                        broadcastTyping(true, from_id);
                        break;
                    case 5: // user stopped typing
                        broadcastTyping(false, from_id);
                        break;
                    case 1:
                        System.out.println("COMMAND_SETID ");
                        chatClient.setMyId(user_id);
                        chatClient.setOldMessagesFound(numOldMessages, lastMessageID);
                        if(numOldMessages > 0) broadcastOldMessages(numOldMessages);
                        chatClient.requestSync();
                        break;
                    case 15:
                        chatClient.requestSync();
                        break;
                    case 7: // user info with avatar
                    {
                        DebugLog.log();
                        String path = "0";
                        if(media_file != null) path = media_file.getPath();
                        DebugLog.log();

                        if(app.database.getUser(user_id) == null) app.database.insertUser(user_id, user_name, user_age, user_gender, 0, path, 0);
                        else app.database.updateUserAvatar(user_id, path);
                        broadcastNewUser(user_id);
                        chatClient.removeUserInfoRequest(user_id);
                        break;
                    }
                    case 10:
                    {
                        DebugLog.log();
                        chatClient.stopForOldAppVersion();
                        broadcastOldAppVersion(chatClient.updateAddress = address);
                        break;
                    }
                    case 8: // user online status
                    {
                        if(onlineState == 1) lastVisitDate = 0;
                        broadcastUserStatus(user_id, onlineState, lastVisitDate);
                        break;
                    }
                    case 13:
                    {
                        DebugLog.log();
                        app.database.updateUser(user_id, 2, 0, 0, null, 0, -1);
                        break;
                    }
                    case 6: // message received by server
                    {
                        broadcastMessageDelivered(message_id, to_id);
                        app.database.markMessageDelivered(message_id, message_time);
                        String log = message_time + ": message received by server: " + message_id;
                        DebugLog.log();
                        break;
                    }
                    case 11: // user left
                    {
                        int room_id = SearchActivity.findRoomByUserId(user_id);
                        if(room_id >= 0) broadcastDelUser(room_id);
                        chatClient.sendHeartbeat();
                        break;
                    }
                    case 16: // account blocked
                    {
                        chatClient.blockedUntil = message_time;
                        chatClient.unblockPrice = message_type;
                        chatClient.blockReason = block_reason;
                        broadcastAccountBlocked(message_time, message_type);
                        break;
                    }

                    case 12:
                    {
                        chatClient.removeSearchPacket(from_id);
                        break;
                    }

                    case 14:
                    {
                        chatClient.removeSentPacket(10);
                        break;
                    }

                    case 17:
                    {
                        DebugLog.log();
                        chatClient.removeSentPacket(14);
                        app.billing.consumePurchase(purchaseData);
                        broadcastUnblockAccount(unblockAccountStatus, purchasingItemType, purchaseData, signature);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch(JsonParseException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        catch(IOException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public String getMediaPath(int message_type)
    {
        String path = "";
        String timeStamp = ChatMessage.currentTimeMillis().toString();

        switch(message_type)
        {
            case 1:
                path = app.picturesDir.toString() + File.separator + "IMG_" + timeStamp + ".jpg";
                break;
            case 2:
                path = Triple.voiceDir.toString() + File.separator + "AUD_" + timeStamp + ".3gpp";
                break;
            case 3:
                path = Triple.videoDir.toString() + File.separator + "VID_" + timeStamp + ".mp4";
                break;
        }

        return path;
    }

    public void broadcastDelUser(int room_id)
    {
        System.out.println("intent_delUser: " + room_id);
        Intent intent = new Intent(ACTION_DEL_USER_FROM_ROOM);
        intent.putExtra("room_id", room_id);
        sendLocalBroadcast(intent);
    }
}
