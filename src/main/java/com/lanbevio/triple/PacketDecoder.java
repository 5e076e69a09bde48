/*
 * Decodes JSON packets from the chat connection into local state changes and in-app broadcasts.
 * decode builds a Jackson parser over the raw bytes, and decodeTokens reads each recognised field
 * of one flat object into per-packet fields, then dispatches on packet_type: pings report the
 * online count, messages are stored through the database helper (after any media download), and
 * commands update ConnectionContract, the database or the search rooms. Each outcome is announced
 * through an intent_ helper that ends in updateUI, which sends a LocalBroadcastManager broadcast
 * and also raises notifications for new offline messages. Parsed values live in instance fields,
 * so one packet must finish decoding before the next begins or they would overwrite each other.
 */
package com.lanbevio.triple;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lanbevio.triple.presentation.offline.UsersItem;
import com.lanbevio.triple.presentation.search.SearchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one reusable JsonFactory and a parser that is replaced on every decode call, plus the
 * shared ConnectionContract, preferences and application object that the dispatch code writes
 * into.
 */
public class PacketDecoder {

    private JsonFactory jfactory;
    /**
     * Set by decode before decodeTokens runs; decodeTokens reads from it directly, so calling
     * decodeTokens on its own needs a parser already assigned here.
     */
    private JsonParser jParser;
    private ConnectionContract connectionContract;
    private SharedPreferences sharedPreferences;
    private Triple appContext;


    /**
     * Action strings for the local broadcasts sent by updateUI; receivers elsewhere register on
     * these same values, so changing one needs a matching change on the receiving side.
     */
    public static String INTENT_NEW_INC_MESSAGE="new_inc_message";
    public static String INTENT_NEW_USER="new_inc_user";
    public static String INTENT_ADD_USER_TO_ROOM="add_user_to_room";
    public static String INTENT_DEL_USER_FROM_ROOM="del_user_from_room";
    public static String INTENT_GET_SEARCH_LIST="get_search_list";
    public static String INTENT_CONNECTION_LOST="connectionLost";  // Connection lost
    public static String INTENT_NETWORK_STATE="networkState";
    public static String INTENT_USER_TYPING="userTyping";
    public static String INTENT_MESSAGE_DELIVERED="message_delivered";
    public static String INTENT_SET_LAST_MESSAGE_ID="set_last_message_ID";
    public static String INTENT_SET_USER_AVATAR="setUserAvatar";
    public static String INTENT_SET_USER_STATUS="set_user_status";
    public static String INTENT_OLD_APP_VERSION="oldAppVersion";
    public static String INTENT_USER_HAVE_OLD_MESSAGES="userHaveOldMessages";
    public static String INTENT_DOWNLOADING_OLD_MESSAGES="downloadingOldMessages";
    public static String INTENT_OUT_BLOCK_USER="outBlockUser";
    public static String INTENT_INC_BLOCK_USER="incBlockUser";
    public static String INTENT_SET_ONLINE_USERS="setOnlineUsers";
    public static String INTENT_START_SEARCHING="startSearching";
    public static String INTENT_NOTIFICATION ="notification";
    public static String INTENT_ACCOUNT_BLOCKED="accountBlocked";
    public static String INTENT_GET_USER_VOICE= "get_user_voice";
    public static String INTENT_UNBLOCK_ACCOUNT= "unblockAccount";

    /**
     * Values the packet_type field is compared against in decodeTokens to choose the ping, message
     * or command branch.
     */
    static final int TYPE_COMMAND=1;
    static final int TYPE_MESSAGE=2;
    static final int TYPE_PING=3;

    /**
     * Values of the command field, switched on when packet_type is TYPE_COMMAND; a command with no
     * matching case is parsed and then ignored.
     */
    static final int COMMAND_SETID=1;
    static final int COMMAND_SEARCH_COMPLETE=2;
    static final int COMMAND_USER_TYPING=4;
    static final int COMMAND_USER_STOP_TYPING=5;
    static final int COMMAND_MESSAGE_RECEIVED=6;
    static final int COMMAND_SET_USER_INFO_FROM_SERVER=7;
    static final int COMMAND_SET_USER_STATUS_FROM_SERVER =8;
    static final int COMMAND_RE_REGISTER_USER=9;
    static final int COMMAND_OLD_APP_VERSION=10;
    static final int COMMAND_DELETE_USER=11;
    static final int COMMAND_SEARCH_PACKET_DELIVERED=12;
    static final int COMMAND_OLD_MESSAGES_DOWNLOADED =13;
    static final int COMMAND_EXIT_PACKET_DELIVERED=14;
    static final int COMMAND_USER_LOGGED=15;
    static final int COMMAND_USER_BLOCKED=16;
    static final int COMMAND_UNBLOCK_ACCOUNT=17;


    /**
     * Per-packet values filled by decodeTokens; each is reset at the start of every packet so a
     * field missing from the JSON falls back to these defaults rather than keeping the previous
     * packet's value.
     */
    private int packet_type=0;
    private int command=0;
    private int message_type=0;
    private long message_id=0;
    private int from_id=0;
    private int to_id=0;
    private long message_time=0;
    private String message="";
    private int user_id=0;
    private String user_name="";
    private int user_age=0;
    /**
     * Starts at -1 rather than 0, so a packet without user_gender is passed on as -1.
     */
    private int user_gender=-1;
    private int user_hasAvatar=0;
    /**
     * Set only when the packet carries media_file; it points to the file the decoded bytes were
     * written to, and stays null otherwise.
     */
    private Uri mediaPath=null;
    /**
     * Holds the online flag of a message or user status, but a ping packet carries the count of
     * online users in this same field.
     */
    private int online=0;
    private int oldMessage=0;
    private long lastVisitDate=0;
    private int numOldMessages=0;
    private long lastMessageID=0;
    private String updateAdress="";
    private int unblockAccountStatus=0;
    private String purchasingItemType="";
    private String purchaseData="";
    private String signature="";
    private int mediaSource=0;
    /**
     * Not reset with the other fields; it is assigned in the message branch before any ChatMessage
     * reads it.
     */
    private int delivered;


    /**
     * Creates the single JsonFactory that decode reuses to build a new parser for every packet.
     */
    public PacketDecoder(ConnectionContract connectionContract, SharedPreferences sharedPreferences,  Triple appContext){
        this.connectionContract=connectionContract;
        jfactory = new JsonFactory();

        this.sharedPreferences=sharedPreferences;
        this.appContext=appContext;

    }


    /**
     * Broadcasts that a user found by a search now has chat room room_id; called only after
     * addUserToChatRooms returned a non-negative room.
     */
    private void intent_addUserToRoom(int room_id) {

        System.out.println("intent_addUser: "+room_id);

        Intent intent = new Intent(INTENT_ADD_USER_TO_ROOM );

        intent.putExtra("room_id",room_id);

        updateUI(intent);

    }

    /**
     * Broadcasts the removal of the room a deleted user occupied; the caller passes only room
     * indexes that are 0 or above.
     */
    public void intent_delUserFromRoom (int room_id) {

        System.out.println("intent_delUser: "+room_id);

        Intent intent = new Intent(INTENT_DEL_USER_FROM_ROOM );

        intent.putExtra("room_id",room_id);

        updateUI(intent);

    }

    /**
     * The message_id extra here is the row ID returned by addMessage in createIncMessage, not the
     * server's message ID, and updateUI uses it to read the stored message back.
     */
    private void intent_incMessage(long message_id, int from_id , int online) {

        Intent resultIntent = new Intent( INTENT_NEW_INC_MESSAGE);
        resultIntent.putExtra("message_id", message_id);
        resultIntent.putExtra("from_id", from_id);
        resultIntent.putExtra("online", online);

        updateUI(resultIntent);

    }

    private void intent_userTyping(boolean isTyping,  int from_id) {

        Intent intent = new Intent( INTENT_USER_TYPING );
        intent.putExtra("isTyping", isTyping );
        intent.putExtra("from_id", from_id);

        updateUI(intent);

    }

    /**
     * Sends the room under the key to_id, so receivers read the room from that extra.
     */
    private void intent_Message_delivered( long message_id, int room_id ) {

        Intent intent = new Intent( INTENT_MESSAGE_DELIVERED );
        intent.putExtra("message_id", message_id);
        intent.putExtra("to_id", room_id);

        updateUI(intent);

    }

    private void intent_newUser(int user_id) {

        Intent intent = new Intent(INTENT_NEW_USER);
        intent.putExtra("user_id",user_id);

        updateUI(intent);


    }

    /**
     * user_id is a long parameter, so the extra is stored as a long and receivers must read it
     * with getLongExtra, unlike the int user_id sent by intent_newUser.
     */
    private void intent_setUserStatus(long user_id, int isOnline, long lastVisitDate){

        Intent intent = new Intent(INTENT_SET_USER_STATUS);
        intent.putExtra("user_id",user_id);
        intent.putExtra("isOnline",isOnline);
        intent.putExtra("lastVisitDate",lastVisitDate);

        updateUI(intent);

    }

    private void intent_oldAppVersion(String updateAdress) {
        Intent intent = new Intent(INTENT_OLD_APP_VERSION);
        intent.putExtra("updateAdress",updateAdress);
        updateUI(intent);

    }

    /**
     * Broadcasts how many old messages the server reported at login; the caller sends it only when
     * the count is above zero.
     */
    private void itent_userHaveOldMessages(int numOldMessages) {

        Log.d("DEBUG", "itent_userHaveOldMessages");

        Intent intent = new Intent(INTENT_USER_HAVE_OLD_MESSAGES);
        intent.putExtra("numOldMessages",numOldMessages);
        updateUI(intent);

    }

    private void intent_downloadingOldMessages() {


        // Broadcast once for each message packet that arrives while
        // ConnectionContract.oldMessagesNum is still positive, so a receiver can show download
        // progress.
        Intent intent = new Intent(INTENT_DOWNLOADING_OLD_MESSAGES);
        updateUI(intent);

    }

    /**
     * blockType is 0 to unblock, 1 when the local user blocked userID and 2 when userID blocked
     * the local user, as chosen in the message branch of decodeTokens.
     */
    private void intent_setBlockUser(int userID, int blockType) {

        Intent intent = new Intent(INTENT_INC_BLOCK_USER);
        intent.putExtra("userID",userID);
        intent.putExtra("blockType",blockType);
        updateUI(intent);

    }

    /**
     * userNum comes from the online field of a ping packet, which carries the number of online
     * users there.
     */
    private void intent_ping(int userNum) {

        Intent intent = new Intent(INTENT_SET_ONLINE_USERS);
        intent.putExtra("onlineUsers",userNum);
        updateUI(intent);

    }



    private void intent_userBlocked(long blockedToDate, int price) {


        // The block end date and price are stored on ConnectionContract by the caller before this
        // runs, so the broadcast itself carries no extras.
        Intent intent = new Intent(INTENT_ACCOUNT_BLOCKED);

        updateUI(intent);


    }

    /**
     * A status of 1 clears the block end date and price on ConnectionContract before the
     * broadcast, so receivers that read them see the account as no longer blocked; other statuses
     * leave them unchanged.
     */
    private void intent_unblock_Profile(int status, String purchasingItemType, String purchaseData, String dataSignature) {

        Intent intent = new Intent( INTENT_UNBLOCK_ACCOUNT );

        if (status == 1) {

            connectionContract.blockedToDate=0;
            connectionContract.price=0;

        }

        intent.putExtra("status",status);
        intent.putExtra("purchasingItemType",purchasingItemType);
        intent.putExtra("purchaseData",purchaseData);
        intent.putExtra("dataSignature",dataSignature);
        updateUI(intent);

    }


    /**
     * Every broadcast goes through here; after sending it, new-message broadcasts get an extra
     * step that can post a system notification.
     */
    private void updateUI (Intent intent) {

        // Sent first, so in-app receivers are informed before any notification is created.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        if (intent.getAction().equals(INTENT_NEW_INC_MESSAGE)) {

            long currentMessageID = intent.getLongExtra("message_id",0);
            int fromID = intent.getIntExtra("from_id",0);

            // Reads the message back by the row ID that createIncMessage put into the intent; the
            // stored online flag decides whether a notification is shown.
            ChatMessage message = appContext.mDatabaseHelper.getMessage(currentMessageID);

            // Only messages stored with online equal to 0 produce a notification, keyed by sender
            // and message ID.
            if (message.online==0) appContext.notifications.addNotification(fromID, currentMessageID);

        } else if (intent.getAction().equals(INTENT_NEW_USER)) {

            int user_id = intent.getIntExtra("user_id",0);

        }


    }

    /**
     * Entry point for one raw packet: builds a fresh parser over the bytes, decodes it, then
     * closes it; a failure to create the parser is printed and the packet is dropped.
     */
    public void decode(byte [] packet)  {

        try {
            jParser = jfactory.createParser(packet);
            // decodeTokens catches its own parse and IO errors, so the close below still runs
            // after a malformed packet.
            decodeTokens();
            jParser.close();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the tokens of one JSON object into the per-packet fields, then acts on them. All
     * dispatch sits after the read loop inside the same try, so a parse error part way through
     * skips dispatch entirely and nothing from a half-read packet is applied.
     */
    public void decodeTokens () {

        // reset values left from the previous packet
        packet_type=0;
        command=0;
        message_type=0;
        message_id=0;
        from_id=0;
        to_id=0;
        message_time=0;
        message="";
        user_id=0;
        user_name="";
        user_age=0;
        user_gender=-1;
        user_hasAvatar=0;
        mediaPath=null;
        online=0;
        oldMessage=0;
        lastVisitDate=0;
        numOldMessages=0;
        lastMessageID=0;
        updateAdress="";
        unblockAccountStatus=0;
        purchasingItemType="";
        purchaseData="";
        signature="";
        mediaSource=0;
        String currentToken;
        JsonToken token;

        try {
            // a null token means the input ended before the closing brace
            while ((token = jParser.nextToken()) != JsonToken.END_OBJECT && token != null) {
                // The opening START_OBJECT has no name and is skipped; each field name then
                // matches a case that advances to the value and reads it, and the loop's next call
                // moves on to the next field name.
                currentToken = jParser.getCurrentName();
                if (currentToken!=null) {
                    switch (currentToken) {

                        case "packet_type":
                            jParser.nextToken();
                            packet_type=jParser.getIntValue();
                            break;
                        case "command":
                            jParser.nextToken();
                            command=jParser.getIntValue();
                            break;
                        case "message_type":
                            jParser.nextToken();
                            message_type=jParser.getIntValue();
                            break;
                        case "message_id":
                            jParser.nextToken();
                            message_id=jParser.getLongValue();
                            break;
                        case "from_id":
                            jParser.nextToken();
                            from_id=jParser.getIntValue();
                            break;
                        case "to_id":
                            jParser.nextToken();
                            to_id=jParser.getIntValue();
                            System.out.println("to_id: "+to_id);
                            break;
                        case "message_time":
                            jParser.nextToken();
                            message_time=jParser.getLongValue();
                            break;
                        case "message":
                            jParser.nextToken();
                            message=jParser.getText();
                            System.out.println("message: "+message);
                            break;
                        // The value is Base64 text that readBinaryValue decodes straight into the
                        // file, so the target path must be chosen before reading. The choice
                        // depends on packet_type, command, user_id and message_type, so those
                        // fields must come before media_file in the packet to take effect.
                        case "media_file":
                            jParser.nextToken();

                            String mediaPatch="";

                            // An avatar from COMMAND_SET_USER_INFO_FROM_SERVER goes to a fixed
                            // name per user, so a later avatar for the same user overwrites the
                            // earlier file; for example user_id 42 writes AVATAR_42.jpg in the
                            // incoming image folder.
                            if (packet_type==1 && command==7) mediaPatch= appContext.incImageFolder.toString()+File.separator+"AVATAR_"+user_id+".jpg";
                            else mediaPatch=getMediaFilePath(message_type);

                            File newfile = new File(mediaPatch);
                            // Creates the target folder if needed before the file is created and
                            // opened.
                            newfile.getParentFile().mkdirs();
                            newfile.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(newfile);
                            jParser.readBinaryValue(outputStream);
                            outputStream.close();
                            // Recorded so the command and message branches below can use the saved
                            // file as the avatar or media path.
                            mediaPath=Uri.fromFile(newfile);

                            break;
                        case "user_id":
                            jParser.nextToken();
                            user_id=jParser.getIntValue();
                            break;
                        case "user_name":
                            jParser.nextToken();
                            user_name=jParser.getText();
                            break;
                        case "user_age":
                            jParser.nextToken();
                            user_age=jParser.getIntValue();
                            break;
                        case "user_gender":
                            jParser.nextToken();
                            user_gender=jParser.getIntValue();
                            break;
                        case "user_hasAvatar":
                            jParser.nextToken();
                            user_hasAvatar=jParser.getIntValue();
                            break;
                        case "numOldMessages":
                            jParser.nextToken();
                            numOldMessages=jParser.getIntValue();
                            break;
                        case "lastMessageID":
                            jParser.nextToken();
                            lastMessageID=jParser.getLongValue();
                            break;

                        case "online":
                            jParser.nextToken();
                            online=jParser.getIntValue();
                            break;

                        case "oldMessage":
                            jParser.nextToken();
                            oldMessage=jParser.getIntValue();
                            break;

                        case "lastVisitDate":
                            jParser.nextToken();
                            lastVisitDate=jParser.getLongValue();
                            break;

                        case "updateAdress":
                            jParser.nextToken();
                            updateAdress=jParser.getText();
                            break;

                        case "unblockAccountStatus":
                            jParser.nextToken();
                            unblockAccountStatus=jParser.getIntValue();
                            break;

                        case "purchasingItemType":
                            jParser.nextToken();
                            purchasingItemType=jParser.getText();
                            break;
                        case "purchaseData":
                            jParser.nextToken();
                            purchaseData=jParser.getText();
                            break;
                        case "signature":
                            jParser.nextToken();
                            signature=jParser.getText();
                            break;
                        case "mediaSource":
                            jParser.nextToken();
                            mediaSource=jParser.getIntValue();
                            break;
                    }
                }

            }

            // A ping reports the online count only when it is above zero, then always notifies
            // ConnectionContract.
            if (packet_type==TYPE_PING) {  // inc ping
                System.out.println("inc ping ");

                if (online>0) {
                    intent_ping(online);
                }
                connectionContract.ping();

            } else if (packet_type==TYPE_MESSAGE) {  // inc message

                // A message is outgoing when the sender is this device's own ID, and its room is
                // always the other party. For example with my_id 7, a packet from 7 to 12 is
                // outgoing in room 12, and one from 12 to 7 is incoming in room 12.
                boolean out_message=(from_id==connectionContract.my_id)?true:false;
                int currentRoom=(out_message)?to_id:from_id;

                System.out.println("lastIncMessageID: "+message_id);

                // Messages with no positive ID skip both bookkeeping steps below.
                if (message_id>0) {
                    // A live message gets the local current time in place of the server time and
                    // records its ID as lastIncMessageID in preferences; a message flagged as old
                    // instead passes its ID to updateUserItem for the room.
                    if (oldMessage==0) {
                        message_time=ChatMessage.getCurrentTime();
                        sharedPreferences.edit().putLong("lastIncMessageID", message_id).apply();
                    } else {
                        appContext.mDatabaseHelper.updateUserItem(currentRoom, 0, 0, message_id, null, 0, -1);
                    }

                }


                // Message types 5 and 8 are block notices and types 6 and 9 unblock notices;
                // neither is stored as a chat message. The user ID comes from to_id when the local
                // user sent the notice and from from_id when it arrived from the other side.
                if (message_type==5 || message_type==8) {

                    if (out_message) {

                        // The block state is written to the database only when online is 0, while
                        // the broadcast is sent either way.
                        if (online==0) appContext.mDatabaseHelper.setUserBlocked(to_id,1);
                        intent_setBlockUser(to_id,1);

                    } else {

                        if (online==0) appContext.mDatabaseHelper.setUserBlocked(from_id,2);
                        intent_setBlockUser(from_id,2);

                    }

                } else if (message_type==6 || message_type==9) {

                    // Unblocking always writes block type 0 to the database and broadcasts it,
                    // whatever the online flag.
                    if (out_message) {
                        appContext.mDatabaseHelper.setUserBlocked(to_id, 0);
                        intent_setBlockUser(to_id, 0);


                    } else {
                        appContext.mDatabaseHelper.setUserBlocked(from_id, 0);
                        intent_setBlockUser(from_id, 0);


                    }

                } else {

                    delivered=0;

                    // Outgoing messages and old messages are stored as already delivered; only
                    // live incoming ones start at 0.
                    if (out_message || oldMessage==1) delivered=1;

                    // Voice (2) and video (3) messages name a local file first, then download the
                    // content whose identifier is the message text into it; the message is stored
                    // only from the callback, so it appears after the download ends.
                    if (message_type==2 || message_type==3) {

                        String mediaMessageFilePath=getMediaFilePath(message_type);

                        final File newfile = new File(mediaMessageFilePath);
                        newfile.getParentFile().mkdirs();
                        newfile.createNewFile();

                        // Built before the request and captured as a final local, so the callbacks
                        // keep this packet's values even after later packets reset the fields.
                        final ChatMessage chatMessage = new ChatMessage(message,out_message, currentRoom, 0, message_type, Uri.fromFile(newfile),null,message_time,delivered,online, message_id, mediaSource);

                        // The message text is sent as the file identifier to the server API.
                        Call<ResponseBody> call = Triple.api.getFileFromServer(message);

                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                // The try-with-resources closes the stream even if reading the
                                // body throws; any error is logged and the message is still stored
                                // below.
                                try (FileOutputStream outputStream = new FileOutputStream(newfile)) {

                                    IOUtils.write(response.body().bytes(), outputStream);

                                } catch (Exception e) {
                                    System.out.println("onResponse Exception: " + e);
                                    Crashlytics.logException(e);
                                }

                                // delivered whether the download worked or not, as an image is
                                chatMessage.time= ChatMessage.getCurrentTime();

                                createIncMessage(chatMessage);

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // On a network failure the file stays as created and the message
                                // is still stored with a fresh time.
                                Log.d("DEBUG", "onFailure");
                                chatMessage.time= ChatMessage.getCurrentTime();
                                createIncMessage(chatMessage);
                            }
                        });

                    } else if (message_type==1) {

                        final ChatMessage chatMessage = new ChatMessage(message,out_message, currentRoom, 0, message_type, mediaPath,null,message_time,delivered,online, message_id, mediaSource);

                        Glide
                                .with(appContext)
                                .downloadOnly()
                                .timeout(5000)
                                .listener(new RequestListener<File>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {

                                        Crashlytics.logException(e);


                                        try {
                                            for(Throwable t : e.getRootCauses()) {
                                                Crashlytics.logException(t);
                                            }
                                        } catch (NullPointerException ex) {
                                            Crashlytics.logException(ex);
                                        }



                                        chatMessage.time=ChatMessage.getCurrentTime();

                                        createIncMessage(chatMessage);

                                        // Returning false lets Glide carry on with its normal
                                        // failure handling after the message is stored.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {

                                        chatMessage.time=ChatMessage.getCurrentTime();

                                        createIncMessage(chatMessage);


                                        return false;
                                    }
                                })
                                .load("http://files.example:8080/FileUploadServlet/download?id="+message)
                                .submit();

                    } else {

                        // Text and every other type are stored at once, with the server or local
                        // time set above.
                        createIncMessage(new ChatMessage(message,out_message, currentRoom, 0, message_type, mediaPath,null,message_time,delivered,online, message_id, mediaSource));

                    }

                }

                // While the old-message counter on ConnectionContract is positive, each message
                // packet of any type calls deleteMessageFromOldMessagesNum and broadcasts a
                // progress event.
                if (ConnectionContract.oldMessagesNum>0) {


                    connectionContract.deleteMessageFromOldMessagesNum();

                    intent_downloadingOldMessages();



                }




            } else if (packet_type==TYPE_COMMAND) {  // inc command
                System.out.println("inc command: "+command);

                // Shared by the search and delete cases, which both look up a user's room from
                // user_id.
                int room_id;

                switch (command) {
                    case COMMAND_MESSAGE_RECEIVED:



                        // The broadcast comes before the database update, so a receiver that
                        // reloads at once may still read the old delivery status.
                        intent_Message_delivered(message_id, to_id);

                        // Stores the server's message_time as the delivery time for this message
                        // ID.
                        appContext.mDatabaseHelper.setDeliveredStatus(message_id, message_time);

                        Log.d("DEBUG", message_time+": message received by server: "+message_id);


                        break;

                    case COMMAND_USER_LOGGED:
                        connectionContract.userLogged();

                        break;



                    // Acknowledges the command first, then adds the found user only when
                    // getUserRoom returns -1, so a user already in a room is not added twice.
                    case COMMAND_SEARCH_COMPLETE:


                        Log.d("DEBUG", "COMMAND_SEARCH_COMPLETE");

                        connectionContract.sendCommandDelivered();


                        room_id=SearchActivity.getUserRoom(user_id);
                        if (room_id==-1) {

                            // user_hasAvatar is passed as its decimal string, for example 1
                            // becomes "1".
                            room_id = SearchActivity.addUserToChatRooms(
                                    new UsersItem(
                                            user_id,
                                            user_name,
                                            user_age,
                                            user_gender,
                                            null,
                                            Integer.toString(user_hasAvatar),
                                            0,
                                            0,
                                            0));

                            System.out.println("room_id: " + room_id);

                            // Only a non-negative room index from addUserToChatRooms is broadcast.
                            if (room_id >= 0) {

                                    intent_addUserToRoom(room_id);


                            }


                        }




                        break;

                    case COMMAND_DELETE_USER:


                        // A user with no room (a negative index) only gets the acknowledgement,
                        // with no broadcast.
                        room_id=SearchActivity.getUserRoom(user_id);
                        if (room_id>=0) intent_delUserFromRoom(room_id);

                        connectionContract.sendCommandDelivered();


                        break;

                    case COMMAND_EXIT_PACKET_DELIVERED:

                        // Removes the pending entry with key 10 from the commands map on
                        // ConnectionContract.
                        connectionContract.removeFromCommandsMap(10);

                        break;

                    case COMMAND_USER_TYPING:

                        intent_userTyping(true, from_id);


                        break;
                    case COMMAND_USER_STOP_TYPING:

                        intent_userTyping(false, from_id);


                        break;

                    case COMMAND_SETID:

                        // Login reply: stores this device's user ID, which later message packets
                        // compare from_id against, records the old-message count and last message
                        // ID, announces a positive count, and then marks the user logged.
                        System.out.println("COMMAND_SETID ");

                        connectionContract.setMyID(user_id);

                        connectionContract.setOldMessagesFound(numOldMessages,lastMessageID);

                        if (numOldMessages>0) itent_userHaveOldMessages(numOldMessages);






                        connectionContract.userLogged();


                        break;

                    case COMMAND_SET_USER_STATUS_FROM_SERVER:

                        // An online user has no last visit, so the date is sent as 0 whatever the
                        // packet held.
                        if (online==1) lastVisitDate=0;
                        intent_setUserStatus(user_id, online, lastVisitDate);

                        break;

                    case COMMAND_SET_USER_INFO_FROM_SERVER:

                        Log.d("DEBUG", "COMMAND_SET_USER_INFO_FROM_SERVER: ");

                        // "0" is stored when the packet had no media_file; otherwise the path of
                        // the avatar file written during parsing is stored.
                        String avatar_path="0";

                        if (mediaPath!=null) avatar_path=mediaPath.getPath();

                        Log.d("DEBUG", "avatarPath: "+avatar_path);

                        // A new user is added with the parsed profile; an existing one only gets
                        // its avatar path updated, leaving its other stored fields as they are.
                        if (appContext.mDatabaseHelper.getUser(user_id)==null) {
                            appContext.mDatabaseHelper.addUserItem(user_id, user_name, user_age, user_gender, 0, avatar_path, 0);
                        } else {
                            appContext.mDatabaseHelper.setUserAvatarPath(user_id, avatar_path);
                        }

                        // Announces the user whose info arrived, then removes it from the pending
                        // info map that createIncMessage adds to through getUserInfoFromServer.
                        intent_newUser(user_id);

                        connectionContract.delFromGetUserInfoMap(user_id);


                        break;

                    case COMMAND_OLD_APP_VERSION:

                        Log.d("DEBUG", "inc COMMAND_OLD_APP_VERSION");
                        connectionContract.oldAppVersion();

                        // Stores the update address on ConnectionContract after calling
                        // oldAppVersion, then broadcasts the same address.
                        connectionContract.updateAdress=updateAdress;

                        intent_oldAppVersion(updateAdress);

                        break;

                    case COMMAND_SEARCH_PACKET_DELIVERED:

                        // from_id here identifies the search entry to remove from the search map.
                        connectionContract.removeFromSearchMap(from_id);

                        break;

                    case COMMAND_OLD_MESSAGES_DOWNLOADED:



                        Log.d("DEBUG", "COMMAND_OLD_MESSAGES_DOWNLOADED: "+user_id);

                        // Marks the room user_id through updateUserItem with 2 as its second
                        // argument once the server reports its old messages downloaded.
                        appContext.mDatabaseHelper.updateUserItem(user_id,2,0,0,null,0,-1);



                        break;

                    case COMMAND_USER_BLOCKED:

                        // This command reuses message_time as the block end date and message_type
                        // as the price.
                        connectionContract.blockedToDate=message_time;
                        connectionContract.price=message_type;
                        intent_userBlocked(message_time,message_type);


                        break;

                    case COMMAND_UNBLOCK_ACCOUNT:
                        //DELETE REQUEST TO BILLING
                        Log.d("DEBUG", "COMMAND_UNBLOCK_ACCOUNT status: "+unblockAccountStatus);

                        // Removes the pending entry with key 14 from the commands map, consumes
                        // the purchase through the billing client, then broadcasts the unblock
                        // result, which clears the block when the status is 1.
                        connectionContract.removeFromCommandsMap(14);
                        appContext.billingClient.consumePurchase(purchaseData);
                        intent_unblock_Profile(unblockAccountStatus,purchasingItemType,purchaseData,signature);

                        break;

                }



            }

        } catch (JsonParseException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Stores a message and announces it once its sender is known. Online messages and messages
     * from a user already in the database are broadcast at once with the new row ID; otherwise
     * only a user info request is sent, and the later COMMAND_SET_USER_INFO_FROM_SERVER reply
     * broadcasts INTENT_NEW_USER instead of a new-message event.
     */
    private void createIncMessage(ChatMessage message) {




        long messageID = appContext.mDatabaseHelper.addMessage(message);


        if (message.online==1) {
            intent_incMessage(messageID, message.user_id, message.online);
        } else if (appContext.mDatabaseHelper.getUser(message.user_id)!=null) {
            System.out.println("user founded in database: "+message.user_id);
            intent_incMessage(messageID, message.user_id, message.online);
        } else {
            connectionContract.getUserInfoFromServer(message.user_id);
        }




    }


    /**
     * Builds a new file path named after the current time: type 1 gives IMG_time.jpg in the
     * incoming image folder, 2 gives AUD_time.3gpp in the voice folder, 3 gives VID_time.mp4 in
     * the incoming video folder, and any other type returns an empty string.
     */
    public String getMediaFilePath(int message_type) {
        String filePath="";
        String time=ChatMessage.getCurrentTime().toString();
        switch(message_type) {
            case 1:


                filePath=appContext.incImageFolder.toString()+File.separator+"IMG_"+time+".jpg";
                break;

            case 2:
                filePath=Triple.voiseFolder.toString()+File.separator+"AUD_"+time+".3gpp";
                break;

            case 3:
                filePath=Triple.incVideoFolder.toString()+File.separator+"VID_"+time+".mp4";
                break;
        }
        return filePath;

    }
}
