/*
 * Shows the video from the caller's Uri and reports only yes or no back, with no intent data.
 * Playback starts as soon as the layout is set; with no Uri nothing plays and both buttons still
 * work.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays the recorded or picked video of the "videoFile" extra (a Uri). Send returns RESULT_OK and
 * retake RESULT_CANCELED; the caller keeps the Uri itself.
 */
public class VideoConfirmViewController extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_confirm_view_controller);
        videoView = (VideoView) findViewById(R.id.videoView);
        // The target type is inferred as Uri; a Parcelable of another type throws
        // ClassCastException.
        Uri videoUri = getIntent().getParcelableExtra("videoFile");
        if (videoUri != null) {
            videoView.setVideoURI(videoUri);
            videoView.start();
        }
    }

    public void retakeVideo(View view) {
        // No intent is attached, so the caller must still hold the Uri it passed in.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void confirmVideo(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
