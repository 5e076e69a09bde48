/*
 * Drives one MediaRecorder through record and stop, with the recorder field doubling as the
 * screen's state: null means idle, and non-null means recording. A button toggles on that field.
 * Every failure path, a missing permission, leaving the screen, or stop throwing, goes through
 * cancel, which releases the recorder, deletes any partly written file and finishes with
 * RESULT_CANCELED. Only stopRecording finishes with RESULT_OK, and it releases the recorder first
 * so that the onPause that follows does not cancel.
 */
package com.lanbevio.triple;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanbevio.triple.presentation.chat.ChatActivity;

import java.io.File;

/**
 * Records one video with the camera into Triple.videoDir, previewed on a SurfaceView. The first
 * tap starts recording, the second stops it and returns RESULT_OK with extra "video_path". Any
 * failure shows a toast and returns RESULT_CANCELED.
 */
public class VideoCaptureActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult does not check this code; any denied result cancels.
     */
    private static final int PERMISSION_REQUEST_VIDEO = 1;
    private SurfaceView preview;
    private Button recordButton;
    /**
     * It is non-null only between startRecording and release, and the button and onPause both
     * branch on it.
     */
    private MediaRecorder recorder;
    private String videoPath;

    private void startRecording() {
        // The path is set before the try, so cancel can delete a file that prepare or start left
        // behind.
        videoPath = ChatActivity.createMediaFileName(3);
        try {
            // MediaRecorder's order: sources, format, encoders, output file, preview, prepare, start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(videoPath);
            // The preview surface must be set before prepare; if the surface is not ready, prepare
            // or start throws and the catch cancels.
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.video_capture_stop);
        } catch (Exception e) {
            e.printStackTrace();
            // cancel also releases a recorder that was only half configured.
            cancel();
        }
    }

    /**
     * stop throws when nothing valid was recorded, for example after a very short recording.
     */
    private void stopRecording() {
        try {
            recorder.stop();
            // Releasing here sets recorder to null, so the onPause caused by finish does not treat
            // the screen as still recording and delete the file.
            releaseRecorder();
            Intent result = new Intent();
            result.putExtra("video_path", videoPath);
            setResult(RESULT_OK, result);
            finish();
        } catch (RuntimeException e) {
            // The file stop left behind is deleted by cancel.
            cancel();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            // Setting it to null sends the next tap to startRecording and lets onPause do nothing.
            recorder = null;
        }
    }

    private void cancel() {
        releaseRecorder();
        // This deletes a partial or empty output, so the caller never gets a path to it.
        if (videoPath != null) new File(videoPath).delete();
        Toast.makeText(this, R.string.video_capture_error, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);
        preview = findViewById(R.id.video_capture_preview);
        recordButton = findViewById(R.id.video_capture_button);
        recordButton.setOnClickListener(v -> {
            // With no recorder a tap starts recording, and with one it stops.
            if (recorder == null) startRecording();
            else stopRecording();
        });
        // Both permissions are requested together if either is missing; a tap before they are
        // granted fails in startRecording and cancels.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_VIDEO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry closes the screen. An empty array, which an interrupted request can
        // give, leaves it open.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                cancel();
                return;
            }
        }
    }

    /**
     * Leaving the screen while recording drops the recording.
     */
    @Override
    protected void onPause() {
        // After stopRecording the recorder is already null, so finishing normally keeps the file.
        if (recorder != null) cancel();
        super.onPause();
    }
}
