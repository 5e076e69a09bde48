/*
 * Runs the client side of the chat-server session. It owns the ConnectionService, builds packets
 * with PacketEncoder and sends them, and gives an IncomingPacketHandler that calls back into this
 * object to the connection. createServerConnection must run before any send; sendHello then logs
 * in or re-registers. Packets that must outlive a reconnect are cached in three SparseArrays: one
 * by command number, one by search slot and one by user id. requestSync replays those caches, then
 * sends undelivered messages and file uploads, the chat-room request and the search settings.
 * Old-message counters are mirrored in SharedPreferences.
 */
package com.lanbevio.triple;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.ChatAdapter;
import com.lanbevio.triple.presentation.offline.OfflineUser;
import com.lanbevio.triple.presentation.search.SearchActivity;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import unnamed.DebugLog;

public class ChatClient
{
  private Triple app;

  /**
   * Server user id, stored as "MyId"; 0 means not registered yet, which makes sendHello register
   * instead of log in.
   */
  public int myId;
  public String updateAddress = "";
  /**
   * Null until setAuthToken runs or createServerConnection decrypts the stored login; volatile so
   * a token written on one thread is seen by the others.
   */
  private volatile String authToken;
  private ConnectionService connection;
  /**
   * Static, so it is shared by every instance and reassigned by each constructor.
   */
  private static SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  private int appVersionCode = 0;
  private IncomingPacketHandler packetHandler;
  private PacketEncoder packetBuilder;

  private SparseArray<byte[]> sentPackets; // cache packets to re-send them after connection re-established
  /**
   * Outstanding user-info requests keyed by user id; fetchUserInfo checks this to avoid duplicate
   * requests, and removeUserInfoRequest clears an entry.
   */
  private SparseArray<byte[]> userInfoRequests;
  /**
   * Latest page-search packet for each search slot, replayed on reconnect until removeSearchPacket
   * drops it.
   */
  private SparseArray<byte[]> searchPackets;

  public static int oldMessagesFound;
  public long lastIncMessageId = 0;
  public long blockedUntil = 0;
  public int unblockPrice = 0;
  public int blockReason = 3;

	public ChatClient(Triple app)
	{
    this.app = app;
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    packetBuilder = new PacketEncoder(app);
    packetHandler = new IncomingPacketHandler(this, prefs, app);
    try {
      // The long version code is cast to int; if the package lookup fails, the value stays 0 and
      // is still sent in login and registration packets.
      appVersionCode = (int) PackageInfoCompat.getLongVersionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    app.database.getReadableDatabase(); // init database
    myId = prefs.getInt("MyId", 0);
    // Restored from prefs before any server contact, so crash reports carry the last known id, or
    // 0 before registration.
    FirebaseCrashlytics.getInstance().setUserId(String.valueOf(myId));
    sentPackets = new SparseArray<>();
    userInfoRequests = new SparseArray<>();
    searchPackets = new SparseArray<>();
	}

	// synchronized with sendHello: the connection's thread says hello before the constructor returns
	public synchronized void createServerConnection() {
		// The connection is created at most once; later calls return without change.
		if (connection == null) {
			// A missing login or a failed decryption, where decrypt returns null, throws at this
			// point, so a stored login must exist before any screen opens the connection.
			if (authToken == null) {
				String login = prefs.getString("login", "");
				if (login != null && !login.isEmpty())
					authToken = CryptoUtils.decrypt (login);
				if (authToken == null) {
				  FirebaseCrashlytics.getInstance().log("Wrong login signature at createServerConnection!");
				  throw new RuntimeException("Wrong login signature at createServerConnection!");
				}
			}
			connection = new ConnectionService(app, this, packetHandler);
		}
  }

  /**
   * SparseArray keys are sorted, so cached commands replay in ascending order; e.g. with keys 1, 4
   * and 14 it sends 1 and 4, drops 4, and 14 moves to index 1, which the decrement makes the next
   * index visited.
   */
  private void resendCachedPackets()
  {
    for (int i=0; i<sentPackets.size(); i++) {
      int key = sentPackets.keyAt(i);
      connection.sendMessage(sentPackets.get(key));
      // A cached typing packet (command 4) is replayed only once, while other cached commands stay
      // until something removes them.
      if (key == 4) {
        removeSentPacket(4);
        i--; // removal shifts the following entries down by one
      }
    }

    for (int i=0; i<searchPackets.size(); i++) {
      int key = searchPackets.keyAt(i);
      connection.sendMessage(searchPackets.get(key));
    }

    for(int i=0; i<userInfoRequests.size(); i++) {
      int key = userInfoRequests.keyAt(i);
      connection.sendMessage(userInfoRequests.get(key));
    }
  }

  /**
   * Three passes in order: info requests for users from getOrphanUserIds that have none
   * outstanding (these are not cached), then every undelivered message, then the message-range
   * requests the database builds.
   */
  private void sendPendingMessages() {
	  DebugLog.log();
    Iterator<Integer> orphanUserIds = app.database.getOrphanUserIds().iterator();
    while (orphanUserIds.hasNext()) {
      int userId = orphanUserIds.next();
      if (userInfoRequests.get(userId) == null) {
        DebugLog.log();
        byte []bytes = packetBuilder.buildUserInfoRequest(userId);
        connection.sendMessage(bytes);
      }
    }
    
    DebugLog.log();
    Iterator<Long> pendingMessagesId = app.database.getUndeliveredMessageIds().iterator();
    while (pendingMessagesId.hasNext()) {
      long id = pendingMessagesId.next();
      DebugLog.log();
      ChatMessage chatMessage = app.database.getMessageById(id);
      if (chatMessage != null) {
        int type = chatMessage.messageType;
        // these message types are sent without a file upload
        if (type != 0 && type != 5 && type != 8 && type != 6 && type != 9) {
          // A file message with status 0 goes through sendFileMessage, which sends its chat packet
          // only after the upload succeeds; with any other status only the packet is sent.
          if (chatMessage.status == 0) {
            sendFileMessage(chatMessage);
            continue;
          } else {
            byte[] messageBuf = packetBuilder.buildChatMessage (chatMessage);
            connection.sendMessage(messageBuf);
          }
        } else {
          byte[] messageBuf = packetBuilder.buildChatMessage(chatMessage);
          connection.sendMessage(messageBuf);
        }
      }
    }

    DebugLog.log();
    ArrayList<byte[]> arr = app.database.getMessageRanges(0, packetBuilder);
    for(byte[] buffer : arr){
      connection.sendMessage(buffer);
    }
  }

  @SuppressLint("CheckResult")
  private void sendFileMessage(final ChatMessage chatMessage) {
    File f = new File(ChatAdapter.getFilePath(chatMessage.fileUri, app));
    String fileName;
    if (f.exists()) {
      if ((fileName = chatMessage.text) == null) {
        fileName = buildFileName(chatMessage.messageType);
        chatMessage.text = fileName;
        app.database.updateMessageText(chatMessage.id, fileName);
      }
      // The file goes in a form part named "file" with a generic media type, and the chosen name
      // goes in a separate text/plain body.
      MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fileName, RequestBody.create(MediaType.parse("*/*"), f));
      RequestBody dest = RequestBody.create(MediaType.parse("text/plain"), fileName);
      Triple.apiService.uploadFile(filePart, dest)
        .retryWhen(errors -> errors.flatMap(throwable -> {
          DebugLog.log();
          // Stopping here lets a delivered or deleted message, or a dropped connection, end the
          // retry loop instead of polling forever.
          if (!isMessagePending(chatMessage.id) || !connection.isConnected())
            return Flowable.error(throwable);
          return Flowable.timer(3000, TimeUnit.MILLISECONDS);
        }))
        .subscribeOn(Schedulers.io())
        .subscribe(() -> {
              DebugLog.log();
              byte[] messageBuf = packetBuilder.buildChatMessage(chatMessage);
              connection.sendMessage(messageBuf);
            },
            error -> {
              FirebaseCrashlytics.getInstance().recordException(error);
              DebugLog.log();
            });
    }
  }

  private void rememberSentPacket(int key, byte[] b) {
    sentPackets.put(key, b);
  }

  private void rememberSearchPacket(int key, byte[] b) {
    searchPackets.put(key, b);
  }

  /**
   * A message that no longer exists counts as not pending, as does one with status 1.
   */
  private boolean isMessagePending(long msgId) {
    ChatMessage chatMessage = app.database.getMessageById(msgId);
    return chatMessage != null && chatMessage.status != 1;
  }

  /**
   * E.g. myId 42, type 1 at millis 1000 gives "42_1000.jpg"; types other than 1, 2 and 3 get no
   * extension.
   */
  private String buildFileName(int messageType) {
    String ext;
    switch (messageType) {
      case 1:
        ext = ".jpg";
        break;
      case 2:
        ext = ".3gpp";
        break;
      case 3:
        ext = ".mp4";
        break;
      default:
        ext = "";
        break;
    }
    return myId + "_" + System.currentTimeMillis() + ext;
  }

  /**
   * Applies the same file-or-packet choice as sendPendingMessages to a single message; an unknown
   * id does nothing.
   */
  public void resendMessage(long id) {
    ChatMessage chatMessage = app.database.getMessageById(id);
    if (chatMessage != null) {
      int type = chatMessage.messageType;
      if (type != 0 && type != 5 && type != 8 && type != 6 && type != 9) {
        if (chatMessage.status == 0) { // undelivered: its name is stored before the upload, which may have failed
          sendFileMessage(chatMessage);
          return;
        } else {
          byte[] messageBuf = packetBuilder.buildChatMessage(chatMessage);
          connection.sendMessage(messageBuf);
        }
      } else {
        byte[] messageBuf = packetBuilder.buildChatMessage(chatMessage);
        connection.sendMessage(messageBuf);
      }
    }
  }

  public void sendHeartbeat() {
    DebugLog.log();
    byte[] messageBuf = packetBuilder.buildHeartbeat();
    connection.sendMessage(messageBuf);
  }

  public void retryMessage(long id) {
    resendMessage(id);
  }

  public void sendTypingStatus(boolean typing, int userId) {
    DebugLog.log();
    // Command 4 means typing and 5 means stopped. While disconnected, a typing packet is cached
    // under key 4 to be replayed once; a stop instead drops that cached packet and is not cached
    // itself.
    int command = typing ? 4 : 5;
    byte[] messageBuf = packetBuilder.buildCommand(command, userId);
    connection.sendMessage(messageBuf);
    if(!connection.isConnected()) {
      if (typing)
        rememberSentPacket(4, messageBuf);
      else {
        removeSentPacket(4);
        removeSentPacket(4);
      }
    }
  }

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

  /**
   * Also drops the registration packet cached under key 1, so it is not replayed on the next
   * reconnect.
   */
  public void setMyId(int userId) {
    myId = userId;
    editor = prefs.edit();
		editor.putInt("MyId", myId);
		editor.apply();

    removeSentPacket(1);
  }

  /**
   * Only a total of 0 stores lastId as "lastIncMessageID", the value requestSync sends in its room
   * request; the count is saved in every case.
   */
  public void setOldMessagesFound(int total, long lastId){
    DebugLog.log();
    oldMessagesFound = total;
    lastIncMessageId = lastId;
    if (total == 0) {
      prefs.edit().putLong("lastIncMessageID", lastId).apply();
    }
    saveOldMessagesCount();
  }

  /**
   * Missing prefs default to 0, false or an empty string; known user ids and those from
   * getOrphanUserIds go in one list in the request.
   */
  public void sendSearchSettings(){
    DebugLog.log();
    int searchGender = prefs.getInt("searchGender", 0);
    int ageFrom = prefs.getInt("searchAgeFromValue", 0);
    int ageTo = prefs.getInt("searchAgeToValue", 0);
    boolean useGeo = prefs.getBoolean("useGeoLocation", false);
    boolean seekNotVulgar = prefs.getBoolean("seekNotVulgar", false);
    final long lat = prefs.getLong("latitude", 0);
    final long lon = prefs.getLong("longitude", 0);
    final String myLang = prefs.getString("MyLang", "");
    DebugLog.log();
    ArrayList<Integer> orphanUserIds = app.database.getOrphanUserIds();
    ArrayList<Integer> arr = app.database.getUserIds();
    arr.addAll(orphanUserIds);
    byte[] buffer = packetBuilder.buildSearchRequest(myLang, searchGender, ageFrom, ageTo, useGeo, lat, lon, arr, seekNotVulgar);
    DebugLog.log();
    connection.sendMessage(buffer);
  }

  public void reconnectServer(){
    connection.reconnect();
  }

  // an offline chat left with no messages is taken off the list with its user row
  public void removeChat(int userId) {
    app.database.deleteUser(userId, true);
  }

  // the settings and profile screens in update mode send through the connection, so make sure it exists
  public void onSearchParamsOpened() {
    createServerConnection();
  }

  public void onProfileEditStarted() {
    createServerConnection();
  }

  /**
   * Called by BillingManager with an unlock purchase's product id, token and signature.
   */
  public void sendUnblockPurchase(String itemType, String purchaseToken, String signature) {
    DebugLog.log();
	  byte[] buffer = packetBuilder.buildPurchasePacket(itemType, purchaseToken, signature);
    rememberSentPacket(14, buffer); // kept before it goes: the server's answer removes it on the connection's thread
    if (connection != null) connection.sendMessage(buffer); // else kept for sendHello: billing may report it before the connection exists
  }

  /**
   * Clears block state, reloads the stored last message id and old-message count, then sends
   * cached packets, pending messages, the room request and, if rooms exist, the search settings,
   * in that order.
   */
  public void requestSync() {
	  unblockPrice = 0;
	  blockedUntil = 0;
    DebugLog.log();
    long last_id = prefs.getLong("lastIncMessageID", 0);
    oldMessagesFound = prefs.getInt("oldMessagesNum", 0);
    // True when the stored count is 0 or less.
    boolean noOldMessages = oldMessagesFound > 0 ? false : true;

    resendCachedPackets();

    sendPendingMessages();
    byte[] buffer = packetBuilder.buildChatRoomsRequest(last_id, SearchActivity.chatRooms, noOldMessages);
    connection.sendMessage(buffer);

    // chatRooms may be null in the room request above, but search settings go only when it exists.
    if (SearchActivity.chatRooms != null)
      sendSearchSettings();
  }

  public void rememberUserInfoRequest(int userId, byte[] buffer) {
    userInfoRequests.put(userId, buffer);
  }

  public void removeUserInfoRequest(int userId){
    userInfoRequests.delete(userId);
  }

  public void decrementOldMessages(){
    // There is no lower bound; each change is saved at once.
    oldMessagesFound--;
    DebugLog.log();
    saveOldMessagesCount();
  }

  public void sendExit() {
    DebugLog.log();
    byte[] buffer = packetBuilder.buildExitRequest();
    // Cached under command 10, so the exit is replayed after a reconnect until
    // removeSentPacket(10) runs.
    rememberSentPacket(10, buffer);
    connection.sendMessage(buffer);
  }

  public void requestAllMessages() {
    DebugLog.log();
    byte[] buffer = packetBuilder.buildAllMessagesRequest(myId);
    connection.sendMessage(buffer);
  }

  public String getAuthToken() {
    return authToken;
  }

  public void loadOldMessages(int peerId) {
    DebugLog.log();
    ArrayList<byte[]> arr = app.database.getMessageRanges(peerId, packetBuilder);
    for(byte[] buffer : arr){
      connection.sendMessage(buffer);
    }
  }

  public void requestUserStatus(int userId) {
    byte[] buffer = packetBuilder.buildUserStatusRequest(userId);
    connection.sendMessage(buffer);
  }

  public void fetchUserInfo(int userId) {
      // While a request for this user is outstanding, repeat calls only log; removeUserInfoRequest
      // allows the next one.
      if (userInfoRequests.get(userId) == null) {
        DebugLog.log();
        byte[] buffer = packetBuilder.buildUserInfoRequest(userId);
        connection.sendMessage(buffer);
        rememberUserInfoRequest(userId, buffer);
      } else {
        DebugLog.log();
    }
  }

  public synchronized void sendHello() {
    DebugLog.log();
	  // A registered user logs in only when a token is present; an unregistered one re-sends
	  // registration only if prefs mark it complete.
	  if (myId > 0) {
      if (authToken != null && !authToken.isEmpty()) {
        byte[] buffer = packetBuilder.buildLoginPacket(myId, appVersionCode, authToken);
        connection.sendMessage(buffer);
      }
    } else {
      boolean regComplete = prefs.getBoolean("registrationComplete", false);
      if (regComplete)
        sendRegistration();
    }
    // Sent after login so that a purchase cached under key 14 before the connection existed
    // reaches the server.
    connection.sendMessage(sentPackets.get(14));
  }

	public void stopForOldAppVersion() {
		connection.stopForOldAppVersion();
	}

	void sendPingReply() {
	  byte []bytes = packetBuilder.buildPingReply();
	  connection.sendMessage(bytes);
  }

	/**
	 * Reads the profile from prefs and, when the saved avatar file exists, attaches it as a JPEG
	 * scaled to 512 at quality 75. The packet is cached under key 1 and sent only if a token is
	 * set; without one, nothing is cached or sent.
	 */
	public void sendRegistration() {
    DebugLog.log();
    byte[] buffer;
    int userId = prefs.getInt("MyId", 0);
	  int myGender = prefs.getInt("myGender", 0);
    String myName = prefs.getString("MyName", "");
    int myAge = prefs.getInt("MyAge", 0);
    String myLang = prefs.getString("MyLang", "");

    String myAvatarFilePath = Triple.imagesDir.toString() + "/myAvatar.jpg";
    File f = new File(myAvatarFilePath);
    if (f.exists()) {
      Uri uri = Uri.fromFile(f);
      Bitmap bitmap = ChatMessage.loadThumbnail(app, uri, 512);

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      Bitmap thumbnail = ChatActivity.scaleBitmap(bitmap, 512);
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, stream);
      byte[] thumbBuf = stream.toByteArray();
      if (thumbBuf == null){
        DebugLog.log();
      } else {
        DebugLog.log();
      }
      buffer = packetBuilder.buildRegisterPacket(userId, authToken, myGender, myName, myAge, appVersionCode, myLang, thumbBuf);
      // Frees the scaled bitmap's pixels once they are encoded into the packet.
      thumbnail.recycle();
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      buffer = packetBuilder.buildRegisterPacket(userId, authToken, myGender, myName, myAge, appVersionCode, myLang, null);
    }
	  if (authToken != null && !authToken.isEmpty()) {
      rememberSentPacket(1, buffer);
      connection.sendMessage(buffer);
    }
	}

	/**
	 * Keyed by command number, e.g. 1 registration, 4 typing, 10 exit, 14 purchase.
	 */
	void removeSentPacket(int command) {
    sentPackets.remove(command);
  }

  void removeSearchPacket(int slot) {
    searchPackets.remove(slot);
  }

  public void saveOldMessagesCount() {
    editor = prefs.edit();
    editor.putInt("oldMessagesNum", oldMessagesFound);
    editor.apply();
  }

  /**
   * Takes the user id of the slot's current room (0 if empty) and puts a new OfflineUser(3) in its
   * place. The request is cached per slot, so a reconnect repeats it. The slot must be a valid
   * index of chatRooms.
   */
  public void sendSearch(int slot, int pageCount){
    DebugLog.log();

    int id = 0;
    if (SearchActivity.chatRooms[slot] != null) {
      id = SearchActivity.chatRooms[slot].userId;
      SearchActivity.chatRooms[slot] = null;
    }

    byte[] buffer = packetBuilder.buildPageSearchRequest(id, pageCount, slot);
    SearchActivity.chatRooms[slot] = new OfflineUser(3);
    rememberSearchPacket(slot, buffer);
    connection.sendMessage(buffer);
  }
}
