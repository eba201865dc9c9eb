/*
 * Streams the URL with a MediaController attached; the string goes through Uri.parse unchanged.
 * With no URL the screen stays blank and only back closes it.
 */
package com.fendavel.banta;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fendavel.banta.utilities.MyLog;

/**
 * Plays the remote video given in the "videoUrl" extra.
 */
public class VideoPlayerController extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_controller);
        videoView = (VideoView) findViewById(R.id.videoView);
        String videoUrl = getIntent().getStringExtra("videoUrl");
        // Logged at error level; the "" + prefix turns a null URL into the text "null".
        MyLog.e("VIDEO URL", "" + videoUrl);
        if (videoUrl != null) {
            // Gives the user pause and seek controls over the stream.
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
        }
    }

    public void backButtonPressed(View view) {
        finish();
    }
}
