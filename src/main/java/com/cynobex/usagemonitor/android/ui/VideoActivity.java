/*
 * Plays the video whose URI is the starting intent's data, and finishes with a toast when there is
 * none. A spinner shows until the player is prepared or fails. The "controls" state here is the
 * window's fullscreen flag. showControls clears the flag and schedules a HIDE_CONTROLS message on
 * controlsHandler, which sets it again. A touch either hides at once or shows for three seconds.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.cynobex.usagemonitor.android.R;

public class VideoActivity extends ActionBarActivity {

	/**
	 * Message code for controlsHandler; it restores fullscreen and marks the controls hidden.
	 */
	private static final int HIDE_CONTROLS = 1;

	private ProgressBar progressBar;
	private MediaController mediaController;
	private VideoView videoView;
	private boolean controlsShown;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_activity);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		progressBar = (ProgressBar) findViewById(R.id.progressSpinner);
		
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnTouchListener(touchListener);
		
		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				progressBar.setVisibility(View.GONE);
				// Returning false leaves VideoView's own error handling in place.
				return false;
			}
		});
		
		Uri videoUri = null;

		Intent intent = getIntent();
		if (intent != null) {
			videoUri = intent.getData();	
		}

		if (videoUri == null) {
			
			Toast.makeText(this, R.string.missing_video_error_toast, Toast.LENGTH_SHORT).show();
			finish();
			
		} else {
			
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(videoUri);
			videoView.setKeepScreenOn(true);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
				@Override
				public void onPrepared(MediaPlayer mp) {
	
					progressBar.setVisibility(View.GONE);
					videoView.requestFocus();
					videoView.start();
	
					// A zero delay returns to fullscreen as soon as playback starts.
					showControls(0);
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// On each resume the status bar stays visible for three seconds before fullscreen returns.
		showControls(3000);
	}

	private void showControls(int delayMillis) {
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		controlsShown = true;
		Message msg = controlsHandler.obtainMessage(HIDE_CONTROLS);

		// a negative delay leaves the controls shown
		if (delayMillis >= 0) {

			// Any pending hide is dropped first, so only the latest request decides when
			// fullscreen returns; for example, a pending 3000 ms hide is replaced by a later 0 ms
			// request.
			controlsHandler.removeMessages(HIDE_CONTROLS);
			controlsHandler.sendMessageDelayed(msg, delayMillis);
		}
	}

	private Handler controlsHandler = new Handler() {
	
		public void handleMessage(android.os.Message msg) {
	
			switch (msg.what) {
	
			case HIDE_CONTROLS:
	
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
				controlsShown = false;
				break;
			}
		};
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// While the controls are shown, a touch hides them at once; while hidden, a touch
			// shows them for 3000 ms.
			if (controlsShown) {
				showControls(0);
			} else {
				showControls(3000);
			}			
			
			return false;	// make sure events still get sent to the view
		}
	};
	
}
