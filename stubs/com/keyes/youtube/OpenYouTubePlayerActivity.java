package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the in-app YouTube player: it takes the video id from its "ytv://<id>" data and
 * shows that id; it streams nothing.
 */
public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getIntent().getData().getHost());
        setContentView(view);
    }
}
