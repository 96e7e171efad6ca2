/*
 * Plays one video product: it reads the product map from the intent, shows its HTML name, and
 * streams its link through a VideoView with a MediaController. Playback starts only once the
 * player is prepared, which also hides the progress bar; a player error hides the bar and shows a
 * message instead.
 */
package com.synolix.mathstricks.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;

import java.util.HashMap;

/**
 * Streams a video product (the "product_detail" map of LibraryActivity) with media controls,
 * showing a progress bar until the video is ready.
 */
public class VideoViewActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);

        // The extra must be present with name and product_link; without the map the following
        // lookups fail.
        HashMap<String, String> productDetail = (HashMap<String, String>) getIntent().getSerializableExtra("product_detail");
        TextView nameTextView = findViewById(R.id.video_name_text_view);
        final VideoView videoView = findViewById(R.id.video_view);
        final ProgressBar progressBar = findViewById(R.id.video_progress);

        nameTextView.setText(Html.fromHtml(productDetail.get("name")));

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Both listeners are attached before setVideoURI starts preparing the stream, so neither
        // event can be missed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                AppConstants.showMessage("Can't play this video.", VideoViewActivity.this);
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(AppHelper.resolveUrl(this, productDetail.get("product_link"))));
    }
}
