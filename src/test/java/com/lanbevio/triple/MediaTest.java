/*
 * Exercises media end to end with a registered user, a TestPeer and the file server replacement.
 * It covers gallery and camera photos and videos, voice recording, upload retries, media received
 * from the peer, the image, video and voice viewers, and avatars from user info, the profile
 * screen and a chat image. Most tests call chatWith, which registers, connects the peer and opens
 * ChatActivity. They then drive the attach dialogs and answer the started intents with items
 * written into Robolectric's MediaStore. sentFileName checks the peer's message against the
 * uploaded file, and tearDown closes the peer and disconnects.
 */
package com.lanbevio.triple;

import static com.lanbevio.triple.AppDriver.app;
import static com.lanbevio.triple.AppDriver.waitFor;
import static com.lanbevio.triple.TestServers.files;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.*;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.lanbevio.triple.imageviewer.ImageViewerFragment;
import com.lanbevio.triple.presentation.account.MyAccountActivity;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.offline.MainActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** Photos, videos and voice through the file server replacement, their viewers, avatars. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * These are the MediaStore collections that galleryItem inserts into.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Set by connect; tearDown closes it only when the test created one.
     */
    private TestPeer peer;
    private String peerLogin;
    /**
     * This user's id on the chat server; sent file names start with it.
     */
    private int me;
    /**
     * Opened by openChat and used by attach and the list helpers.
     */
    private ChatActivity chat;

    @After
    public void tearDown() throws IOException {
        if (peer != null) peer.close();
        AppDriver.disconnect();
    }

    static byte[] jpeg(int w, int h) throws IOException {
        // ImageIO encodes a black RGB image of the given size, whose dimensions are checked after
        // the app has scaled it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static String size(byte[] jpeg) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode, so unreadable input fails here
        // with a NullPointerException. A valid 1024 by 768 image gives "1024x768".
        BufferedImage i = ImageIO.read(new ByteArrayInputStream(jpeg));
        return i.getWidth() + "x" + i.getHeight();
    }

    static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private void connect(String name) throws IOException {
        // nanoTime in the tag keeps logins distinct between tests that share the server.
        String tag = name + System.nanoTime();
        me = AppDriver.register(tag + "@example.org", "Mia", 30, 0, "en");
        // The peer's login is kept in peerLogin for the register packet that one test sends.
        peer = new TestPeer(peerLogin = tag + "-peer@example.org", "Pat", 28, 1, "en");
    }

    /** The chat with the peer, a known contact, started with the extras MainActivity gives it. */
    private void openChat() {
        // Inserting the peer before the activity starts makes it a known contact of the chat.
        app().database.insertUser(peer.id, "Pat", 28, 1, 0, "0", 2);
        Intent i = new Intent(app(), ChatActivity.class).putExtra("user_id", peer.id)
                .putExtra("user_name", "Pat").putExtra("user_gender", 1).putExtra("user_avatar_path", "0");
        chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    private void chatWith(String name) throws IOException {
        connect(name);
        openChat();
    }

    /** Attach button, photo or video line, item of the list dialog: the intent started. */
    private Intent attach(int line, int item) {
        chat.findViewById(R.id.add_btn).performClick();
        // The choice dialog's fragment is committed after the click, so the test waits for its
        // tag.
        waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("Choice") != null);
        DialogFragment choice = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Choice");
        choice.getDialog().findViewById(line).performClick();
        // The item picks a source from the list dialog that the line opens. The tests use 0 for
        // the gallery and 1 for the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    private void answer(Activity host, Intent request, Uri picked) {
        // Returns RESULT_OK with the picked Uri as the data, in the shape a picker's result takes.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** An item of the gallery (Robolectric's MediaStore provider) holding content. */
    private Uri galleryItem(Uri collection, String name, byte[] content) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The provider returns a new item Uri, and the content is then written through the
        // resolver.
        Uri item = app().getContentResolver().insert(collection, v);
        try (OutputStream o = app().getContentResolver().openOutputStream(item)) {
            o.write(content);
        }
        return item;
    }

    /** The message the peer receives, its text the file name; the file was uploaded before. */
    private String sentFileName(int type) {
        // Blocks until the peer receives a chat message.
        Map<String, Object> m = peer.awaitMessage();
        assertEquals(type, TestPeer.num(m, "message_type"));
        String name = (String) m.get("message");
        // An uploaded name begins with the sender's id and an underscore, for example 42_ for user
        // 42.
        assertTrue(name, name.startsWith(me + "_"));
        // The file is already on the server when the message arrives, which shows the upload came
        // first.
        assertNotNull(files.getFile(name));
        return name;
    }

    private void sendFromPeer(int type, String text) throws IOException {
        // The message's text is the file name for media, and it is sent over the peer's own
        // connection.
        peer.send(peer.encoder.buildChatMessage(new ChatMessage(text, true, me, System.nanoTime(), type, null, null,
                System.currentTimeMillis(), 0, 0, 0, 0)));
    }

    /** A stored message of the chat with its local file, as history shows it. */
    private void stored(int type, boolean outgoing, File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
        // The time is one minute back plus the type, so the three messages stored by one test get
        // distinct times: type 1 at -59999 ms, type 2 at -59998 ms and type 3 at -59997 ms.
        app().database.addMessage(new ChatMessage(file.getName(), outgoing, peer.id, 0, type, Uri.fromFile(file), null,
                System.currentTimeMillis() - 60000 + type, 1, 0, 0, 0));
    }

    /** Runs the cropper the activity started and hands its result back. */
    private void crop(Activity host) {
        // Waits until the host has started an activity for a result, since the cropper is launched
        // only after the picked image has been handled.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's result code and intent are passed back unchanged, as the system would pass
        // them when the cropper finishes.
        shadowOf(host).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private ListView list() {
        return chat.findViewById(R.id.listMessages);
    }

    /** Position in the chat's list of the peer's message of that type (and text unless null), or -1. */
    private int position(int type, String text) {
        // Rows are scanned in order, and the first one whose type, user id and, when given, text
        // match is returned. Messages stored by stored() carry the peer's id in either direction.
        for (int i = 0; i < list().getCount(); i++) {
            ChatMessage m = (ChatMessage) list().getItemAtPosition(i);
            if (m.messageType == type && m.userId == peer.id && (text == null || text.equals(m.text))) return i;
        }
        return -1;
    }

    private ChatMessage shown(int type, String text) {
        int i = position(type, text);
        return i < 0 ? null : (ChatMessage) list().getItemAtPosition(i);
    }

    private View row(int type) {
        // Builds a fresh row view through the adapter. Callers wait until the message is shown,
        // since a position of -1 would otherwise be passed on.
        return list().getAdapter().getView(position(type, null), null, list());
    }

    @Test
    public void galleryPhotoIsScaledTo1024AndSentAfterItsUpload() throws Exception {
        chatWith("gallery");
        // 2048x1536 becomes 1024x768, because the longer side is brought to 1024 and the ratio is
        // kept. The portrait case checks the same rule with the height as the longer side.
        answer(chat, attach(R.id.photo_line, 0), galleryItem(IMAGES, "photo.jpg", jpeg(2048, 1536)));
        assertEquals("1024x768", size(files.getFile(sentFileName(1))));
        answer(chat, attach(R.id.photo_line, 0), galleryItem(IMAGES, "portrait.jpg", jpeg(1536, 2048)));
        assertEquals("768x1024", size(files.getFile(sentFileName(1))));
    }

    @Test
    public void cameraWritesThePhotoThroughTheFileProviderAndItIsSent() throws Exception {
        chatWith("camera");
        shadowOf(app()).grantPermissions(permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // A fake camera app that resolves ACTION_IMAGE_CAPTURE, so the app finds a handler for its
        // capture intent.
        camera.activityInfo.packageName = camera.activityInfo.name = "com.example.Camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = attach(R.id.photo_line, 1);
        // The app hands the camera a FileProvider Uri, and the test writes the captured image into
        // it.
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lanbevio.triple.fileprovider", target.getAuthority());
        try (OutputStream o = app().getContentResolver().openOutputStream(target)) {
            o.write(jpeg(3000, 4000));
        }
        // The camera's result carries no data, so the app must read the photo from the Uri it
        // supplied.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // not its size: Robolectric's decodeFileDescriptor closes the descriptor before the second decode
        assertNotNull(size(files.getFile(sentFileName(1))));
    }

    @Test
    public void galleryVideoIsSentAndOneOver20480000BytesIsRefusedWithItsToast() throws Exception {
        chatWith("video");
        // An empty item that receives a single byte past its end gives a file just over the limit
        // without building a large array in memory.
        Uri big = galleryItem(VIDEOS, "big.mp4", new byte[0]);
        try (FileOutputStream o = (FileOutputStream) chat.getContentResolver().openOutputStream(big)) {
            o.getChannel().position(20480000).write(ByteBuffer.wrap(new byte[1])); // 20480001 bytes
        }
        answer(chat, attach(R.id.video_line, 0), big);
        // The refused video produces only this toast, and no message is awaited for it.
        assertEquals(chat.getString(R.string.toBigVideoFile), ShadowToast.getTextOfLatestToast());

        byte[] clip = "a short clip".getBytes();
        answer(chat, attach(R.id.video_line, 0), galleryItem(VIDEOS, "clip.mp4", clip));
        // The accepted clip reaches the server unchanged as a type 3 message.
        assertArrayEquals(clip, files.getFile(sentFileName(3)));
    }

    @Test
    public void videoCaptureActivityReturnsItsVideoPathAndTheVideoIsSent() throws Exception {
        chatWith("capture");
        shadowOf(app()).grantPermissions(permission.CAMERA, permission.RECORD_AUDIO);
        Intent start = attach(R.id.video_line, 1);
        // The capture screen is built from the intent the chat started.
        VideoCaptureActivity capture = Robolectric.buildActivity(VideoCaptureActivity.class, start).setup().get();
        // After two clicks of the capture button the activity holds a result carrying video_path.
        capture.findViewById(R.id.video_capture_button).performClick();
        capture.findViewById(R.id.video_capture_button).performClick();
        Intent result = shadowOf(capture).getResultIntent();
        File video = new File(result.getStringExtra("video_path"));
        // The recorded file lies in Triple.videoDir.
        assertEquals(Triple.videoDir, video.getParentFile());
        byte[] recorded = "what the camera recorded".getBytes();
        Files.write(video.toPath(), recorded); // Robolectric's MediaRecorder writes nothing
        // The capture's own result code and intent go back to the chat, which then uploads and
        // sends the file.
        shadowOf(chat).receiveResult(start, shadowOf(capture).getResultCode(), result);
        assertArrayEquals(recorded, files.getFile(sentFileName(3)));
    }

    @Test
    public void voiceMessageIsRecordedNamedUploadedAndThenSent() throws Exception {
        chatWith("voice");
        shadowOf(app()).grantPermissions(permission.RECORD_AUDIO);
        SeekBar record = chat.findViewById(R.id.slideButton);
        // A press on the thumb; recording() then runs the looper until the long press has started.
        touch(record, MotionEvent.ACTION_DOWN, true);
        assertTrue(recording());
        byte[] voice = "what the microphone heard".getBytes(); // Robolectric's MediaRecorder writes nothing
        // The bytes are written to the recorder's output path before the finger lifts, because
        // that file is what gets uploaded.
        Files.write(new File(shadowOf(ChatActivity.mediaRecorder).getOutputPath()).toPath(), voice);
        // Lifting the finger ends the recording and sends it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String name = sentFileName(2);
        assertTrue(name, name.endsWith(".3gpp"));
        assertArrayEquals(voice, files.getFile(name));
        ChatMessage sent = shown(2, null);
        // In the database the shown message has the server's file name as its text, while its
        // fileUri points into Triple.voiceDir.
        assertEquals(name, app().database.getMessageById(sent.id).text);
        assertEquals(Triple.voiceDir, new File(sent.fileUri.getPath()).getParentFile());
    }

    /** A touch of the record button on its thumb (at the right end: the bar is drawn mirrored) or at its left end. */
    private static void touch(SeekBar b, int action, boolean onThumb) {
        android.graphics.Rect t = b.getThumb().getBounds();
        // The x coordinate is mirrored as width minus the thumb's centre: on a 400 px bar with the
        // thumb centred at 20, the touch lands at x 380. A press off the thumb lands at x 0.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, onThumb ? b.getWidth() - t.centerX() : 0, t.centerY(), 0));
    }

    /** Whether a long press starts a recording; its timer reposts itself at once, so the looper runs task by task. */
    private boolean recording() {
        // Capped at 100 tasks, so a long press that never starts ends the loop with false instead
        // of spinning forever.
        for (int i = 0; i < 100 && chat.findViewById(R.id.garbage_line).getVisibility() != View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return chat.findViewById(R.id.garbage_line).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aPressOffTheThumbOrACancelledOneRecordsNothing() throws Exception {
        chatWith("press");
        shadowOf(app()).grantPermissions(permission.RECORD_AUDIO);
        SeekBar record = chat.findViewById(R.id.slideButton);
        touch(record, MotionEvent.ACTION_DOWN, false); // refused: no more events of this touch come
        assertFalse(recording());
        touch(record, MotionEvent.ACTION_DOWN, true);
        touch(record, MotionEvent.ACTION_CANCEL, true); // a parent takes the touch before the long press
        assertFalse(recording());
        touch(record, MotionEvent.ACTION_DOWN, true);
        assertTrue(recording());
        touch(record, MotionEvent.ACTION_CANCEL, true); // and while recording: it stops, sending nothing
        // After a cancel during recording, the bin row is hidden, the button is disabled and no
        // message is stored for the peer.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.garbage_line).getVisibility());
        assertFalse(record.isEnabled());
        assertEquals(0, app().database.countMessages(peer.id));
    }

    @Test
    public void aFailedUploadIsRetriedAfter3SecondsWhileTheMessageIsPending() throws Exception {
        chatWith("retry");
        File photo = File.createTempFile("photo", ".jpg"); // a gallery answering with a file sends it as it is
        Files.write(photo.toPath(), jpeg(300, 200));
        // The server fails the first upload, so the app has to upload again.
        files.failNextUploads(1);
        long start = System.currentTimeMillis();
        answer(chat, attach(R.id.photo_line, 0), Uri.fromFile(photo));
        assertArrayEquals(bytes(photo), files.getFile(sentFileName(1)));
        // At least 3000 ms passed, which shows the retry waited out its delay and did not go again
        // at once.
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void incomingMediaAreFetchedAndAnImageWhoseDownloadFailsIsStillDelivered() throws Exception {
        chatWith("media-in");
        byte[] voice = "voice bytes".getBytes(), video = "video bytes".getBytes();
        // Only the in.* files exist on the server. The missing names are sent as well, and every
        // one of the five messages must still appear.
        files.putFile("in.jpg", jpeg(640, 480));
        files.putFile("in.3gpp", voice);
        files.putFile("in.mp4", video);
        sendFromPeer(1, "in.jpg");
        sendFromPeer(2, "in.3gpp");
        sendFromPeer(3, "in.mp4");
        sendFromPeer(1, "missing.jpg");
        sendFromPeer(2, "missing.3gpp"); // answered 404
        waitFor(() -> shown(1, "in.jpg") != null && shown(2, "in.3gpp") != null && shown(3, "in.mp4") != null
                && shown(1, "missing.jpg") != null && shown(2, "missing.3gpp") != null);
        // The URL is built the way the app builds it, so it matches the key under which Glide
        // cached the image.
        String url = "http://" + Triple.FILE_SERVER_HOST + ":8080/FileUploadServlet/download?id=in.jpg";
        // onlyRetrieveFromCache fails unless the app's own Glide load has already stored the
        // image. Glide's blocking get must not run on the main thread, hence the executor.
        File cached = Executors.newSingleThreadExecutor().submit(() -> Glide.with(app())
                .downloadOnly().load(url).onlyRetrieveFromCache(true).submit().get()).get(); // Glide fetched it
        assertEquals("640x480", size(bytes(cached)));
        // Voice and video are saved as files in their own directories, holding the bytes the
        // server sent.
        File v = new File(shown(2, "in.3gpp").fileUri.getPath()), c = new File(shown(3, "in.mp4").fileUri.getPath());
        assertEquals(Triple.voiceDir, v.getParentFile());
        assertArrayEquals(voice, bytes(v));
        assertEquals(Triple.videoDir, c.getParentFile());
        assertArrayEquals(video, bytes(c));
    }

    @Test
    public void anIncomingVideoIsDeliveredWhenTheFileServerCannotBeReached() throws Exception {
        chatWith("video-down");
        // With the file server stopped, the video's download fails, yet its message must still
        // show. The server restarts in finally for the later tests.
        files.stop();
        try {
            sendFromPeer(3, "away.mp4");
            waitFor(() -> shown(3, "away.mp4") != null);
        } finally {
            files.start();
        }
    }

    /** A photo named by an upload that failed for good: retried, it is uploaded before it is sent. */
    @Test
    public void aRetriedPhotoWhoseUploadFailedIsUploadedBeforeItIsSent() throws Exception {
        chatWith("retry-named");
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), jpeg(30, 20));
        // An outgoing photo whose text already names an upload that never reached the server.
        ChatMessage m = new ChatMessage(1, Uri.fromFile(photo), true, peer.id, 0, 0);
        m.text = me + "_1.jpg";
        // retryMessage receives the new database id. The file must be on the server before the
        // peer sees the message.
        Triple.syncManager.retryMessage(app().database.addMessage(m));
        assertArrayEquals(bytes(photo), files.getFile(sentFileName(1)));
    }

    @Test
    public void anAvatarThatComesWithUserInfoIsSavedAndShown() throws Exception {
        connect("avatar-in");
        byte[] avatar = jpeg(200, 200);
        // The peer registers with an avatar, so the server has it to return in user info.
        peer.send(peer.encoder.buildRegisterPacket(peer.id, peerLogin, 1, "Pat", 28, 1, "en", avatar));
        sendFromPeer(0, "hi"); // from an unknown contact: the app asks for the user info (command 7 answers)
        waitFor(() -> app().database.getUser(peer.id) != null);
        // The avatar file saved for the new contact holds exactly the bytes that were sent.
        assertArrayEquals(avatar, bytes(new File(app().database.getUser(peer.id).avatarPath)));
        // A freshly built MainActivity shows the contact's avatar in row 0 as a bitmap.
        ListView users = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.offline_users_list);
        View row = users.getAdapter().getView(0, null, users);
        assertTrue(((ImageView) row.findViewById(R.id.offline_user_avatar)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void imageOpensTheViewerVideoPlaysInItsDialogVoicePlaysWithProgress() throws Exception {
        connect("view");
        File photo = new File(Triple.imagesDir, "IMG_view.jpg"), clip = new File(Triple.videoDir, "VID_view.mp4");
        // The files are stored before openChat, so the chat opens with this history.
        stored(1, true, photo, jpeg(400, 300));
        stored(3, false, clip, "clip".getBytes());
        stored(2, false, new File(Triple.voiceDir, "AUD_view.3gpp"), "voice".getBytes());
        openChat();
        waitFor(() -> shown(2, null) != null);

        row(1).findViewById(R.id.imgView).performClick();
        // The viewer fragment is added with an empty tag.
        waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("") instanceof ImageViewerFragment);
        ImageViewerFragment viewer = (ImageViewerFragment) chat.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(photo.getPath(), viewer.getArguments().getString("imgURL"));
        waitFor(() -> ((ImageView) viewer.getView().findViewById(R.id.photo_view)).getDrawable() != null);

        row(3).findViewById(R.id.imgView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        VideoView video = dialog.findViewById(R.id.videoView);
        // The video dialog holds the stored clip's path, and pressing play puts the VideoView into
        // START.
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        dialog.findViewById(R.id.button_play).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Every source reports a duration of 1000 ms, so 500 ms of looper time should put the
        // progress near half.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        View voice = row(2);
        voice.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int progress = ((SeekBar) voice.findViewById(R.id.progress_bar)).getProgress();
        // The range 40 to 60 allows for update steps around 500 of 1000 ms, which is 50.
        assertTrue("progress " + progress, progress >= 40 && progress <= 60);
    }

    @Test
    public void profileAvatarIsCroppedTo512ShownAndSentWithTheRegistration() throws Exception {
        me = AppDriver.register("account" + System.nanoTime() + "@example.org", "Mia", 30, 0, "en");
        shadowOf(app()).grantPermissions(permission.GET_ACCOUNTS, permission.WRITE_EXTERNAL_STORAGE);
        Triple.preferences.edit().putBoolean("PolicyConfirmed", true).commit();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
                new Intent(app(), MyAccountActivity.class).putExtra("update", true)).setup().get();
        account.findViewById(R.id.avatar).performClick();
        // The avatar click starts an image picker, which is answered with a 1200x800 gallery image
        // that is then cropped.
        answer(account, shadowOf(account).getNextStartedActivityForResult().intent, galleryItem(IMAGES, "me.jpg", jpeg(1200, 800)));
        crop(account);
        // The cropped result is saved as a 512x512 myAvatar.jpg even though the source was
        // 1200x800.
        assertEquals("512x512", size(bytes(new File(Triple.imagesDir, "myAvatar.jpg"))));
        assertEquals(512, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth());

        // Next sends the registration, and the server's copy of the avatar must also be 512x512.
        account.findViewById(R.id.nextButtonText).performClick();
        waitFor(() -> TestServers.chat.getUser(me).avatar != null);
        assertEquals("512x512", size(TestServers.chat.getUser(me).avatar));
    }

    @Test
    public void aThumbnailIsLoadedWithoutLeavingItsFileOpen() throws Exception {
        File image = new File(Triple.imagesDir, "thumb.jpg");
        Files.write(image.toPath(), jpeg(600, 400));
        // Three loads, after which no entry of /proc/self/fd may link to the image, so each load
        // closed its file. /proc/self/fd exists on Linux.
        for (int i = 0; i < 3; i++) assertNotNull(ChatMessage.loadThumbnail(app(), Uri.fromFile(image), 128));
        try (var fds = Files.list(new File("/proc/self/fd").toPath())) {
            assertEquals(0, fds.filter(fd -> {
                // A descriptor that closes while the list is being read throws here and is counted
                // as not matching.
                try { return Files.readSymbolicLink(fd).equals(image.toPath().toRealPath()); } catch (IOException gone) { return false; }
            }).count());
        }
    }

    @Test
    public void setAsAvatarCropsAnImageOfTheChatIntoThePartnersAvatar() throws Exception {
        connect("set-avatar");
        stored(1, false, new File(Triple.imagesDir, "IMG_partner.jpg"), jpeg(900, 600));
        openChat();
        waitFor(() -> shown(1, null) != null);
        // The context menu is opened on the row's child view, whose index is the list position
        // minus the first visible position; position 3 with 2 rows scrolled off gives child 1.
        list().showContextMenuForChild(list().getChildAt(position(1, null) - list().getFirstVisiblePosition()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Delete, then "set as avatar"
        crop(chat);
        // The crop of the 900x600 chat image is saved as Avatar_<peer id>.jpg at 512x512, stored
        // as the peer's avatarPath and shown in the chat's avatar view.
        File avatar = new File(Triple.imagesDir, "Avatar_" + peer.id + ".jpg");
        assertEquals("512x512", size(bytes(avatar)));
        assertEquals(avatar.getPath(), app().database.getUser(peer.id).avatarPath);
        assertTrue(((ImageView) chat.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
    }
}
