/*
 * Plays the bundled story video full screen and closes when it ends or when the view is touched.
 * The back key only logs, so it cannot skip the video. Every close goes through finish, which
 * tells native code through onVideoEnd.
 */
package com.dalnedor.sm;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class VideoPlayActivity extends Activity implements
		OnCompletionListener, OnTouchListener {

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mVideoView = new VideoView(this);

		this.mVideoView.setOnCompletionListener(this);
		this.mVideoView.setOnTouchListener(this);

		FrameLayout.LayoutParams sLayParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		this.mVideoView.setLayoutParams(sLayParams);
		// Points at the raw resource named story inside the com.dalnedor.sm package.
		this.mVideoView.setVideoURI(Uri
				.parse("android.resource://com.dalnedor.sm/raw/story"));
		this.mVideoView.start();

		this.setContentView(this.mVideoView, sLayParams);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The guard stops a completion that follows a touch from calling finish, and so
		// onVideoEnd, a second time.
		if (!this.isFinishing())
			finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("VideoPlayActivity-mVideoView", "onTouch");

		if (!this.isFinishing())
			finish();
		// Returns true to consume the touch.
		return true;
	}

	@Override
	public void onBackPressed() {

		// super is not called, so back does not close the activity.
		Log.d("VideoPlayActivity", "onBackPressed");
	}

	@Override
	public void finish() {

		// Runs before super.finish on each call.
		SealTheMonstersActivity.onVideoEnd();

		Log.d("VideoPlayActivity", "finish");

		super.finish();
	}
}
