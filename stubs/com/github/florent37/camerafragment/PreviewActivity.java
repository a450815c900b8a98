// Stand-in for CameraFragment's PreviewActivity (com.github.florent37.camerafragment), in the form this tree calls:
// a screen that plays the video at the given file path or URL with playback controls. The camera capture side of
// that library is not used by this tree and is not here. The int the caller passes (its preview mode) is kept in
// the intent; this stand-in has only the watch-only preview.
package com.github.florent37.camerafragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class PreviewActivity extends Activity {

    public static final String FILE_PATH_ARG = "file_path_arg";
    public static final String PREVIEW_MODE_ARG = "preview_mode_arg";

    public static Intent newIntentVideo(Context context, String filePath, int previewMode) {
        return new Intent(context, PreviewActivity.class)
                .putExtra(FILE_PATH_ARG, filePath)
                .putExtra(PREVIEW_MODE_ARG, previewMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        final VideoView video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                video.start();
            }
        });
        video.setVideoURI(Uri.parse(getIntent().getStringExtra(FILE_PATH_ARG)));
    }
}
