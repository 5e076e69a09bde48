/*
 * Sits between the app and a ConnectionService: each action builds a protocol packet with
 * PacketEncoder and hands it to connectionService.sendInBackground, and some packets are also
 * stored in three SparseArrays so they can be sent again. When userLogged runs after a successful
 * login, it replays those stored packets, resends pending messages and media from the local
 * database, then requests new messages and sends the search parameters. createServerConnection has
 * to run before any sending method, because every one of them dereferences connectionService. The
 * user id, old-message counters and search settings are read from, and written back to, the
 * default SharedPreferences.
 */
package com.lanbevio.triple;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.pm.PackageInfoCompat;

import com.crashlytics.android.Crashlytics;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.ChatAdapter;
import com.lanbevio.triple.presentation.offline.UsersItem;
import com.lanbevio.triple.presentation.search.SearchActivity;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ConnectionContract {
    /**
     * Number of old messages still expected. It is static, so every instance shares it; userLogged
     * loads it from preferences, setOldMessagesFound overwrites it, and each deleted message
     * decrements it.
     */
    public static int oldMessagesNum = 0;
    public String updateAdress;
    /**
     * Last message id reported through setOldMessagesFound.
     */
    public long lastOldMessageID;
    public long blockedToDate;
    public int price;
    /**
     * Own server user id, 0 until registration assigns one; loginUser uses it to choose between
     * logging in and registering.
     */
    public int my_id;
    /**
     * Static, yet reassigned by every constructor call, so the most recently built instance
     * decides which preferences object all instances use.
     */
    private static SharedPreferences sharedPreferences;
    private int appVersion;
    private PacketEncoder packetEncoder;
    private PacketDecoder packetDecoder;
    /**
     * Packets to resend after reconnecting, keyed by command: 1 holds the registration packet, 4
     * typing status, 10 exit and 14 unblock, matching the addToOldCommandsMap calls below.
     */
    private SparseArray<byte[]> sendPacketsMap;
    /**
     * Pending user-info requests keyed by user id; an entry blocks repeat requests for that id
     * until delFromGetUserInfoMap clears it.
     */
    private SparseArray<byte[]> getUserInfoMap;
    /**
     * Latest search packet for each search tab index, replayed by sendOldCommands.
     */
    private SparseArray<byte[]> searchPacketsMap;
    private ConnectionService connectionService;
    private Triple appContext;
    private SharedPreferences.Editor editor;

    public ConnectionContract(Triple context) {
        appVersion = 0;
        updateAdress = "";
        lastOldMessageID = 0;
        blockedToDate = 0;
        price = 0;
        appContext = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        packetEncoder = new PacketEncoder(context);
        // The decoder gets this instance so it can call back into it, for example setMyID,
        // userLogged or setOldMessagesFound.
        packetDecoder = new PacketDecoder(this,sharedPreferences,appContext);

            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Long version code narrowed to int; if the package lookup fails, appVersion keeps
                // its value of 0 and that is what login and registration send.
                appVersion = (int) PackageInfoCompat.getLongVersionCode(pInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Stored id, or 0 when no registration has completed yet.
            my_id = sharedPreferences.getInt("MyId", 0);
            Crashlytics.setInt("userID", my_id);
        sendPacketsMap = new SparseArray<>();
        getUserInfoMap = new SparseArray<>();
        searchPacketsMap = new SparseArray<>();
    }

    public void createServerConnection(){
        // Guarded so repeated calls keep one service and the same decoder instead of opening
        // another connection.
        if (connectionService == null) {
            connectionService = new ConnectionService(appContext,this,packetDecoder);
        }
    }

    public void stopService(){

    }

    /**
     * Builds an upload name from the user id, current time and media type; for example my_id 42
     * and type 1 give "42_<millis>.jpg", while any type other than 1, 2 or 3 gets no extension.
     */
    private String getMediaFileName(int type) {
        String fileExt = "";
        if (type == 1) {
            fileExt = ".jpg";
        } else if (type == 2) {
            fileExt = ".3gpp";
        } else if (type == 3) {
            fileExt = ".mp4";
        }
        return my_id + "_" + System.currentTimeMillis() + fileExt;
    }

    /**
     * True only when the message is still in the database and its delivered flag is not 1; a
     * deleted message or a delivered one yields false, which stops the upload retries.
     */
    private boolean checkMessageExistInDB(long id_message) {
        ChatMessage message = appContext.mDatabaseHelper.getMessage(id_message);
        if (message != null) {
            return message.delivered != 1;
        }
        return false;
    }

    /**
     * Uploads the local media file as multipart form data, then sends the message packet that
     * refers to it; if the file is gone, nothing is sent and only a log entry is made.
     */
    private void uploadFile(ChatMessage message){
        File file = new File(ChatAdapter.getRealPathFromURI(message.filePath,appContext));

        if(file.exists()){
            String imageName = "";
            // The name is generated once and saved in both the message and the database, so later
            // retries or resends upload under the same name.
            if (message.messageText == null) {
                imageName = getMediaFileName(message.type);
                message.messageText = imageName;
                appContext.mDatabaseHelper.updateMediaPath(message.messageId, imageName);
            } else {
                imageName = message.messageText;
            }

            MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageName, RequestBody.create(MediaType.parse("*/*"), file));
            RequestBody name = RequestBody.create(MediaType.parse("text/plain"), imageName);

            // Retry every 3 seconds while the message is still undelivered and the connection is up
            Triple.api.uploadFile(body, name).retryWhen(throwableFlowable -> throwableFlowable.flatMap(throwable -> {
                Log.d("DEBUG", "upload retry : ");
                // On each failure, the database and connection state are checked again; returning
                // an error here ends the retry chain and routes the original throwable to the
                // error handler below.
                boolean messageExist = checkMessageExistInDB(message.messageId);
                if (messageExist && connectionService.getMainConnected()) {
                    return Flowable.timer(3000, TimeUnit.MILLISECONDS);
                } else {
                    return Flowable.error(throwable);
                }
            })).subscribeOn(Schedulers.io())
                    .subscribe(
                            () -> {
                                Log.d("DEBUG", "server onSuccess : ");
                                // Runs only after the upload has finished, so the server receives
                                // the file before the message that names it.
                                byte[] message_packet = packetEncoder.sendTextMessage(message);
                                connectionService.sendInBackground(message_packet);
                            }, throwable -> {
                                Crashlytics.logException(throwable);
                                Log.d("DEBUG", "server error : ");
                            });
        }else{
            Crashlytics.log("upload file not exist");
        }
    }

    /**
     * Called from userLogged in three phases: it requests info for newly imported users, resends
     * the stored outgoing messages, and sends the download requests for incoming old messages.
     */
    private void sendOldMessages(){
        Log.d("DEBUG", "sending old users_info_packets");
        ArrayList<Integer> new_users = appContext.mDatabaseHelper.getNewUsers();
        for (Integer new_user : new_users) {
            // Users with a request already pending in getUserInfoMap are skipped; these requests
            // are sent without being added to the map.
            if (getUserInfoMap.get(new_user) == null) {
                Log.d("DEBUG", "sending users_info id= " + new_user);
                byte[] get_info_packet = packetEncoder.get_user_info_from_server(new_user);
                connectionService.sendInBackground(get_info_packet);
            }
        }
        Log.d("DEBUG", "sending old Messages");
        ArrayList<Long> messages = appContext.mDatabaseHelper.getOldMessages();
        for (Long message : messages) {
            Log.d("DEBUG", "sending message id= " + message);
            ChatMessage msg = appContext.mDatabaseHelper.getMessage(message);
            if(msg != null) {
                // Types 0, 5, 6, 8 and 9 travel as plain packets; every other type carries media
                // and is uploaded first while its delivered flag is 0.
                if (msg.type == 0 || msg.type == 5 || msg.type == 8
                        || msg.type == 6 || msg.type == 9) {
                    byte[] message_packet = packetEncoder.sendTextMessage(msg);
                    connectionService.sendInBackground(message_packet);
                }else{
                    if (msg.delivered == 0) {
                        uploadFile(msg);
                    }else{
                        byte[] message_packet = packetEncoder.sendTextMessage(msg);
                        connectionService.sendInBackground(message_packet);
                    }
                }
            }
        }
        Log.d("DEBUG", "download old inc Messages");
        // Passes 0 for the user, where getOldMessagesFromServer passes a single user's id.
        ArrayList<byte[]> packets = appContext.mDatabaseHelper.getOldMessagesDownloadUsers(0, packetEncoder);
        for (byte[] packet : packets) {
            connectionService.sendInBackground(packet);
        }
    }

    /**
     * Reads the profile from preferences and sends a registration packet; a saved avatar is scaled
     * to 512 and compressed as JPEG at quality 75, otherwise null goes in its place.
     */
    public void registerUser() {
        Log.d("DEBUG", "Registration");
        int myId = sharedPreferences.getInt("MyId", 0);
        String login = sharedPreferences.getString("login", "");
        int gender = sharedPreferences.getInt("myGender", 0);
        String myName = sharedPreferences.getString("MyName", "");
        int myAge = sharedPreferences.getInt("MyAge", 0);
        String myLang = sharedPreferences.getString("MyLang", "");

        String avatar_url = Triple.imageFolder.toString() + "/" + "myAvatar" + ".jpg";
        File file = new File(avatar_url);

        byte[] packet;
        if (file.exists()) {
            Uri avatar_Uri = Uri.fromFile(file);
            Bitmap bitmap = ChatMessage.getSampledBitmap(appContext, avatar_Uri, 512);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Bitmap resizedBitmap ;
            // The bitmap is resized again after sampling, and only the resized one is recycled
            // once its bytes have been taken.
            resizedBitmap = ChatActivity.getResizedBitmap(bitmap,512);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            byte[] avatarData = stream.toByteArray();
            if (avatarData == null) {
                Log.d("DEBUG", "avatar==null");
            } else {
                Log.d("DEBUG", "avatar!=null");
            }
            packet = packetEncoder.registration(myId, login, gender, myName, myAge, appVersion, myLang, avatarData);
            resizedBitmap.recycle();
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            packet = packetEncoder.registration(myId, login, gender, myName, myAge, appVersion, myLang,null);
        }
        connectionService.sendInBackground(packet);
        // Kept under key 1 until setMyID removes it, so every reconnect before the server assigns
        // an id repeats the registration.
        addToOldCommandsMap(1,packet);
    }

    public void sendMessage(long id_message) {
        sendBackgroundMessage(id_message);
    }

    public void sendTypingStatus(boolean typing_bool, int id_chat_room) {
        Log.d("DEBUG", "sendTypingStatus: " + id_chat_room);
        // Status code 4 means typing and 5 means stopped.
        int typing = 4;
        if (!typing_bool) {
            typing = 5;
        }
        byte[] packet = packetEncoder.sendTypingStatus(typing, id_chat_room);
        connectionService.sendInBackground(packet);
        // Only while the main connection is down is a typing packet stored for replay; stopping
        // drops the stored packet, so an outdated typing status is not replayed later.
        if (!connectionService.getMainConnected()) {
            if (typing_bool) {
                addToOldCommandsMap(4, packet);
            } else {
                removeFromCommandsMap(4);
                removeFromCommandsMap(4);
            }
        }
    }

    /**
     * Starts a new search in one tab; the id of the room currently held by that tab, or 0 if the
     * tab is empty, goes into the packet along with the tab index and count.
     */
    public void search(int tab_num, int tab_num_max) {
        Log.d("DEBUG", "search");
        int search_id = 0;
        if (SearchActivity.chatRooms[tab_num] != null) {
            search_id = SearchActivity.chatRooms[tab_num].id;
            SearchActivity.chatRooms[tab_num] = null;
        }
        byte[] packet = packetEncoder.new_search(search_id,tab_num_max, tab_num);
        // A placeholder item occupies the tab until something replaces it.
        SearchActivity.chatRooms[tab_num] = new UsersItem(3);
        // Stored per tab so the search is repeated after a reconnect, until removeFromSearchMap
        // clears it.
        addToSearchMap(tab_num,packet);
        connectionService.sendInBackground(packet);
    }

    public void exit(){
        Log.d("DEBUG", "exit");
        byte[] packet = packetEncoder.exit();
        connectionService.sendInBackground(packet);
        // Stored under key 10, so the exit is repeated on every replay of the stored commands.
        addToOldCommandsMap(10,packet);
    }

    /**
     * Logs in with the stored id, or registers if no id exists but the registration flow was
     * completed; with neither, only the stored unblock packet is sent.
     */
    public void loginUser(){
        Log.d("DEBUG", "login to server...");
        if (my_id > 0) {
            byte[] connection_packet = packetEncoder.loginToServer(my_id,appVersion);
            connectionService.sendInBackground(connection_packet);
        } else if(sharedPreferences.getBoolean("registrationComplete", false)){
            Log.d("DEBUG", "my_id==0");
            registerUser();
        }
        // Also resends the unblock request stored under key 14 by unblockAccount, whenever one is
        // stored.
        connectionService.sendInBackground(sendPacketsMap.get(14));
    }

    /**
     * Runs after the server accepts the login: it clears price and block state, replays stored
     * commands and pending messages, then asks for new incoming messages.
     */
    public void userLogged(){
        price = 0;
        blockedToDate = 0;
        Log.d("DEBUG", "userLogged");
        long lastIncMessageID = sharedPreferences.getLong("lastIncMessageID", 0);
        oldMessagesNum = sharedPreferences.getInt("oldMessagesNum", 0);
        Boolean getFromLastID = true;
        // While old messages are still outstanding, the request is not based on the last incoming
        // id.
        if (oldMessagesNum > 0) {
            getFromLastID = false;
        }
        // Stored commands, including a pending registration or unblock, go out before the message
        // traffic.
        sendOldCommands();
        sendOldMessages();
        byte[] packet_search_all = packetEncoder.getNewMessagesFromServer(lastIncMessageID, SearchActivity.chatRooms,getFromLastID);
        connectionService.sendInBackground(packet_search_all);
        if (SearchActivity.chatRooms != null) {
            // Sent only when search tabs exist, because the packet covers the search state.
            setSearchParams();
        }
    }

    public void setSearchParams(){
        Log.d("DEBUG", "setSearchParams");
        int gender_type = sharedPreferences.getInt("searchGender", 0);
        int fromAge = sharedPreferences.getInt("searchAgeFromValue", 0);
        int toAge = sharedPreferences.getInt("searchAgeToValue", 0);
        boolean byGeolocation = sharedPreferences.getBoolean("useGeoLocation", false);
        boolean nonStandard = sharedPreferences.getBoolean("seekNotVulgar", false);
        long latitude = sharedPreferences.getLong("latitude", 0);
        long longitude = sharedPreferences.getLong("longitude", 0);
        String myLang = sharedPreferences.getString("MyLang", "");
        Log.d("DEBUG", "myLang: " + myLang);
        ArrayList<Integer> imported_users = appContext.mDatabaseHelper.getNewUsers();
        ArrayList<Integer> all_users = appContext.mDatabaseHelper.getAllUsersList();
        // The known users and the newly imported users go into the search packet as a single list.
        all_users.addAll(imported_users);
        byte[] packet = packetEncoder.setSearchParams(myLang, gender_type, fromAge, toAge, byGeolocation, latitude, longitude, all_users,nonStandard);
        Log.d("DEBUG", "connection thread");
        connectionService.sendInBackground(packet);
    }

    private void addToSearchMap(int num, byte[] packet) {
        searchPacketsMap.put(num,packet);
    }
    void removeFromSearchMap(int num) {
        searchPacketsMap.remove(num);
    }
    private void addToOldCommandsMap(int commandIndex, byte[] packet){
        sendPacketsMap.put(commandIndex,packet);
    }
    void removeFromCommandsMap(int commandIndex){
        sendPacketsMap.remove(commandIndex);
    }

    public void getAllMessagesFromServer(){
        Log.d("DEBUG", "getOllMessagesFromServer");
        byte[] packet = packetEncoder.getAllMessagesFromServer(my_id);
        connectionService.sendInBackground(packet);
    }

    public void getOldMessagesFromServer(int id_user) {
        Crashlytics.log("getOldMessagesFromServer");
        Log.d("DEBUG", "getOldMessagesFromServer:" + id_user);
        ArrayList<byte[]> packets = appContext.mDatabaseHelper.getOldMessagesDownloadUsers(id_user, packetEncoder);
        for (byte[] packet : packets) {
            connectionService.sendInBackground(packet);
        }
    }

    /**
     * Sends every stored command, search and user-info packet. The typing packet under key 4 is
     * sent once and then dropped; all the others stay stored for later reconnects.
     */
    private void sendOldCommands() {
        for (int i = 0; i < sendPacketsMap.size(); i++) {
            int key = sendPacketsMap.keyAt(i);
            connectionService.sendInBackground(sendPacketsMap.get(key));
            if (key == 4) {
                removeFromCommandsMap(4);
                // removal shifts the following entries down by one
                i--;
            }
        }
        for (int i = 0; i < searchPacketsMap.size(); i++) {
            int key = searchPacketsMap.keyAt(i);
            connectionService.sendInBackground(searchPacketsMap.get(key));
        }

        for (int i = 0; i < getUserInfoMap.size(); i++) {
            int key = getUserInfoMap.keyAt(i);
            connectionService.sendInBackground(getUserInfoMap.get(key));
        }
    }

    /**
     * Records the server's count of old messages; when none remain, lastID becomes the stored
     * starting point for the next new-message request in userLogged.
     */
    public void setOldMessagesFound(int size, long lastID) {
        Log.d("DEBUG", "setOldMessagesFound= " + size);
        oldMessagesNum = size;
        lastOldMessageID = lastID;
        if (oldMessagesNum == 0) {
            sharedPreferences.edit().putLong("lastIncMessageID", lastID).apply();
        }
        saveOldMessagesNum();
    }

    public void deleteMessageFromOldMessagesNum() {
        // Changes the count by one and saves it right away, so the value survives a restart.
        oldMessagesNum--;
        Log.d("DEBUG", "oldMessagesNum= " + oldMessagesNum);
        saveOldMessagesNum();
    }

    public void saveOldMessagesNum() {
        editor = sharedPreferences.edit();
        editor.putInt("oldMessagesNum", oldMessagesNum);
        editor.apply();
    }

    /**
     * Saves the id the server assigned and drops the stored registration packet, so it is no
     * longer replayed.
     */
    public void setMyID(int myID) {
        my_id = myID;
        editor = sharedPreferences.edit();
        editor.putInt("MyId", my_id);
        editor.apply();
        removeFromCommandsMap(1);
    }

    /**
     * The parameter shadows the field; it is the user being looked up. A request is sent once per
     * user and is then stored, so replays repeat it until delFromGetUserInfoMap removes it.
     */
    public void getUserInfoFromServer(int my_id) {
        if (getUserInfoMap.get(my_id) == null) {
            Log.d("DEBUG", "getUserInfoFromServer=" + my_id);
            byte[] packet = packetEncoder.get_user_info_from_server(my_id);
            connectionService.sendInBackground(packet);
            addToGetUserInfoMap(my_id, packet);
        } else {
            Log.d("DEBUG", "user id in map=" + my_id);
        }
    }

    public void getStatusFromServer(int userID) {
        byte[] packet = packetEncoder.getStatusFromServer(userID);
        connectionService.sendInBackground(packet);
    }

    public void sendCommandDelivered() {
        Log.d("DEBUG", "sendCommandDelivered");
        byte[] packet = packetEncoder.commandDelivered();
        connectionService.sendInBackground(packet);
    }

    public void unblockAccount(String login, String password, String code) {
        Log.d("DEBUG", "service unblockAccount");
        byte[] packet = packetEncoder.unblockAccount(login, password, code);
        connectionService.sendInBackground(packet);
        // Stored under key 14, so both loginUser and the command replay resend it.
        addToOldCommandsMap(14,packet);
    }

    public void addToGetUserInfoMap(int userID,byte[] packet){
        getUserInfoMap.put(userID,packet);
    }
    public void delFromGetUserInfoMap(int userID){
        getUserInfoMap.delete(userID);
    }

    public void oldAppVersion(){
        // Passes the server's version check result straight on to the service.
        connectionService.oldAppVersion();
    }

    public void sendBackgroundMessage(long id_message){
        // A message missing from the database sends nothing.
        ChatMessage message = appContext.mDatabaseHelper.getMessage(id_message);
        if (message != null) {
            // Undelivered media goes through uploadFile: the name is stored before the upload, so
            // a named file may never have reached the server. Delivered media is sent as a normal packet.
            if (message.type == 0 || message.type == 5 || message.type == 8
                    || message.type == 6 || message.type == 9) {
                byte[] message_packet = packetEncoder.sendTextMessage(message);
                connectionService.sendInBackground(message_packet);
            } else {
                if (message.delivered == 0){
                    uploadFile(message);
                }else{
                    byte[] message_packet = packetEncoder.sendTextMessage(message);
                    connectionService.sendInBackground(message_packet);
                }
            }
        }
    }

    void ping(){
        // Keep-alive packet, sent once and never stored for replay.
        byte[] bytes = packetEncoder.ping();
        connectionService.sendInBackground(bytes);
    }
}
