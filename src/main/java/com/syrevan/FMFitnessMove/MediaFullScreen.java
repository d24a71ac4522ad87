package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.syrevan.FMFitnessMove.library.MyMediaController;

/**
 * Mostra em ecrã inteiro o media de um exercício: webViewDirectLink é o endereço e
 * webViewDirectLinkType o tipo (2 = vídeo, com os controlos sempre visíveis; outro = imagem).
 */
public class MediaFullScreen extends Activity {

    private VideoView videoView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_full_screen);

        videoView = (VideoView) findViewById(R.id.videoView);
        imageView = (ImageView) findViewById(R.id.imageView);

        Bundle extras = getIntent().getExtras();
        String link = extras.getString("webViewDirectLink");
        int type = extras.getInt("webViewDirectLinkType");

        if (type == 2) {
            imageView.setVisibility(View.GONE);
            MyMediaController mediaController = new MyMediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Toast.makeText(MediaFullScreen.this, R.string.media_full_screen_error, Toast.LENGTH_LONG).show();
                    finish();
                    return true;
                }
            });
            videoView.setVideoURI(Uri.parse(link));
        } else {
            videoView.setVisibility(View.GONE);
            try {
                Picasso.get().load(link).into(imageView);
            } catch (Exception e) {
            }
        }
    }
}
