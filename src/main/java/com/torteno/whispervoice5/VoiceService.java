/*
 * Plays the raw resource named "s0" on a loop for the number of minutes saved by Top, then stops
 * itself. onCreate reads the duration and prepares the player, and onStart runs a thread that
 * starts playback, sleeps, then calls stopSelf. onDestroy interrupts that thread and stops and
 * releases the player.
 */
package com.torteno.whispervoice5;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;

public class VoiceService extends Service{

	private int timer_data;
    private MediaPlayer mPlayer = null;
    private Thread mThread = null;

    
	public void onCreate() {
	    SharedPreferences pref = getSharedPreferences("WhisperVoice5",MODE_PRIVATE);
	    timer_data = pref.getInt("timer_data",1);
	    
        int resId = getResources().getIdentifier("s0", "raw", getPackageName());
        mPlayer = MediaPlayer.create(this,resId);
	}

	public void onStart(Intent intent, int startId) {
		
		mThread = new Thread(){
			public void run(){
				try {
					playSound();
					// For 30 minutes this sleeps 30 * 60 * 1000 = 1,800,000 ms; even 180 minutes
					// (10,800,000) fits in an int.
					Thread.sleep(timer_data*60*1000);
					stopSelf();
				} catch (InterruptedException e) {}				
			}
		};
		mThread.start();
	}
	
	private void playSound(){
	    try{
	          mPlayer.seekTo(0);
	          mPlayer.setLooping(true);
	          mPlayer.start();
	    }catch(Exception e){
	    }
	}

	public void onDestroy(){
	    if (mThread != null) {
	        // Wakes the thread from its sleep; the catch then ends run without calling stopSelf
	        // again.
	        mThread.interrupt();
	    }
	    if (mPlayer != null) {
	        try {
	            mPlayer.stop();
	            mPlayer.release();
	            mPlayer = null;
	        } catch(Exception e){
	        }
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
