/*
 * Plays a video file full screen from the path in the launching intent's "FILE" extra, and closes
 * itself when playback ends, when the user lifts a finger on the video, or when loading fails.
 * onCreate prepares the MediaPlayer synchronously, then the surface callbacks attach it to the
 * surface once that exists and start it, and pause it when the surface goes away. All callbacks
 * share the one player field, and each path that releases the player also sets the field to null,
 * so the other callbacks check for null before using it.
 */
package jp.co.braralio.orbitsaga;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class VideoPlayerActivity extends Activity implements View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback
{
    SurfaceView mVideoSurfaceView;
    SurfaceHolder mVideoSurfaceHolder;
    MediaPlayer mVideoPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars and lays content out as if they were absent, so the
        // video can fill the whole screen.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.videoview);
        mVideoSurfaceView = (SurfaceView) findViewById(R.id.videoplayer);
        mVideoSurfaceView.setOnTouchListener(this);

        mVideoSurfaceHolder = mVideoSurfaceView.getHolder();
        mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registers this activity so surfaceCreated can hand the surface to the player once it
        // exists, since the player can only draw to a surface that has been created.
        mVideoSurfaceHolder.addCallback(this);

        mVideoPlayer = new MediaPlayer();
        mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnPreparedListener(this);

        Intent intent = getIntent();
        String filepath = intent.getStringExtra("FILE");
        Log.i("VideoPlayer", "OnCreate() - to open video file: " + filepath);
        // Load the video file and play.
        try {
            // prepare() blocks until the file is ready; any failure logs and finishes the
            // activity.
            mVideoPlayer.setDataSource(filepath);
            mVideoPlayer.prepare();
        } catch (IOException e) {
            Log.e("VideoPlayer", "OnCreate() - IOException occurred after MediaPlayer.setDataSource() and MediaPlayer.prepare().");
            finish();
        } catch (Exception e) {
            Log.e("VideoPlayer", "OnCreate() - Exception occurred after MediaPlayer.setDataSource() and MediaPlayer.prepare().");
            finish();
        }
        // finish() only schedules the close, so this line is reached even after a load failure.
        Log.i("VideoPlayer", "OnCreate() - load video file and start.");
    }

    @Override
    public void onDestroy()
    {
        Log.i("VideoPlayer", "onDestroy()");
        super.onDestroy();
        // The player may already be released and null if playback completed or the user tapped to
        // skip.
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.i("VideoPlayer", "onPrepared() - ready to start playing video.");
        // Playback is also started from surfaceCreated, once the surface is available.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing here and clearing the field keeps onDestroy from releasing the same player a
        // second time.
        mp.release();
        mVideoPlayer = null;
        Log.i("VideoPlayer", "onCompletion()");
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("VideoPlayer", "surfaceChanged()");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("VideoPlayer", "surfaceCreated()");
        if (mVideoPlayer != null) {
            Log.i("VideoPlayer", "MediaPlayer.setDisplay() for MediaPlayer handler.");
            // Attaching the display here also covers a surface recreated after surfaceDestroyed
            // paused playback, and start() then resumes it.
            mVideoPlayer.setDisplay(holder);
            mVideoPlayer.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("VideoPlayer", "surfaceDestroyed()");
        // Pauses only while playing, so a finished or never-started player is left alone.
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) mVideoPlayer.pause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only the finger lift skips the video. The press is consumed so that the lift reaches
        // this view (the surface is not clickable); other actions are left unconsumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.i("VideoPlayer", "onTouch() - to skip video playing.");
            // Clearing the field after release keeps onDestroy and the surface callbacks from
            // touching the released player.
            if (mVideoPlayer != null) mVideoPlayer.release();
            mVideoPlayer = null;
            finish();
            return true;
        } else {
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
    }
}
