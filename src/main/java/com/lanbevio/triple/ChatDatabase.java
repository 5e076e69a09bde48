/*
 * Stores chat messages and their users in a local SQLite database with two tables, messages_items
 * and users_items, and turns rows into ChatMessage and OfflineUser objects. Each message has an
 * online flag that splits it into one of two sets. deleteOnlineMessages clears the online set,
 * markMessagesDelivered moves a user's messages into the offline set, and getMessages pages
 * through one set at a time. In users_items, the old-messages marker and the first and last values
 * drive the load-more marker in getMessages and the requests built by getMessageRanges. Most
 * methods fetch a fresh handle from the helper into the shared database field before using it.
 */
package com.lanbevio.triple;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.offline.OfflineUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DebugLog;

public class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Shared handle that most methods overwrite with getReadableDatabase or getWritableDatabase
     * before use. Every method that reads it assigns it first in the same call, so it carries no
     * state from one call to the next.
     */
    private SQLiteDatabase database;
    /**
     * Used for string resources in formatPreview, the content resolver in getMessages and media
     * scanning in deleteUser.
     */
    Context context;

    public ChatDatabase(Context context) {
        // Version 3 is passed to SQLiteOpenHelper, so a new install runs onCreate and an existing
        // database with a lower version runs onUpgrade.
        super(context, "tricaht_database", null, 3);
        this.context = context;

    }

    /**
     * Writes one message row and stores the new row id back into message.id, so the caller's
     * object and the return value agree. SQLiteDatabase.insert yields -1 when the insert fails.
     * filePath is left NULL when the message has no fileUri.
     */
    private long insertMessage(ChatMessage message) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        int mine = message.outgoing ? 1 : 0;
        int type = message.messageType;
        byte[] byteArray = null;

        // The thumbnail is scaled by ChatActivity.scaleBitmap with 64 as its size argument and
        // stored as a quality 25 JPEG in the fileThumbnail BLOB. The read methods decode it back
        // with BitmapFactory. Without a thumbnail, the column is written as NULL.
        if (message.thumbnail != null) {
            Bitmap bitmap = ChatActivity.scaleBitmap(message.thumbnail, 64);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
            byteArray = stream.toByteArray();
            // recycle the bitmap to save some memory
            bitmap.recycle();
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        contentValues.put("user_id", message.userId);
        contentValues.put("message", message.text);
        contentValues.put("isMine", mine);
        contentValues.put("type", type);
        if (message.fileUri != null) {
            contentValues.put("filePath", message.fileUri.toString());
        }
        contentValues.put("fileThumbnail", byteArray);
        contentValues.put("time", message.time);
        // Column names differ from the field names: status goes to delivered and serverId to
        // server_id.
        contentValues.put("delivered", message.status);
        contentValues.put("online", message.online);
        contentValues.put("server_id", message.serverId);
        contentValues.put("mediaSource", message.mediaSource);
        message.id = db.insert("messages_items", null, contentValues);
        return message.id;
    }

    /**
     * Builds a one-line preview: the sender, a colon, then the text for type 0 or a localized
     * label for types 1, 3 and 2. Any other type returns an empty string with no sender prefix.
     */
    private String formatPreview(String lastMessageSender, String text, int type) {

        String previewText = "";
        if (type == 0) {
            previewText = lastMessageSender + ": " + text;
        } else if (type == 1) {

            previewText = lastMessageSender + ": " + context.getResources().getString(R.string.type_image);
        } else if (type == 3) {

            previewText = lastMessageSender + ": " + context.getResources().getString(R.string.type_video);
        } else if (type == 2) {

            previewText = lastMessageSender + ": " + context.getResources().getString(R.string.type_voice);
        }
        return previewText;
    }

    /**
     * Writes user_status exactly as given, without the mapping of 4 to 0 that insertUser applies.
     */
    public void updateUserStatus(int userId, int status) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId;

        ContentValues values = new ContentValues();
        values.put("user_status", status);

        database.update("users_items", values, filter, null);

    }

    /**
     * Sets delivered 1 and online 0 on all of the user's messages except type 4. They then stop
     * counting in countUnreadMessages, are kept by deleteOnlineMessages, and appear only when
     * getMessages is called with online 0.
     */
    public void markMessagesDelivered(int userId) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId + " AND type!=4";

        ContentValues values = new ContentValues();
        values.put("online", 0);
        values.put("delivered", 1);

        database.update("messages_items", values, filter, null);

    }

    /**
     * Changes only the text; type, file, thumbnail and flags stay as stored.
     */
    public void updateMessageText(long messageId, String newText) {
        database = this.getWritableDatabase();
        String filter = "id=" + messageId;
        ContentValues values = new ContentValues();
        values.put("message", newText);
        database.update("messages_items", values, filter, null);
    }

    /**
     * Partial update: a field is written only when its argument passes the check beside it. The
     * counter, the times and the age must be positive, the name non-null and the gender above -1.
     * So 0, null and -1 mean keep the stored value, and a stored value can't be reset to 0 through
     * this method. If every argument is a keep value, the ContentValues are empty, and
     * SQLiteDatabase.update rejects them with IllegalArgumentException.
     */
    public void updateUser(int userId, int oldMessagesDownloaded, long userFirstMessageTime, long userLastMessageTime, String user_name, int age, int gender) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId;

        ContentValues values = new ContentValues();
        if (oldMessagesDownloaded > 0)
            values.put("user_old_messages_downloaded", oldMessagesDownloaded);
        if (userFirstMessageTime > 0)
            values.put("user_first_message_time", userFirstMessageTime);
        if (userLastMessageTime > 0)
            values.put("user_last_message_time", userLastMessageTime);
        if (user_name != null)
            values.put("user_name", user_name);
        if (age > 0)
            values.put("user_age", age);
        if (gender > -1)
            values.put("user_sex", gender);

        database.update("users_items", values, filter, null);
    }

    public long addMessage(ChatMessage message) {
        return insertMessage(message);
    }

    /**
     * Insert-or-update keyed on userId. A user with no row is inserted with the old-messages
     * marker set to 2. An existing row only gets name, age and gender refreshed, because the zeros
     * passed to updateUser mean keep. The block status and avatar path of an existing user are
     * left as they are; setUserStatus and updateUserAvatar change those.
     */
    public void saveOfflineUser(OfflineUser user) {

        OfflineUser old = getUser(user.userId);
        if (old == null) {
            //ADD user now !
            insertUser(user.userId, user.name, user.age, user.gender, user.blockStatus, user.avatarPath, 2);
        } else {
            //UPDATE user now !
            updateUser(user.userId, 0, 0L, 0L, user.name, user.age, user.gender);
        }
    }

    /**
     * Adds a users_items row. user_name, user_age, user_sex and user_status are NOT NULL in the
     * schema, and the first and last message time columns start at their default 0.
     */
    public void insertUser(int user_id, String name, int age, int gender, int blockStatus, String avatarPath, int oldMessagesDownloaded) {

        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("user_name", name);
        values.put("user_age", age);
        values.put("user_sex", gender);
        // A block status of 4 is stored as 0; every other value is stored as given.
        if (blockStatus == 4) blockStatus = 0;
        values.put("user_status", blockStatus);
        values.put("user_avatar_path", avatarPath);
        values.put("user_old_messages_downloaded", oldMessagesDownloaded);

        // Because user_id is unique, an id that already exists is skipped and leaves the stored
        // row unchanged instead of raising an error.
        database.insertWithOnConflict("users_items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteMessage(long messageId) {

        database = this.getWritableDatabase();
        String filter = "id=" + messageId;

        database.delete("messages_items", filter, null);
    }

    /**
     * Removes the online messages of one user, or of all users when userId is 0 or negative,
     * together with files they point to. The rows are then deleted with the same filter, so the
     * file pass and the row delete cover the same set.
     */
    public void deleteOnlineMessages(int userId) {
        // SQL binds AND tighter than OR, so the NOT keeps every type 5 row and every type 8 row
        // that is still undelivered. For example, a delivered type 8 row is removed, while an
        // undelivered one survives.
        String filter = "online=1" + " AND " + "NOT(type=5" + " OR type=8 AND delivered=0" + ")";
        if (userId > 0) {
            filter += " AND user_id=" + userId;
        }

        database = this.getReadableDatabase();

        Cursor cursor = database.query("messages_items",
                new String[]{"type", "filePath", "isMine"},
                filter, null, null, null, null, null);
        if (cursor != null) {
            System.out.println("deleteOnlineMessages " + cursor.getCount());
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                String filePath = cursor.getString(1);
                Boolean mine = cursor.getInt(2) == 1;

                // Paths are resolved through Uri.getPath and only touched if they exist on disk.
                // Incoming messages lose their file, and type 2 messages lose it whoever sent
                // them.
                if ((!mine || type == 2) && filePath != null) {
                    Uri file = Uri.parse(filePath);
                    File c = new File(file.getPath());
                    if (c.exists()) {
                        c.delete();
                        System.out.println("delete: " + filePath);
                    }
                } else if (mine && filePath != null) {
                    Uri file = Uri.parse(filePath);
                    File c = new File(file.getPath());
                    if (c.exists() && c.getName().startsWith("gIMG")) c.delete();
                }
            }
            cursor.close();
            // A null cursor skips both the file pass and this row delete.
            database.delete("messages_items", filter, null);
        }
    }

    /**
     * Removes the user's users_items row and every messages_items row of that user, online or not.
     * Files are touched only when deleteFiles is true.
     */
    public void deleteUser(int userId, Boolean deleteFiles) {
        String filter = "user_id=" + userId;

        if (deleteFiles) {
            database = this.getReadableDatabase();

            Cursor cursor = database.query("messages_items",
                    new String[]{"filePath", "isMine"},
                    filter, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String filePath = cursor.getString(0);
                    int mine = cursor.getInt(1);
                    // Only files from incoming messages are removed. ChatActivity.scanMediaFile runs
                    // first, then the file itself is deleted.
                    if (filePath != null && mine == 0) {
                        File file = new File(Uri.parse(filePath).getPath());
                        if (file.exists()) {
                            ChatActivity.scanMediaFile(file.getPath(), true, context);
                            file.delete();
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        // Both tables are cleared for the user whether or not the file pass ran.
        database = this.getWritableDatabase();
        database.delete("users_items", filter, null);
        database.delete("messages_items", filter, null);
    }

    /**
     * Returns one page of a user's conversation from either the online 0 or online 1 set, newest
     * first. The page is capped at 100 rows when timeLimit is set, and the online 0 set gets a
     * load-more marker appended after the last message.
     */
    public ArrayList<ChatMessage> getMessages(int userId, long timeStamp, int online, boolean timeLimit) {
        // getOldestMessageTime sorts ascending, so this is the earliest stored time for this user in
        // this online set, or 0 when there is none.
        long oldestMessageTime = getOldestMessageTime(userId, online);
        // Types 5, 6, 8 and 9 never appear in a conversation page; getOldestMessageTime and
        // getLastMessage apply the same exclusions.
        String filter = "type !=5" +
                " AND type !=6" +
                " AND type !=8" +
                " AND type !=9" +
                " AND online =" + online +
                " AND ";

        // A timeStamp of 0 starts at the newest message. Any other value returns only messages
        // strictly older than it, so passing the time of the previous page's last message
        // continues the paging.
        if (timeStamp == 0) {
            filter += "user_id=" + userId;
        } else
            filter += "user_id=" + userId + " AND time<" + timeStamp;

        ArrayList<ChatMessage> messages = new ArrayList<>();
        database = this.getReadableDatabase();
        String limit = null;
        // With timeLimit the query returns at most 100 rows; without it, the whole set.
        if (timeLimit) limit = String.valueOf(100);

        Cursor cursor = database.query("messages_items",
                new String[]{"user_id", "message", "isMine", "type", "filePath", "id", "fileThumbnail",
                        "time", "delivered", "online", "server_id", "mediaSource"},
                filter, null, null, null, "time DESC", limit);

        if (cursor != null) {

            Uri fileUri;
            Bitmap thumbnail;
            cursor.moveToFirst();
            long lastDownloadedMessTime = 0;
            while (!cursor.isAfterLast()) {

                int user_id = cursor.getInt(0);
                String text = cursor.getString(1);
                Boolean mine = cursor.getInt(2) == 1;
                int type = cursor.getInt(3);
                String filePath = cursor.getString(4);
                if (filePath == null) fileUri = null;
                else
                    fileUri = Uri.parse(filePath);
                long messageId = cursor.getLong(5);
                byte[] byteImage = cursor.getBlob(6);
                if (byteImage != null)
                    thumbnail = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
                else thumbnail = null;
                long timeMillis = cursor.getLong(7);
                int status = cursor.getInt(8);
                int onlineFlag = cursor.getInt(9);
                long serverId = cursor.getLong(10);
                int mediaSource = cursor.getInt(11);

                // Type 4 rows match the filter and count toward the 100-row limit but are dropped
                // here. A page can therefore hold fewer than 100 messages while older ones remain.
                if (type != 4) {
                    // For type 3 with a file, the URI is queried through the ContentResolver
                    // before the message is kept. A SecurityException from that query leaves the
                    // message out and is recorded in Crashlytics. A null cursor still lets the
                    // message be added; c.close() then throws NullPointerException, which is
                    // caught and logged.
                    if (type == 3 && fileUri != null) {

                        try {
                            ContentResolver cr = context.getContentResolver();
                            Cursor c = cr.query(fileUri, null, null, null, null);
                            messages.add(new ChatMessage(text, mine, user_id, messageId, type, fileUri, thumbnail, timeMillis, status, onlineFlag, serverId, mediaSource));
                            lastDownloadedMessTime = timeMillis;
                            c.close();
                        } catch (SecurityException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (NullPointerException e) {
                            DebugLog.log();
                        }

                    } else {
                        messages.add(new ChatMessage(text, mine, user_id, messageId, type, fileUri, thumbnail, timeMillis, status, onlineFlag, serverId, mediaSource));
                        lastDownloadedMessTime = timeMillis;
                    }
                }
                cursor.moveToNext();
            }
            // Only the online 0 set gets the marker. It is a ChatMessage from the six-argument
            // constructor, timed 2 below the time of the last (oldest) message added to the page.
            if (online == 0) {
                int oldMessagesDownloaded = getOldMessagesDownloadedMarker(userId);
                // Added when older messages are stored than this page reached, or when the user's
                // marker is 0. Example: the oldest stored time is 1000 and the page ends at 5000;
                // 5000 > 1000, so a marker is added at 4998. An empty page leaves
                // lastDownloadedMessTime at 0, so the marker then appears only for marker 0, timed
                // at -2.
                if (lastDownloadedMessTime > oldestMessageTime || oldMessagesDownloaded == 0) {
                    messages.add(new ChatMessage(true, 1, null, 0, true, lastDownloadedMessTime - 2));
                }
            }
            cursor.close();

        }
        return messages;
    }

    /**
     * Loads every users_items row in the table's unspecified order. For each user it runs
     * getLastMessage and countUnreadMessages, so n users cost 2n extra queries. lastMessage is
     * null for a user with no matching messages.
     */
    public List<OfflineUser> getUsers() {

        ArrayList<OfflineUser> users = new ArrayList<>();
        database = this.getReadableDatabase();

        Cursor cursor = database.query("users_items",
                new String[]{"user_id", "user_name", "user_age", "user_sex", "user_avatar_path", "user_status", "user_old_messages_downloaded"},
                null, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int user_id = cursor.getInt(0);
                String name = cursor.getString(1);
                int age = cursor.getInt(2);
                int gender = cursor.getInt(3);
                String avatarPath = cursor.getString(4);
                int blockStatus = cursor.getInt(5);
                int oldMessagesDownloaded = cursor.getInt(6);
                ChatMessage lastMessage = getLastMessage(user_id);
                int unReadedMessages = countUnreadMessages(user_id);
                DebugLog.log();
                users.add(new OfflineUser(user_id, name, age, gender, lastMessage, avatarPath, unReadedMessages, blockStatus, oldMessagesDownloaded));
                cursor.moveToNext();
            }
            cursor.close();

        }
        return users;
    }

    public ArrayList<Integer> getUserIds() {

        ArrayList<Integer> userIds = new ArrayList<>();
        database = this.getReadableDatabase();

        Cursor cursor = database.query("users_items", new String[]{"user_id"}, null, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                userIds.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userIds;
    }

    /**
     * The lowest row id among the user's rows with a non-zero server_id decides the result, not
     * time order. Returns 0 when no such row exists or the query yields no cursor.
     */
    public long getFirstServerId(int userId) {
        String filter = "user_id=" + userId + " AND server_id!= 0";
        long serverId = 0;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items", new String[]{"server_id"}, filter, null, null, null, "id", String.valueOf(1));

        if (cursor != null && cursor.moveToFirst()) {
            serverId = cursor.getLong(0);
        }
        if (cursor != null) cursor.close();
        return serverId;
    }

    /**
     * Sorting by time ascending with a limit of 1 gives the lowest time. Type 4 rows are not
     * excluded here, so a type 4 row can set this value even though getMessages never shows it.
     */
    public long getOldestMessageTime(int userId, int online) {
        String filter = "user_id=" + userId +
                " AND online =" + online +
                " AND type !=6" +
                " AND type !=5" +
                " AND type !=8" +
                " AND type !=9";
        long time = 0;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items", new String[]{"time"}, filter, null, null, null, "time", String.valueOf(1));
        if (cursor != null && cursor.moveToFirst()) {
            time = cursor.getLong(0);
        }
        if (cursor != null) cursor.close();
        return time;
    }

    /**
     * The user's most recent message across both online sets, or null when none matches. getUsers
     * and getUser use it for the list preview.
     */
    public ChatMessage getLastMessage(int userId) {
        String filter = "type !=5" +
                " AND type !=8" +
                " AND type !=6" +
                " AND type !=9" +
                " AND user_id=" + userId;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items",
                new String[]{"user_id", "message", "isMine", "type", "filePath", "id", "fileThumbnail",
                        "time", "delivered", "server_id", "mediaSource"},
                filter, null, null, null, "time DESC", String.valueOf(1));

        ChatMessage message = null;
        Uri fileUri;
        Bitmap thumbnail;
        // The query is limited to one row, so moveToLast lands on the same row that moveToFirst
        // would.
        if (cursor != null && cursor.moveToLast()) {
            int user_id = cursor.getInt(0);
            String text = cursor.getString(1);
            Boolean mine = cursor.getInt(2) == 1;
            int type = cursor.getInt(3);
            String filePath = cursor.getString(4);
            if (filePath == null) fileUri = null;
            else
                fileUri = Uri.parse(filePath);
            int messageId = cursor.getInt(5);
            byte[] byteImage = cursor.getBlob(6);
            if (byteImage != null)
                thumbnail = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
            else thumbnail = null;
            Long timeMillis = cursor.getLong(7);
            int status = cursor.getInt(8);
            long serverId = cursor.getLong(9);
            int mediaSource = cursor.getInt(10);

            // The online column is not selected, so 0 is passed for it, and the row id is read
            // with getInt.
            message = new ChatMessage(text,
                    mine, user_id, messageId, type, fileUri,
                    thumbnail, timeMillis, status, 0, serverId, mediaSource);
        }
        if (cursor != null) cursor.close();
        return message;
    }

    /**
     * Looks a message up by row id and returns null when no row has it. Unlike getLastMessage, it
     * applies no type filter and reads the online flag.
     */
    public ChatMessage getMessageById(long id) {
        String filter = "id=" + id;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items",
                new String[]{"user_id", "message", "isMine", "type", "filePath", "id", "fileThumbnail",
                        "time", "delivered", "online", "server_id", "mediaSource"},
                filter, null, null, null, null, null);

        ChatMessage message = null;
        Uri fileUri;
        Bitmap thumbnail;
        if (cursor != null && cursor.moveToLast()) {
            int user_id = cursor.getInt(0);
            String text = cursor.getString(1);
            Boolean mine = cursor.getInt(2) == 1;
            int type = cursor.getInt(3);
            String filePath = cursor.getString(4);
            if (filePath == null) fileUri = null;
            else
                fileUri = Uri.parse(filePath);
            int messageId = cursor.getInt(5);
            byte[] byteImage = cursor.getBlob(6);
            if (byteImage != null)
                thumbnail = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
            else thumbnail = null;
            Long timeMillis = cursor.getLong(7);
            int status = cursor.getInt(8);
            int online = cursor.getInt(9);
            long serverId = cursor.getLong(10);
            int mediaSource = cursor.getInt(11);

            message = new ChatMessage(text,
                    mine, user_id, messageId, type, fileUri,
                    thumbnail, timeMillis, status, online, serverId, mediaSource);
        }
        if (cursor != null) cursor.close();
        return message;
    }

    /**
     * User ids that have online 0 messages but no users_items row. Each id is listed once, in
     * order of first appearance; online 1 messages are ignored.
     */
    public ArrayList<Integer> getOrphanUserIds() {

        ArrayList<Integer> userIds = new ArrayList<>();
        database = this.getReadableDatabase();

        String filter = "online=0 AND user_id NOT IN (SELECT user_id FROM users_items)";

        Cursor cursor = database.query("messages_items", new String[]{"user_id"}, filter, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int user_id = cursor.getInt(0);
                if (!userIds.contains(user_id))
                    userIds.add(user_id);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userIds;
    }

    /**
     * Creates both tables on a fresh install. messages_items.id autoincrements and supplies
     * ChatMessage ids. user_id, isMine, type, time, delivered, online and mediaSource are NOT
     * NULL, and insertMessage sets each of them; server_id defaults to 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String createMessagesTable = "CREATE TABLE messages_items(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id integer NOT NULL," +
                "message TEXT," +
                "isMine integer NOT NULL," +
                "type integer NOT NULL," +
                "filePath TEXT," +
                "time LONG NOT NULL," +
                "delivered integer NOT NULL," +
                "online integer NOT NULL," +
                "fileThumbnail BLOB," +
                "server_id long DEFAULT 0," +
                "mediaSource integer NOT NULL" + ")";


        db.execSQL(createMessagesTable);

        // The unique user_id gives at most one row per user, which getUser's loop and insertUser's
        // conflict handling both depend on. The marker and the first and last columns default to
        // 0.
        String createUsersTable = "CREATE TABLE users_items(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id integer unique," +
                "user_name TEXT NOT NULL," +
                "user_age integer NOT NULL," +
                "user_sex integer NOT NULL," +
                "user_avatar_path TEXT," +
                "user_status integer NOT NULL," +
                "user_old_messages_downloaded integer DEFAULT 0," +
                "user_first_message_time long DEFAULT 0," +
                "user_last_message_time long DEFAULT 0)";

        db.execSQL(createUsersTable);
    }

    /**
     * No table is altered on upgrade. Only a move from a version below 3 to exactly 3 runs this
     * step. The stored login preference is read, passed through CryptoUtils.encrypt and written
     * back with apply(), which saves asynchronously. Then FileStore.migrate runs on
     * Triple.logsDir.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3 && newVersion == 3) {
            String loginStored = CryptoUtils.encrypt(Triple.preferences.getString("login", ""));
            SharedPreferences.Editor editor = Triple.preferences.edit();
            editor.putString("login", loginStored);
            editor.apply();
            FileStore.migrate(Triple.logsDir);
        }
    }

    /**
     * Preview line for one message id: the sender name from users_items plus the text from
     * formatPreview. Returns an empty string when the id is not found.
     */
    public String getMessagePreview(Long messageId) {
        String filter = "id=" + messageId;
        String messagePreview = "";
        String lastMessageSender;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items", new String[]{"user_id", "message", "type", "id"}, filter, null, null, null, null, null);
        if (cursor != null && cursor.moveToLast()) {
            int user_id = cursor.getInt(0);
            String text = cursor.getString(1);
            int type = cursor.getInt(2);
            // A sender with no users_items row yet (getUser returns null) is shown with no name.
            OfflineUser sender = this.getUser(user_id);
            lastMessageSender = sender != null ? sender.name : "";
            messagePreview = this.formatPreview(lastMessageSender, text, type);
        }
        if (cursor != null) cursor.close();
        return messagePreview;
    }


    /**
     * Counts incoming messages still marked delivered 0, leaving out types 4, 5, 6, 8 and 9; rows
     * from both online sets count. markIncomingDelivered and markMessagesDelivered bring this
     * count to 0.
     */
    public int countUnreadMessages(int userId) {

        String filter = "type !=5" +
                " AND type !=8" +
                " AND type !=6" +
                " AND type !=9" +
                " AND type !=4" +
                " AND user_id=" + userId + " AND isMine= 0" + " AND delivered= 0";
        database = this.getReadableDatabase();
        Cursor cursor = database.query("messages_items",
                new String[]{"user_id", "id"},
                filter, null, null, null, "id", null);

        int messagesCount = 0;
        if (cursor != null) {
            messagesCount = cursor.getCount();
            cursor.close();
        }
        return messagesCount;
    }

    /**
     * Counts the stored messages of the user, online or not, leaving out types 4, 5, 6, 8 and 9.
     */
    public int countMessages(int userId) {
        database = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(database, "messages_items",
                "type NOT IN (4, 5, 6, 8, 9) AND user_id=?", new String[]{String.valueOf(userId)});
    }

    /**
     * Row ids of the user's own messages still marked delivered 0, of any type and from both
     * online sets. markMessageDelivered removes an id from this list.
     */
    public ArrayList<Long> getUndeliveredMessageIds() {

        ArrayList<Long> messageIds = new ArrayList<>();

        String filter = "delivered=0" + " AND isMine=1";
        database = this.getReadableDatabase();

        Cursor cursor = database.query("messages_items", new String[]{"id"},
                filter, null, null, null, null, null);


        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long messageId = cursor.getLong(0);
                DebugLog.log();
                messageIds.add(messageId);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messageIds;
    }

    /**
     * Builds one old-messages request for each user whose marker is 1: only that user when userId
     * is positive, otherwise every such user. For a positive userId, the user is first switched to
     * marker 1, so the query then finds it. A user with no users_items row gives an empty list.
     */
    public ArrayList<byte[]> getMessageRanges(int userId, PacketEncoder packetEncoder) {

        String filter = "user_old_messages_downloaded=1";

        if (userId > 0) {
            filter = "user_old_messages_downloaded=1 AND user_id=" + userId;
            // getFirstServerId orders by row id ascending, so this is the server_id of the earliest
            // stored row that has one, or 0.
            long firstServerId = getFirstServerId(userId);
            // Sets marker 1 and saves the first server id into user_first_message_time. The 0,
            // null, 0 and -1 arguments keep last time, name, age and gender, and a firstServerId
            // of 0 keeps the stored first value too.
            updateUser(userId, 1, firstServerId, 0, null, 0, -1);
            System.out.println("save first message ID: " + firstServerId);

        }

        ArrayList<byte[]> messageRanges = new ArrayList<>();
        database = this.getReadableDatabase();

        Cursor cursor = database.query("users_items",
                new String[]{"user_id", "user_first_message_time", "user_last_message_time"},
                filter, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int remote_user_id = cursor.getInt(0);
                long firstMessageID = cursor.getLong(1);
                long lastMessageID = cursor.getLong(2);

                System.out.println("user_id: " + remote_user_id);
                System.out.println("firstMessageID: " + firstMessageID);
                System.out.println("lastMessageID: " + lastMessageID);
                // The two time-column values are passed as the first and last message IDs of the
                // range; a column never set arrives as 0.
                messageRanges.add(packetEncoder.buildOldMessagesRequest(remote_user_id, firstMessageID, lastMessageID));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messageRanges;
    }


    /**
     * Returns the stored user_old_messages_downloaded value. It returns 2 when the user has no
     * row, the same value saveOfflineUser stores for new users, and 0 when the query yields no
     * cursor. getMessages treats 0 as a reason to add its load-more marker.
     */
    public int getOldMessagesDownloadedMarker(int userId) {
        DebugLog.log();
        String filter = "user_id=" + userId;
        database = this.getReadableDatabase();
        Cursor cursor = database.query("users_items",
                new String[]{"user_old_messages_downloaded"}, filter,
                null, null, null, null, String.valueOf(1));
        int marker = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                marker = cursor.getInt(0);
                DebugLog.log();
            } else marker = 2;
            cursor.close();
        }
        return marker;
    }

    /**
     * Builds the OfflineUser for one id, with its last message and unread count from two more
     * queries, or returns null when no row exists. Because user_id is unique, the loop runs at
     * most once.
     */
    public OfflineUser getUser(int userId) {
        String filter = "user_id=" + userId;
        database = this.getReadableDatabase();

        Cursor cursor = database.query("users_items",
                new String[]{"user_id", "user_name", "user_age", "user_sex", "user_avatar_path", "user_status", "user_old_messages_downloaded"},
                filter, null, null, null, null, null);

        OfflineUser user = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(1);
                int age = cursor.getInt(2);
                int gender = cursor.getInt(3);
                String avatarPath = cursor.getString(4);
                int blockStatus = cursor.getInt(5);
                int oldMessagesDownloaded = cursor.getInt(6);
                ChatMessage lastMessage = getLastMessage(userId);
                int unReadedMessages = countUnreadMessages(userId);
                user = new OfflineUser(userId, name, age, gender, lastMessage, avatarPath, unReadedMessages, blockStatus, oldMessagesDownloaded);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return user;
    }


    /**
     * Marks one own message as delivered, which drops it from getUndeliveredMessageIds.
     */
    public void markMessageDelivered(long messageId, long serverId) {


        database = this.getWritableDatabase();
        String filter = "id=" + messageId;

        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        // A serverId of 0 leaves the stored server_id unchanged.
        if (serverId != 0)
            values.put("server_id", serverId);

        database.update("messages_items", values, filter, null);
    }


    /**
     * Sets delivered 1 on every incoming message of the user, of any type and from both online
     * sets, which brings countUnreadMessages to 0. Unlike markMessagesDelivered, it leaves the
     * online flags as they are.
     */
    public void markIncomingDelivered(int userId) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId + " AND isMine= 0";

        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        database.update("messages_items", values, filter, null);
    }

    /**
     * Replaces the avatar path; a null path sets the column to NULL.
     */
    public void updateUserAvatar(int userId, String avatarPath) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId;

        ContentValues values = new ContentValues();
        values.put("user_avatar_path", avatarPath);

        database.update("users_items", values, filter, null);

    }

    /**
     * Performs the same write as updateUserStatus.
     */
    public void setUserStatus(int userId, int status) {

        database = this.getWritableDatabase();
        String filter = "user_id=" + userId;

        ContentValues values = new ContentValues();
        values.put("user_status", status);
        database.update("users_items", values, filter, null);
    }
}
