/*
 * Builds the JSON payloads the client sends to its server, each returned as a UTF-8 byte array.
 * Every builder creates its own Jackson generator over a fresh in-memory stream, writes one flat
 * object whose "packet_type" comes from the three static type fields, closes the generator and
 * returns the stream's bytes. Request packets add a "command" number that chooses the operation,
 * followed by its arguments; chat messages carry the message fields; the heartbeat carries only
 * its type. No builder touches instance state and the constructor ignores its argument, so
 * builders can be called in any order, and the static type fields are read at each call. On an
 * IOException the stack trace is printed and the method still returns the stream's current
 * contents.
 */
package com.lanbevio.triple;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import com.lanbevio.triple.presentation.offline.OfflineUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.DebugLog;

public class PacketEncoder {

    /**
     * Type code for request packets; every builder except buildChatMessage and buildHeartbeat
     * writes it together with a "command" number.
     */
    static int requestType = 0x01;
    /**
     * Type code for chat message packets, written only by buildChatMessage, which sends no
     * "command" field.
     */
    static int messageType = 0x02;
    /**
     * Type code for the heartbeat, which makes up the whole of that packet.
     */
    static int heartbeatType = 0x03;

    // constructor
    PacketEncoder(Triple t)
    {

    }

    /**
     * Command 12 with no arguments, so while requestType keeps its value of 1 the bytes are
     * {"packet_type":1,"command":12}.
     */
    byte[] buildPingReply()
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 12);
            gen.writeEndObject();
            // Closing flushes the generator's buffered output into the stream; calling toByteArray
            // before this could return fewer bytes or none. Jackson also closes the target stream
            // by default, which is harmless here because a ByteArrayOutputStream stays readable
            // after close.
            gen.close();

        } catch (IOException e) {
            // The exception is only printed, so execution falls through and the caller receives
            // whatever reached the stream, possibly an empty array.
            e.printStackTrace();
        }

        // toByteArray returns a new copy, so resetting the stream right after does not clear the
        // array being returned.
        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }


    /**
     * Command 10 with nothing beyond the type and the command.
     */
    byte[] buildExitRequest()
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 10);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }


    /**
     * Command 9 addressed by "to_id"; for user_id 42 the packet is
     * {"packet_type":1,"command":9,"to_id":42}.
     */
    byte[] buildAllMessagesRequest(long user_id)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 9);
            gen.writeNumberField("to_id", user_id);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }


    /**
     * Command 13: sends lastMessageID, one number per slot of users under "chatRooms", and the
     * "incomingOnly" flag.
     */
    byte[] buildChatRoomsRequest(long lastMessageID, OfflineUser[] users, Boolean incoming)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 13);
            gen.writeNumberField("lastMessageID", lastMessageID);
            // A null array is sent as "chatRooms":null, while a zero-length array gives an empty
            // JSON array.
            if (users == null) {
                gen.writeNullField("chatRooms");
            } else {
                gen.writeArrayFieldStart("chatRooms");
                int user_id;
                for (int i = 0; i < users.length; i++) {
                    // Reset for each slot so every slot writes exactly one number and the JSON
                    // array keeps the length and order of users.
                    user_id = 0;
                    if (users[i] != null) {
                        // Block status 3 takes precedence over the id, and a null entry or a
                        // non-positive userId gives 0; for {userId 5, null, userId 7 with
                        // blockStatus 3, userId -2} the array is [5,0,-1,0].
                        if (users[i].blockStatus == 3) {
                            user_id = -1;
                        } else if (users[i].userId > 0){
                            user_id = users[i].userId;
                        }
                    }
                    gen.writeNumber(user_id);
                }
                gen.writeEndArray();
            }

            // incoming is unboxed here, so passing null throws NullPointerException, which the
            // IOException handler does not catch.
            gen.writeBooleanField("incomingOnly", incoming);
            gen.writeEndObject();

            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }

    /**
     * Command 11; the fields go out as to_id, lastMessageID, message_id, unlike the parameter
     * order, so (5, 100, 90) writes to_id 5, lastMessageID 90, message_id 100.
     */
    byte[] buildOldMessagesRequest(long user_id, long message_id, long last_message_id)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 11);
            gen.writeNumberField("to_id", user_id);
            gen.writeNumberField("lastMessageID", last_message_id);
            gen.writeNumberField("message_id", message_id);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }


    /**
     * Sends command 8 with an int target, while buildAllMessagesRequest takes a long.
     */
    byte[] buildUserStatusRequest(int user_id)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            // Produces the same bytes as buildCommand(8, user_id), since both write packet_type,
            // command and to_id in that order.
            gen.writeNumberField("command", 8);
            gen.writeNumberField("to_id", user_id);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }


    /**
     * Command 6 addressed by "to_id"; the bytes equal those of buildCommand(6, user_id).
     */
    byte[] buildUserInfoRequest(int user_id)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 6);
            gen.writeNumberField("to_id", user_id);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }

    /**
     * Sends command 3; "os" is always "android".
     */
    byte[] buildLoginPacket(int myID, int appVersionCode, String login)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 3);
            gen.writeNumberField("myID", myID);
            gen.writeStringField("login", login);
            gen.writeStringField("os", "android");
            // Triple.packageName is read at build time, so the packet carries whatever value it
            // holds when this runs.
            gen.writeStringField("packageName", Triple.packageName);
            gen.writeNumberField("appVersion", appVersionCode);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();

        return b;
    }


    /**
     * Sends command 2, a search on the page: the page's previous partner, the number of pages and
     * the page.
     */
    byte[] buildPageSearchRequest(int user_id, int pageCount, int page)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 2);
            // pageCount is sent under the "online" key and page under "myID", so (3, 10, 2) writes
            // to_id 3, online 10, myID 2.
            gen.writeNumberField("to_id", user_id);
            gen.writeNumberField("online", pageCount);
            gen.writeNumberField("myID", page);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b =  ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;

    }

    /**
     * Written with heartbeatType and no command, so the packet is just {"packet_type":3}.
     */
    byte[] buildHeartbeat()
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", heartbeatType);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b =  ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;

    }

    /**
     * Sends command 1.
     */
    byte [] buildRegisterPacket(int myID, String login, int gender, String name, int age, int appVersionCode, String lang, byte [] media)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 1);
            gen.writeNumberField("myID", myID);
            gen.writeStringField("login", login);
            gen.writeNumberField("gender", gender);
            gen.writeStringField("name", name);
            gen.writeNumberField("age", age);
            gen.writeStringField("lang", lang);
            gen.writeStringField("os", "android");
            gen.writeStringField("packageName", Triple.packageName);
            gen.writeNumberField("appVersion", appVersionCode);
            // With no media the "media_file" key is left out entirely rather than written as null.
            if (media != null) {
                DebugLog.log();
                gen.writeFieldName("media_file");
                // Jackson writes the bytes as a base64 string value, so the packet stays plain
                // JSON text.
                gen.writeBinary(media);
            }
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b =  ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }

    /**
     * Synchronized on the encoder instance, unlike the other builders; the packet uses
     * messageType, carries the message's own fields and has no command.
     */
    synchronized byte[] buildChatMessage(ChatMessage cm)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", messageType);
            gen.writeNumberField("message_type", cm.messageType);
            gen.writeNumberField("message_id", cm.id);
            gen.writeNumberField("to_id", cm.userId);
            gen.writeNumberField("message_time", cm.time);
            // A null text leaves out the "message" key; other text is trimmed, so "  hi \n" is
            // sent as "hi" and whitespace-only text as an empty string.
            if (cm.text != null)
            {
                gen.writeStringField("message", cm.text.trim());
            }
            // online and mediaSource are written even when the text is absent.
            gen.writeNumberField("online", cm.online);
            gen.writeNumberField("mediaSource", cm.mediaSource);
            DebugLog.log();
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b =  ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;

    }


    /**
     * The caller chooses the command number; the packet has the same shape as buildUserInfoRequest
     * and buildUserStatusRequest.
     */
    byte[] buildCommand(int command, int userID)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            // Any command number is accepted as given; buildCommand(6, id) and buildCommand(8, id)
            // match the user info and user status builders byte for byte.
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", command);
            gen.writeNumberField("to_id", userID);
            gen.writeEndObject();
            gen.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }

    /**
     * Sends command 7.
     */
    byte[] buildSearchRequest(String lang, int gender, int ageFrom, int ageTo,
                              boolean useGeo, long latitude, long longitude,
                              ArrayList<Integer> offlineIDs, boolean notVulgar)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            // Every filter key is written on every call, and friendsList always comes last, as
            // either null or an array.
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 7);
            gen.writeStringField("lang", lang);
            gen.writeNumberField("searchGender", gender);
            gen.writeNumberField("searchAgeFromValue", ageFrom);
            gen.writeNumberField("searchAgeToValue", ageTo);
            gen.writeBooleanField("useGeoLocation", useGeo);
            // latitude and longitude are longs, so they go out as whole JSON numbers with no
            // fractional part.
            gen.writeNumberField("latitude", latitude);
            gen.writeNumberField("longitude", longitude);
            gen.writeBooleanField("seekNotVulgar", notVulgar);
            // A null list is sent as "friendsList":null; otherwise the ids follow list order, and
            // a null element throws NullPointerException when it is unboxed for writeNumber.
            if (offlineIDs == null) {
            gen.writeNullField("friendsList");
            } else {
            gen.writeArrayFieldStart("friendsList");
	        for (Integer i : offlineIDs) {
	            gen.writeNumber(i);
	        }
	        gen.writeEndArray();
            }
	        
            gen.writeEndObject();
            gen.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;
    }

    /**
     * Sends command 14, the purchase token under "purchaseData" and its signature under
     * "dataSignature".
     */
    byte[] buildPurchasePacket(String itemType, String purchaseToken, String signature)
    {
        byte [] b;
        OutputStream out = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen;
        try {
            gen = f.createGenerator(out, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("packet_type", requestType);
            gen.writeNumberField("command", 14);
            // itemType goes under "purchasingItemType"; the three strings are written in the order
            // item type, token, signature.
            gen.writeStringField("purchasingItemType", itemType);
            gen.writeStringField("purchaseData", purchaseToken);
            gen.writeStringField("dataSignature", signature);
            gen.writeEndObject();
            gen.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        b = ((ByteArrayOutputStream)out).toByteArray();
        ((ByteArrayOutputStream)out).reset();
        return b;

    }



}
