/*
 * A chat list item holding a message's content, direction, delivery status and time. Its
 * constructors cover a stored message, a new outgoing media message, a header row and a new text
 * message. The class also loads sampled thumbnails and formats times as HH:mm.
 */
package com.lanbevio.triple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanbevio.triple.presentation.chat.ChatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatMessage {
    public int messageType;
    public boolean outgoing;
    public String text;
    public long id;
    public Bitmap thumbnail;
    public Uri fileUri;
    /**
     * Boxed epoch milliseconds; getFormattedTime unboxes it, so a null time throws there.
     */
    public Long time;
    /**
     * New messages start at 0; ChatClient treats 0 on a file message as not yet uploaded and 1 as
     * no longer pending.
     */
    public int status;
    public int userId;
    public int online;
    public long serverId;
    public int mediaSource;
    public int headerType;

    /**
     * One static formatter in the device's default locale, shared by every message.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public ChatMessage(String txt, boolean out, int userId, long messageID, int msgType, Uri fileUri, Bitmap thumbnail, Long ts, int status, int online, long serverId, int mediaSource) {
        text = txt;
        this.userId = userId;
        outgoing = out;
        messageType = msgType;
        id = messageID;
        this.fileUri = fileUri;
        this.thumbnail = thumbnail;
        time = ts;
        this.status = status;
        this.online = online;
        this.serverId = serverId;
        this.mediaSource = mediaSource;
    }

    /**
     * For a new outgoing media message: the time is now, status is 0, and text stays null until
     * ChatClient generates a file name.
     */
    public ChatMessage(int messageType, Uri fileUri, boolean outgoing, int userId, int online, int mediaSource) {
        this.messageType = messageType;
        this.fileUri = fileUri;
        this.outgoing = outgoing;
        this.userId = userId;
        time = currentTimeMillis();
        status = 0;
        this.online = online;
        this.mediaSource = mediaSource;
    }

    /**
     * Builds a header row: messageType is fixed at 4 and the caller supplies the time.
     */
    public ChatMessage(boolean out, int headerType, String text, int userId, boolean outgoing, long ts) {
        this.messageType = 4;
        this.headerType = headerType;
        this.text = text;
        this.outgoing = outgoing;
        this.userId = userId;
        this.time = ts;
    }

    public ChatMessage(int messageType, boolean outgoing, int userId, String text, int online) {
        this.messageType = messageType;
        this.outgoing = outgoing;
        this.userId = userId;
        this.text = text;
        time = currentTimeMillis();
        status = 0;
        this.online = online;
    }

    /**
     * Same epoch milliseconds as the system clock, boxed to match the time field.
     */
    public static Long currentTimeMillis () {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, then the stream is reopened
     * because that decode consumed it. The second pass decodes with the sample size
     * calculateInSampleSize picks for a size-by-size target. The result is null on an IOException
     * or if decoding fails. Static and synchronized, so only one thumbnail decodes at a time.
     */
    public static synchronized Bitmap loadThumbnail(Context context, Uri uri, final int size) {
        Bitmap bitmap = null;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input , null, onlyBoundsOptions);
            input.close();
            input = context.getContentResolver().openInputStream(uri);
            int scale = ChatActivity.calculateInSampleSize(onlyBoundsOptions, size, size);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            bitmapOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(input , null, bitmapOptions);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public String getText () {
        return text;
    }
    public String getFormattedTime(){
        Date date = new Date(time);
        return timeFormat.format(date);
    }
    public boolean isOutgoing() {
        return outgoing;
    }
    // list rows that are not messages (load previous, date, new messages, typing, status) are type 4
    public boolean isHeader() {
        return messageType == 4;
    }
}
