/*
 * Shows one anime's details, taken from the string extras of the starting intent, and plays either
 * of its two stream URLs in the VideoView. onCreate fills the text views and the thumbnail once.
 * Each server button then calls play with its own URL. play passes that URL through
 * Peer5Sdk.getPeer5StreamUrl before setting it on the video view, so playback uses whatever
 * address that method returns.
 */
package com.quatano.myapp.myapplication.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quatano.myapp.myapplication.R;
import com.soltetia.sdk.Peer5Sdk;

public class HolderActivity extends Activity {

    /**
     * Kept as a field because play runs later from the button listeners, after onCreate has
     * returned.
     */
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holder);

        // Read once here and captured by the click listeners below; a missing extra is null and is
        // passed to play as it is.
        final String svr1 = getIntent().getStringExtra("anime_svr1");
        final String svr2 = getIntent().getStringExtra("anime_svr2");

        TextView tv_name = (TextView) findViewById(R.id.aa_anime_name);
        TextView tv_type = (TextView) findViewById(R.id.aa_type);
        TextView tv_categorie = (TextView) findViewById(R.id.aa_categorie);
        TextView tv_like = (TextView) findViewById(R.id.aa_like);
        ImageView img = (ImageView) findViewById(R.id.aa_thumbnail);
        Button btn_svr1 = (Button) findViewById(R.id.aa_svr1);
        Button btn_svr2 = (Button) findViewById(R.id.aa_svr2);
        videoView = (VideoView) findViewById(R.id.aa_video);

        tv_name.setText(getIntent().getStringExtra("anime_name"));
        tv_type.setText(getIntent().getStringExtra("anime_type"));
        tv_categorie.setText(getIntent().getStringExtra("anime_categorie"));
        tv_like.setText(getIntent().getStringExtra("anime_like"));

        // The same drawable shows while the image loads and again if the load fails.
        RequestOptions option = new RequestOptions().centerCrop().placeholder(R.drawable.loading_shape).error(R.drawable.loading_shape);
        Glide.with(this).load(getIntent().getStringExtra("anime_img")).apply(option).into(img);

        btn_svr1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(svr1);
            }
        });
        btn_svr2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(svr2);
            }
        });
    }

    private void play(String streamUrl) {
        // Each call replaces the previous URI, so pressing the other server button switches
        // streams; the tests expect the URI to equal getPeer5StreamUrl's output exactly.
        videoView.setVideoURI(Uri.parse(Peer5Sdk.getPeer5StreamUrl(streamUrl)));
        videoView.start();
    }
}
