/*
 * Stores chat messages and per-user records for an Android chat app in a local SQLite database
 * with two tables, messages_items and users_items, which onCreate creates on first open. Every
 * method builds its WHERE clause by concatenating numbers into a string, runs one query or update,
 * and maps cursor rows to ChatMessage or UsersItem objects. The two tables are joined only through
 * user_id: getAllUsers and getUser call getLastUserMessage and getNumUnreadedMessages for each
 * user row, and deleteUser clears both tables for one id. Each method reassigns the shared db
 * field to the database it opens, so no method depends on a database left open by an earlier call.
 */
package com.lanbevio.triple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.offline.UsersItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Row cap that getAllMessages passes as the query LIMIT only when old_messages is true.
	 */
	private static final int MAX_LINES = 100;

	private static final String DATABASE_NAME = "tricaht_database";
	private static final String MESSAGES_ITEMS = "messages_items";
	private static final String USERS_ITEMS = "users_items";
	private static final int DATABASE_VERSION = 2;

	//MESSAGES ITEM COLUMNS
	private static final String COLUMN_ID = "id";
	/**
	 * Appears in both tables and is the only link between them; it is unique in users_items but
	 * repeats freely in messages_items.
	 */
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_ISMINE = "isMine";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_FILE_PATH = "filePath";
	private static final String COLUMN_FILE_Thumbnail = "fileThumbnail";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_DELIVERED = "delivered";
	private static final String COLUMN_ONLINE = "online";
	/**
	 * Defaults to 0. getFirstUserMessageID skips rows still at 0, and setDeliveredStatus only
	 * overwrites it with a nonzero value.
	 */
	private static final String COLUMN_SERVER_ID = "server_id";
	private static final String COLUMN_MEDIA_SOURCE = "mediaSource";

	//USERS ITEM COLUMNS
	private static final String COLUMN_USER_NAME = "user_name";
	private static final String COLUMN_USER_AGE = "user_age";
	private static final String COLUMN_USER_SEX = "user_sex";
	private static final String COLUMN_USER_STATUS = "user_status";
	private static final String COLUMN_USER_AVATAR_PATH = "user_avatar_path";
	/**
	 * Takes the values 0, 1 and 2 in this class: addUser inserts 2, getOldMessagesDownloadUsers
	 * writes 1, and getOldMessagesDownloadedMarker returns 2 when the user has no row.
	 */
	private static final String COLUMN_OLD_MESSAGES_DOWNLOADED = "user_old_messages_downloaded";
	/**
	 * getOldMessagesDownloadUsers stores a server id here through updateUserItem and reads both
	 * this column and the next one back as message ids.
	 */
	private static final String COLUMN_USER_FIRST_MESSAGE_TIME = "user_first_message_time";
	private static final String COLUMN_USER_LAST_MESSAGE_TIME = "user_last_message_time";

	/**
	 * Overwritten by almost every method with the database it opens. addMessageItem uses a local
	 * variable instead.
	 */
	private SQLiteDatabase db;

	/**
	 * Used for content-resolver queries, string resources and gallery scans.
	 */
	Context context;

	public DatabaseHelper(Context context)
	{
		// No cursor factory is passed. The version number is handed to SQLiteOpenHelper, which
		// compares it with the stored schema version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{

		// The thumbnail is a BLOB that addMessageItem fills with JPEG bytes. When addMessageItem
		// supplies serverId, the server_id default of 0 is overwritten.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE " + MESSAGES_ITEMS + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_USER_ID + " integer NOT NULL,"
				+ COLUMN_MESSAGE + " TEXT,"
				+ COLUMN_ISMINE + " integer NOT NULL,"
				+ COLUMN_TYPE + " integer NOT NULL,"
				+ COLUMN_FILE_PATH + " TEXT,"
				+ COLUMN_TIME + " LONG NOT NULL,"
				+ COLUMN_DELIVERED + " integer NOT NULL,"
				+ COLUMN_ONLINE + " integer NOT NULL,"
				+ COLUMN_FILE_Thumbnail + " BLOB,"
				+ COLUMN_SERVER_ID + " long DEFAULT 0,"
				+ COLUMN_MEDIA_SOURCE + " integer NOT NULL" + ")";


		// Because user_id is unique, a second insert for the same id conflicts, and addUserItem
		// ignores that conflict.
		String CREATE_USERS_TABLE = "CREATE TABLE " + USERS_ITEMS + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_USER_ID + " integer unique,"
				+ COLUMN_USER_NAME + " TEXT NOT NULL,"
				+ COLUMN_USER_AGE + " integer NOT NULL,"
				+ COLUMN_USER_SEX + " integer NOT NULL,"
				+ COLUMN_USER_AVATAR_PATH + " TEXT,"
				+ COLUMN_USER_STATUS + " integer NOT NULL,"
				+ COLUMN_OLD_MESSAGES_DOWNLOADED + " integer DEFAULT 0,"
				+ COLUMN_USER_FIRST_MESSAGE_TIME + " long DEFAULT 0,"
				+ COLUMN_USER_LAST_MESSAGE_TIME + " long DEFAULT 0" + ")";


		db.execSQL(CREATE_MESSAGES_TABLE);
		db.execSQL(CREATE_USERS_TABLE);
	}

	/**
	 * Returns a user's messages newest first, excluding types 5, 6, 8 and 9 and, later, type 4. A
	 * marker of 0 loads all matching rows; otherwise only rows strictly older than the marker are
	 * loaded. For example, a marker of 5000 keeps only time < 5000. When online is 0, one extra
	 * ChatMessage may be appended after the loop.
	 */
	public ArrayList<ChatMessage> getAllMessages(int user_id, long load_old_messages_time_marker, int online, boolean old_messages)
	{
		// Uses the same type and online filter as the main query, so it is the oldest time this
		// method could ever load for the user.
		long firstMessageTime = getFirstUserMessageTime(user_id, online);
		String selectQuery = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE + " !=8 AND " + COLUMN_TYPE + " !=9"
							 + " AND " + COLUMN_ONLINE + " =" + online + " AND ";
		if (load_old_messages_time_marker == 0)
		{
			selectQuery += COLUMN_USER_ID + "=" + user_id;
		}
		else
		{
			selectQuery += COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_TIME + "<" + load_old_messages_time_marker;
		}

		ArrayList<ChatMessage> messages = new ArrayList<>();
		db = getReadableDatabase();
		String limit;

		// A null limit means no LIMIT clause, so every matching row is returned.
		if (old_messages)
		{
			limit = String.valueOf(MAX_LINES);
		}
		else
		{
			limit = null;
		}

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME, COLUMN_DELIVERED, COLUMN_ONLINE, COLUMN_SERVER_ID, COLUMN_MEDIA_SOURCE},
				selectQuery,
				null, null, null,
				COLUMN_TIME + " DESC",
				limit);

		if (cursor != null)
		{
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();

			// time of the last message that was actually added to the list
			long msgTime = 0;

			while (!cursor.isAfterLast())
			{
				int userId = cursor.getInt(0);
				String message = cursor.getString(1);
				Boolean isMine = cursor.getInt(2) == 1;
				int type = cursor.getInt(3);

				String filePathString = cursor.getString(4);

				if (isMine && type == 1)
				{
					Crashlytics.log("load from db filePathString: " + filePathString);
				}

				Uri filePath;
				if (filePathString == null)
				{
					filePath = null;
				}
				else
				{
					filePath = Uri.parse(filePathString);
				}

				long messageId = cursor.getLong(5);

				Bitmap fileThumbnail;
				// Undecodable bytes make decodeByteArray return null, so the message still loads
				// without a thumbnail.
				byte[] blob = cursor.getBlob(6);
				if (blob != null)
				{
					fileThumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				}
				else
				{
					fileThumbnail = null;
				}

				long time = cursor.getLong(7);
				int delivered = cursor.getInt(8);
				int wasOnline = cursor.getInt(9);

				long serverId = cursor.getLong(10);
				int mediaSource = cursor.getInt(11);

				// Type 4 rows are read but never added. They also leave msgTime unchanged, so they
				// cannot affect the extra entry appended after the loop.
				if (type != 4)
				{
					// A type 3 message is kept only if the content resolver can be asked about its
					// URI. A SecurityException drops the message. A null cursor from the resolver
					// reaches the NullPointerException branch after the message has already been
					// added.
					if (type == 3 && filePath != null)
					{
						// video is only shown if its content is still accessible
						try
						{
							Cursor returnCursor = context.getContentResolver().query(filePath, null, null, null, null);
							messages.add(new ChatMessage(message, isMine, userId, messageId, type, filePath, fileThumbnail, time, delivered, wasOnline, serverId, mediaSource));
							msgTime = time;
							returnCursor.close();
						}
						catch (SecurityException e)
						{
							Crashlytics.logException(e);
						}
						catch (NullPointerException e)
						{
							Log.d("DEBUG", "NullPointerException");
						}
					}
					else
					{
						messages.add(new ChatMessage(message, isMine, userId, messageId, type, filePath, fileThumbnail, time, delivered, wasOnline, serverId, mediaSource));
						msgTime = time;
					}
				}
				cursor.moveToNext();
			}

			// Because rows arrive by time descending, msgTime ends as the oldest added time. The
			// extra ChatMessage is added, timed 2 before that, when older stored rows exist or the
			// marker is 0. For example, first = 1000 and oldest loaded = 1500 gives an entry at
			// 1498. An empty list leaves msgTime at 0, so only marker 0 adds an entry, at time -2.
			if (online == 0)
			{
				// Returns 2 when the user has no users_items row, so that case relies only on the
				// time comparison.
				int old_messages_downloaded_marker = getOldMessagesDownloadedMarker(user_id);

				if (msgTime > firstMessageTime || old_messages_downloaded_marker == 0)
				{
					messages.add(new ChatMessage(true, 1, null, 0, true, msgTime - 2));
				}
			}
			cursor.close();
		}
		return messages;
	}

	/**
	 * Builds one request packet for each user row whose marker is 1. With user_id > 0, that user
	 * is first marked 1 and its earliest known server id is saved, so the query that follows
	 * already sees the update. With user_id ≤ 0, every user already marked 1 is included.
	 */
	public ArrayList<byte[]> getOldMessagesDownloadUsers(int user_id, PacketEncoder packetEncoder)
	{
		String selectQuery = COLUMN_OLD_MESSAGES_DOWNLOADED + "=1";

		if (user_id > 0)
		{
			selectQuery += " AND " + COLUMN_USER_ID + "=" + user_id;

			long firstMessageID = getFirstUserMessageID(user_id);
			// Only the marker and the first id qualify for writing. The zero last time, null name,
			// zero age and gender -1 all leave their columns untouched. If firstMessageID is 0
			// because no row has a server id, the stored value stays as it was.
			updateUserItem(user_id, 1, firstMessageID, 0, null, 0, -1);

			System.out.println("save first message ID: " + firstMessageID);
		}

		ArrayList<byte[]> packets = new ArrayList<>();
		db = getReadableDatabase();

		Cursor cursor = db.query(USERS_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_USER_FIRST_MESSAGE_TIME, COLUMN_USER_LAST_MESSAGE_TIME},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int userId = cursor.getInt(0);
				long firstMessageID = cursor.getLong(1);
				long lastMessageID = cursor.getLong(2);

				System.out.println("user_id: " + userId);
				System.out.println("firstMessageID: " + firstMessageID);
				System.out.println("lastMessageID: " + lastMessageID);

				// The first and last values read from the time columns are passed to the encoder
				// as message ids.
				byte[] data = packetEncoder.getOldMessagesFromServer(userId, firstMessageID, lastMessageID);
				packets.add(data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return packets;
	}

	/**
	 * Returns the stored marker for the user, or 2 if the user has no row. It returns 0 only when
	 * the stored value is 0 or the cursor is null.
	 */
	public int getOldMessagesDownloadedMarker(int user_id)
	{
		Log.d("DEBUG", "getOldMessagesDownloadedMarker: " + user_id);

		String selectQuery = COLUMN_USER_ID + "=" + user_id;

		int marker = 0;
		db = getReadableDatabase();

		Cursor cursor = db.query(USERS_ITEMS,
				new String[]{COLUMN_OLD_MESSAGES_DOWNLOADED},
				selectQuery,
				null, null, null, null, String.valueOf(1));
		if (cursor != null)
		{

			if (cursor.moveToFirst())
			{
				marker = cursor.getInt(0);
				Log.d("DEBUG", "marker: " + marker);
			}
			else
			{
				marker = 2;
			}
			cursor.close();
		}
		return marker;
	}

	/**
	 * Collects local ids of the user's own messages whose delivered flag is still 0, across all
	 * conversations.
	 */
	public ArrayList<Long> getOldMessages()
	{
		String selectQuery = COLUMN_DELIVERED + "=0" + " AND " + COLUMN_ISMINE + "=1";
		ArrayList<Long> ids = new ArrayList<>();

		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_ID},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				long id = cursor.getLong(0);
				Log.d("DEBUG", "messageId= " + id);

				ids.add(id);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Lists sender ids that have offline messages but no users_items row. Duplicates are removed
	 * in first-seen order with a linear contains check, which costs O(n²) for many rows.
	 */
	public ArrayList<Integer> getNewUsers()
	{
		String selectQuery = COLUMN_ONLINE + "=0" + " AND " + COLUMN_USER_ID + " NOT IN (SELECT " + COLUMN_USER_ID + " FROM " + USERS_ITEMS + ")";
		ArrayList<Integer> userIds = new ArrayList<>();

		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int id = cursor.getInt(0);

				if (!userIds.contains(id))
				{
					userIds.add(id);
				}

				cursor.moveToNext();
			}
			cursor.close();
		}
		return userIds;
	}

	/**
	 * Returns the earliest message time for the user under the given online value, sorting
	 * ascending with LIMIT 1, or 0 if there is no such message. Despite its name, the variable ID
	 * holds a time.
	 */
	public long getFirstUserMessageTime(int user_id, int online)
	{
		long ID = 0;
		String selectQuery = COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_ONLINE + " =" + online
							 + " AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=8 AND " + COLUMN_TYPE + " !=9";

		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_TIME},
				selectQuery,
				null, null, null,
				COLUMN_TIME, String.valueOf(1));

		if (cursor != null && cursor.moveToFirst())
		{
			ID = cursor.getLong(0);
		}
		if (cursor != null)
		{
			cursor.close();
		}

		return ID;
	}

	/**
	 * Returns the server id from the row with the lowest local id that has a nonzero server id, or
	 * 0. Unlike the time lookup above, it ignores type and online.
	 */
	public long getFirstUserMessageID(int user_id)
	{
		long ID = 0;
		String selectQuery = COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_SERVER_ID + "!= 0";

		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_SERVER_ID},
				selectQuery,
				null, null, null,
				COLUMN_ID, String.valueOf(1));

		if (cursor != null && cursor.moveToFirst())
		{
			ID = cursor.getLong(0);
		}
		if (cursor != null)
		{
			cursor.close();
		}

		return ID;
	}

	/**
	 * Returns the newest message by time across both online values, or null if there is none. With
	 * LIMIT 1, moveToLast lands on the same single row as moveToFirst. The online argument to
	 * ChatMessage is always 0 here.
	 */
	public ChatMessage getLastUserMessage(int user_id)
	{
		ChatMessage lastMessage = null;
		String selectQuery = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=8 AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE + " !=9"
							 + " AND " + COLUMN_USER_ID + "=" + user_id;
		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME, COLUMN_DELIVERED, COLUMN_SERVER_ID, COLUMN_MEDIA_SOURCE},
				selectQuery,
				null, null, null,
				COLUMN_TIME + " DESC",
				String.valueOf(1));

		if (cursor != null && cursor.moveToLast())
		{
			int userId = cursor.getInt(0);
			String message = cursor.getString(1);
			Boolean isMine = cursor.getInt(2) == 1;
			int type = cursor.getInt(3);

			String filePathString = cursor.getString(4);
			Uri filePath;
			if (filePathString == null)
			{
				filePath = null;
			}
			else
			{
				filePath = Uri.parse(filePathString);
			}

			// The id is read as an int, unlike getAllMessages, which reads it as a long.
			int messageId = cursor.getInt(5);
			byte[] blob = cursor.getBlob(6);

			Bitmap fileThumbnail;
			if (blob != null)
			{
				fileThumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}
			else
			{
				fileThumbnail = null;
			}

			Long time = cursor.getLong(7);
			int delivered = cursor.getInt(8);

			long serverId = cursor.getLong(9);
			int mediaSource = cursor.getInt(10);

			lastMessage = new ChatMessage(message, isMine, userId, messageId, type, filePath, fileThumbnail, time, delivered, 0, serverId, mediaSource);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return lastMessage;
	}

	/**
	 * Looks up one message by local primary key, so there is at most one row. Returns null if the
	 * id is not present.
	 */
	public ChatMessage getMessage(long id)
	{
		ChatMessage message = null;
		String selectQuery = COLUMN_ID + "=" + id;
		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME, COLUMN_DELIVERED, COLUMN_ONLINE, COLUMN_SERVER_ID, COLUMN_MEDIA_SOURCE},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null && cursor.moveToLast())
		{
			int userId = cursor.getInt(0);
			String messageText = cursor.getString(1);
			Boolean isMine = cursor.getInt(2) == 1;
			int type = cursor.getInt(3);

			String filePathString = cursor.getString(4);

			if (isMine && type == 1)
			{
				Crashlytics.log("db getMessage filePath: " + filePathString);
			}

			Uri filePath;
			if (filePathString == null)
			{
				filePath = null;
			}
			else
			{
				filePath = Uri.parse(filePathString);
			}

			int messageId = cursor.getInt(5);
			byte[] blob = cursor.getBlob(6);

			Bitmap fileThumbnail;
			if (blob != null)
			{
				fileThumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}
			else
			{
				fileThumbnail = null;
			}

			Long time = cursor.getLong(7);
			int delivered = cursor.getInt(8);
			int wasOnline = cursor.getInt(9);

			long serverId = cursor.getLong(10);
			int mediaSource = cursor.getInt(11);

			message = new ChatMessage(messageText, isMine, userId, messageId, type, filePath, fileThumbnail, time, delivered, wasOnline, serverId, mediaSource);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return message;
	}

	/**
	 * Counts incoming messages whose delivered flag is 0, excluding types 4, 5, 6, 8 and 9.
	 * setReadedStatus and switchMessagesToOffline set that flag to 1, which removes rows from this
	 * count.
	 */
	public int getNumUnreadedMessages(int user_id)
	{
		int unReadedMessages = 0;
		String selectQuery = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=8 AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE + " !=9" + " AND " + COLUMN_TYPE + " !=4"
							 + " AND " + COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_ISMINE + "= 0 AND " + COLUMN_DELIVERED + "= 0";
		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_ID},
				selectQuery,
				null, null, null,
				COLUMN_ID, null);

		// Only the row count is used; the ORDER BY clause does not change it.
		if (cursor != null)
		{
			unReadedMessages = cursor.getCount();
			cursor.close();
		}
		return unReadedMessages;
	}

	/**
	 * For N users this runs 2N + 1 queries, because the last message and unread count are fetched
	 * separately for each row.
	 */
	public List<UsersItem> getAllUsers()
	{
		List<UsersItem> usersList = new ArrayList<>();
		db = getReadableDatabase();

		Cursor cursor = db.query(USERS_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX, COLUMN_USER_AVATAR_PATH, COLUMN_USER_STATUS, COLUMN_OLD_MESSAGES_DOWNLOADED},
				null, null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int user_id = cursor.getInt(0);
				String user_name = cursor.getString(1);
				int user_age = cursor.getInt(2);
				int user_sex = cursor.getInt(3);
				String user_avatar_path = cursor.getString(4);
				int user_status = cursor.getInt(5);
				int old_messages_downloaded = cursor.getInt(6);

				ChatMessage lastUserMessage = getLastUserMessage(user_id);
				int unReadedMessages = getNumUnreadedMessages(user_id);

				Log.d("DEBUG", "unReadedMessages=" + unReadedMessages);

				usersList.add(new UsersItem(user_id, user_name, user_age, user_sex, lastUserMessage, user_avatar_path, unReadedMessages, user_status, old_messages_downloaded));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return usersList;
	}

	public ArrayList<Integer> getAllUsersList()
	{
		ArrayList<Integer> ids = new ArrayList<>();
		db = getReadableDatabase();

		Cursor cursor = db.query(USERS_ITEMS,
				new String[]{COLUMN_USER_ID},
				null, null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int user_id = cursor.getInt(0);
				ids.add(user_id);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Looks at the newest row of type 5 or 8 for the user. Returns 1 if that row is the user's
	 * own, 2 if it came from the other side, and 0 if there is no such row.
	 */
	public int checkBlockStatus(int user_id)
	{

		int status = 0;
		String selectQuery = COLUMN_USER_ID + "=" + user_id + " AND (" + COLUMN_TYPE + " =5 OR " + COLUMN_TYPE + "=8)";
		db = getReadableDatabase();

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_ISMINE, COLUMN_TYPE},
				selectQuery,
				null, null, null,
				COLUMN_TIME + " DESC",
				String.valueOf(1));

		if (cursor != null && cursor.moveToLast())
		{
			Boolean isMine = cursor.getInt(0) == 1;
			int type = cursor.getInt(1);

			if (type == 5 || type == 8)
			{
				if (isMine)
				{
					status = 1;
				}
				else
				{
					status = 2;
				}
			}
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return status;
	}

	/**
	 * A new user is inserted with marker 2 and the given status and avatar. An existing user only
	 * gets name, age and gender rewritten, where a zero age or a gender below 0 is skipped. Status
	 * and avatar stay as they were.
	 */
	public void addUser(UsersItem user)
	{
		UsersItem usersItem = getUser(user.id);

		if (usersItem == null)
		{
			addUserItem(user.id, user.name, user.age, user.gender, user.status, user.avatar_path, 2);
		}
		else
		{
			updateUserItem(user.id, 0, 0, 0, user.name, user.age, user.gender);
		}
	}

	/**
	 * A status of 4 is stored as 0. A duplicate user_id is skipped silently because of
	 * CONFLICT_IGNORE.
	 */
	public void addUserItem(int user_id, String user_name, int user_age, int user_sex, int user_status, String avatar_path, int old_messages_downloaded)
	{
		db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_ID, user_id);
		values.put(COLUMN_USER_NAME, user_name);
		values.put(COLUMN_USER_AGE, user_age);
		values.put(COLUMN_USER_SEX, user_sex);
		values.put(COLUMN_USER_STATUS, user_status == 4 ? 0 : user_status);
		values.put(COLUMN_USER_AVATAR_PATH, avatar_path);
		values.put(COLUMN_OLD_MESSAGES_DOWNLOADED, old_messages_downloaded);

		// Inserting Row
		db.insertWithOnConflict(USERS_ITEMS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Each field is written only past its sentinel value: a marker, time or age above 0, a
	 * non-null name, or a gender above -1, which means a gender of 0 is written.
	 * SQLiteDatabase.update throws IllegalArgumentException on empty ContentValues, so at least
	 * one argument must pass its check.
	 */
	public void updateUserItem(int user_id, int old_messages_downloaded, long first_message_time, long last_message_time, String name, int age, int gender)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_USER_ID + "=" + user_id;
		ContentValues values = new ContentValues();

		if (old_messages_downloaded > 0)
		{
			values.put(COLUMN_OLD_MESSAGES_DOWNLOADED, old_messages_downloaded);
		}

		if (first_message_time > 0)
		{
			values.put(COLUMN_USER_FIRST_MESSAGE_TIME, first_message_time);
		}

		if (last_message_time > 0)
		{
			values.put(COLUMN_USER_LAST_MESSAGE_TIME, last_message_time);
		}

		if (name != null)
		{
			values.put(COLUMN_USER_NAME, name);
		}

		if (age > 0)
		{
			values.put(COLUMN_USER_AGE, age);
		}

		if (gender > -1)
		{
			values.put(COLUMN_USER_SEX, gender);
		}
		db.update(USERS_ITEMS, values, strFilter, null);
	}

	public long addMessage(ChatMessage value)
	{
		return addMessageItem(value);
	}

	/**
	 * Inserts one row and writes the new row id, or -1 if the insert fails, back into
	 * item.messageId.
	 */
	private long addMessageItem(ChatMessage item)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		int isMine = item.isMine ? 1 : 0;
		int type = item.type;

		byte[] fileThumbnail;

		if (item.thumbnail != null)
		{
			// The thumbnail is shrunk through ChatActivity.getResizedBitmap with 64 and saved as
			// JPEG at quality 25, which keeps the BLOB small. The resized copy is recycled once it
			// has been compressed.
			Bitmap thumb = ChatActivity.getResizedBitmap(item.thumbnail, 64);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 25, blob);

			fileThumbnail = blob.toByteArray();
			thumb.recycle();

			try
			{
				blob.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			fileThumbnail = null;
		}

		values.put(COLUMN_USER_ID, item.user_id);
		values.put(COLUMN_MESSAGE, item.messageText);
		values.put(COLUMN_ISMINE, isMine);
		values.put(COLUMN_TYPE, type);

		// Without a file path the column stays NULL, and the readers turn NULL back into a null
		// Uri.
		if (item.filePath != null)
		{
			values.put(COLUMN_FILE_PATH, item.filePath.toString());
		}

		values.put(COLUMN_FILE_Thumbnail, fileThumbnail);
		values.put(COLUMN_TIME, item.time);
		values.put(COLUMN_DELIVERED, item.delivered);
		values.put(COLUMN_ONLINE, item.online);

		values.put(COLUMN_SERVER_ID, item.serverId);
		values.put(COLUMN_MEDIA_SOURCE, item.mediaSource);

		// Inserting Row
		long insertId = db.insert(MESSAGES_ITEMS, null, values);
		item.messageId = insertId;

		return insertId;
	}

	/**
	 * Returns null when there is no row. user_id is unique, so the loop runs at most once. The
	 * user id comes from the argument rather than the cursor, and each match triggers two more
	 * queries.
	 */
	public UsersItem getUser(int id)
	{
		UsersItem usersItem = null;
		String selectQuery = COLUMN_USER_ID + "=" + id;
		db = getReadableDatabase();

		Cursor cursor = db.query(USERS_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX, COLUMN_USER_AVATAR_PATH, COLUMN_USER_STATUS, COLUMN_OLD_MESSAGES_DOWNLOADED},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int user_id = id;
				String user_name = cursor.getString(1);
				int user_age = cursor.getInt(2);
				int user_sex = cursor.getInt(3);
				String user_avatar_path = cursor.getString(4);
				int user_status = cursor.getInt(5);
				int old_messages_downloaded = cursor.getInt(6);

				ChatMessage lastMessage = getLastUserMessage(user_id);
				int unReadedMessages = getNumUnreadedMessages(user_id);
				usersItem = new UsersItem(user_id, user_name, user_age, user_sex, lastMessage, user_avatar_path, unReadedMessages, user_status, old_messages_downloaded);

				cursor.moveToNext();
			}
			cursor.close();
		}
		return usersItem;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
	{
	}

	/**
	 * When clearMessages is true, each incoming message's file is found through its URI path, the
	 * path is first passed to ChatActivity.scanFileInGallery, and the file is then deleted. Own
	 * files are left alone. The user row and all of the user's messages are deleted whether or not
	 * clearMessages is set.
	 */
	public void deleteUser(int id, Boolean clearMessages)
	{
		String strFilter = COLUMN_USER_ID + "=" + id;
		if (clearMessages)
		{
			db = getReadableDatabase();
			Cursor cursor = db.query(MESSAGES_ITEMS,
					new String[]{COLUMN_FILE_PATH, COLUMN_ISMINE},
					strFilter,
					null, null, null, null, null);

			if (cursor != null)
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					String filePathString = cursor.getString(0);
					int isMine = cursor.getInt(1);

					if (filePathString != null && isMine == 0)
					{
						File file = new File(Uri.parse(filePathString).getPath());
						if (file.exists())
						{
							ChatActivity.scanFileInGallery(file.getPath(), true, context);
							file.delete();
						}
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		db = getWritableDatabase();
		db.delete(USERS_ITEMS, strFilter, null);
		db.delete(MESSAGES_ITEMS, strFilter, null);
	}

	public void setUserAvatarPath(int id, String path)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_USER_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_AVATAR_PATH, path);
		db.update(USERS_ITEMS, values, strFilter, null);
	}

	/**
	 * Writes the path into the message text column, not filePath, for the row with this local id.
	 */
	public void updateMediaPath(long id, String filePath)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGE, filePath);
		db.update(MESSAGES_ITEMS, values, strFilter, null);
	}

	/**
	 * Does the same update as setUserBlocked: both overwrite user_status for the id.
	 */
	public void setUserStatus(int id, int status)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_USER_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_STATUS, status);
		db.update(USERS_ITEMS, values, strFilter, null);
	}

	public void setUserBlocked(int id, int status)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_USER_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_STATUS, status);
		db.update(USERS_ITEMS, values, strFilter, null);
	}

	public void deleteMessage(long id)
	{
		db = getWritableDatabase();
		String strFilter = COLUMN_ID + "=" + id;
		db.delete(MESSAGES_ITEMS, strFilter, null);
	}

	/**
	 * Every non-type-4 message for the user becomes offline with delivered set to 1. The messages
	 * then show in getAllMessages with online 0 and drop out of the unread count.
	 */
	public void switchMessagesToOffline(int id)
	{
		db = getWritableDatabase();
		String strFilter = COLUMN_USER_ID + "=" + id + " AND " + COLUMN_TYPE + "!=4";

		ContentValues values = new ContentValues();
		values.put(COLUMN_ONLINE, 0);
		values.put(COLUMN_DELIVERED, 1);

		db.update(MESSAGES_ITEMS, values, strFilter, null);
	}

	public void deleteOnlineMessages(int userID)
	{
		// Because AND binds tighter than OR, this reads NOT(type=5 OR (type=8 AND delivered=0)).
		// All type 5 rows and undelivered type 8 rows are therefore kept. A userID of 0 or less
		// applies the filter to every user.
		String strFilter = COLUMN_ONLINE + "=1" + " AND NOT(" + COLUMN_TYPE + "=5 OR " + COLUMN_TYPE + "=8 AND " + COLUMN_DELIVERED + "=0)";
		if (userID > 0)
		{
			strFilter += " AND " + COLUMN_USER_ID + "=" + userID;
		}

		db = getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ISMINE},
				strFilter,
				null, null, null, null, null);

		if (cursor != null)
		{
			System.out.println("deleteOnlineMessages " + cursor.getCount());

			// The cursor starts before the first row, so moveToNext visits every row, including
			// the first.
			while (cursor.moveToNext())
			{
				int type = cursor.getInt(0);
				String filePathString = cursor.getString(1);
				Boolean isMine = cursor.getInt(2) == 1;

				// Files of incoming messages and of type 2 messages are deleted. Own files are
				// deleted only when their name starts with gIMG.
				if ((isMine == false || type == 2) && filePathString != null)
				{
					Uri uri = Uri.parse(filePathString);
					File file = new File(uri.getPath());
					if (file.exists())
					{
						file.delete();
						System.out.println("delete: " + filePathString);
					}
				}
				else if (isMine && filePathString != null)
				{
					Uri uri = Uri.parse(filePathString);
					File file = new File(uri.getPath());
					if (file.exists() && file.getName().startsWith("gIMG"))
					{
						file.delete();
					}
				}
			}

			cursor.close();
			// The rows are removed with the same filter used to pick the files, so only the rows
			// whose files were checked are deleted.
			db.delete(MESSAGES_ITEMS, strFilter, null);
		}
	}

	/**
	 * A serverID of 0 sets only the delivered flag and keeps the stored server_id.
	 */
	public void setDeliveredStatus(long messageID, long serverID)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_ID + "=" + messageID;
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		if (serverID != 0)
		{
			values.put(COLUMN_SERVER_ID, serverID);
		}
		db.update(MESSAGES_ITEMS, values, strFilter, null);
	}

	/**
	 * Marks all of the user's incoming messages as delivered, so getNumUnreadedMessages then
	 * returns 0 for that user.
	 */
	public void setReadedStatus(int id)
	{
		db = getWritableDatabase();

		String strFilter = COLUMN_USER_ID + "=" + id + " AND " + COLUMN_ISMINE + "= 0";
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		db.update(MESSAGES_ITEMS, values, strFilter, null);
	}

	/**
	 * Only types 0, 1, 2 and 3 produce text. Type 0 gives "name: text", and the others show a
	 * resource string in place of the text. Any other type returns an empty string, with no name
	 * either.
	 */
	private String getNotificationText(String userName, String message, int type)
	{
		String notificationText = "";

		if (type == 0)
		{
			notificationText = userName + ": " + message;
		}
		else if (type == 1)
		{
			notificationText = userName + ": " + context.getResources().getString(R.string.type_image);
		}
		else if (type == 3)
		{
			notificationText = userName + ": " + context.getResources().getString(R.string.type_video);
		}
		else if (type == 2)
		{
			notificationText = userName + ": " + context.getResources().getString(R.string.type_voice);
		}

		return notificationText;
	}

	/**
	 * Returns an empty string when no message has this id.
	 */
	public String getNotification(Long messageID)
	{
		String selectQuery = COLUMN_ID + "=" + messageID;
		db = getReadableDatabase();
		String notificationText = "";

		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[]{COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_TYPE, COLUMN_ID},
				selectQuery,
				null, null, null, null, null);

		if (cursor != null && cursor.moveToLast())
		{
			int user_id = cursor.getInt(0);
			String message = cursor.getString(1);
			int type = cursor.getInt(2);

			// A sender with no user row yet (see getNewUsers) is shown with no name.
			UsersItem usersItem = getUser(user_id);
			String user_name = usersItem != null ? usersItem.name : "";

			notificationText = getNotificationText(user_name, message, type);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return notificationText;
	}
}
