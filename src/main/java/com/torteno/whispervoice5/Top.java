/*
 * Lets the user pick a playback length of 1 to 180 minutes, then starts or stops VoiceService,
 * which plays the sound for that long. The chosen value is kept in the "WhisperVoice5" preferences
 * under "timer_data", the same key VoiceService reads, so it must be saved before the service
 * starts. On creation the screen loads the saved value, builds the layout and routes every button
 * to onClick. It then may offer a home-screen shortcut through ShortcutIconCheck, shown again only
 * after a 30-day wait stored in the same preferences.
 */
package com.torteno.whispervoice5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.prirotra.shortcut_icon_check.ShortcutIconCheck;

public class Top extends Activity implements View.OnClickListener{

	/**
	 * Defaults to 1 until loadData runs; the buttons keep it within 1 to 180, but a value read
	 * from preferences is used as stored.
	 */
	private int timer_data=1;
	private TextView timerData;
    private Button minus1Button; 
    private Button plus1Button; 
    private Button minus10Button;
    private Button plus10Button;
    private Button startButton;
    private Button stopButton;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestWindowFeature has to run before setContentView, which happens inside setLayout,
		// so this must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Loading comes before setLayout because setLayout prints timer_data into the label.
		loadData();
        setLayout(); 
        // Runs after setLayout so that findViewById in showGMO searches the content view that is
        // already set.
        showGMO();

    }

	private void loadData(){
	    // Same file and key that VoiceService.onCreate reads.
	    SharedPreferences pref = getSharedPreferences("WhisperVoice5",MODE_PRIVATE);
	    timer_data = pref.getInt("timer_data",1);
	}

	private void saveData(){
	    SharedPreferences pref = getSharedPreferences("WhisperVoice5",MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("timer_data",timer_data);
	    // commit writes synchronously, so the new value is stored before startService creates the
	    // service that reads it.
	    editor.commit();
	}

	private void setLayout(){

	    setContentView(R.layout.top);

        timerData = findViewById(R.id.timer_data);
        timerData.setText(String.valueOf(timer_data)+"分間");

        minus1Button = findViewById(R.id.minus1_button);
        plus1Button = findViewById(R.id.plus1_button);
        minus10Button = findViewById(R.id.minus10_button);
        plus10Button = findViewById(R.id.plus10_button);
        startButton = findViewById(R.id.start_button);
        stopButton = findViewById(R.id.stop_button);

        minus1Button.setOnClickListener(this);
        plus1Button.setOnClickListener(this);
        minus10Button.setOnClickListener(this);
        plus10Button.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

	}

    /**
     * Buttons are matched by reference. A step that would leave 1 to 180 is refused, not clamped:
     * at 175, +10 gives 185 > 180, so only a toast shows and the value stays 175; at 5, -10 gives
     * -5 < 1 and is refused too.
     */
    public void onClick(View v) {
		if(v==minus1Button){
			if(timer_data-1>=1){
				timer_data--;
				timerData.setText(String.valueOf(timer_data)+"分間");
			}else{
				showToast("1分未満は設定できません");
			}
		}else if(v==plus1Button){
			if(timer_data+1<=180){
				timer_data++;
				timerData.setText(String.valueOf(timer_data)+"分間");
			}else{
				showToast("180分超は設定できません");
			}
		}else if(v==minus10Button){
			if(timer_data-10>=1){
				timer_data-=10;
				timerData.setText(String.valueOf(timer_data)+"分間");
			}else{
				showToast("1分未満は設定できません");
			}
		}else if(v==plus10Button){
			if(timer_data+10<=180){
				timer_data+=10;
				timerData.setText(String.valueOf(timer_data)+"分間");
			}else{
				showToast("180分超は設定できません");
			}
		}else if(v==startButton){
			startService();
			showToast("ボイス設定《"+String.valueOf(timer_data)+"分間》");
		}else if(v==stopButton){
			stopService();
			showToast("ボイス停止");
		}
	}

	/**
	 * Saving first makes the new duration visible to VoiceService.onCreate. Stopping any running
	 * instance before starting makes the start create a fresh instance. Otherwise the old one
	 * would only get another onStart, still using the duration it read earlier.
	 */
	private void startService(){
		saveData();
		Intent intent = new Intent(this, VoiceService.class);
		stopService(intent);
		startService(intent);
	}

	private void stopService(){
		Intent intent = new Intent(this, VoiceService.class);
		stopService(intent);
	}

	private void showToast(String mg){
	    Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

    private void setLLParams(View view,int w,int h,float weight) {
        view.setLayoutParams(new LinearLayout.LayoutParams(w,h,weight));
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy(); 
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * The dialog appears only when no cancel time is stored or 30 days have passed since it was
	 * stored, and only if ShortcutIconCheck allows a shortcut.
	 */
	private void showGMO(){
	    SharedPreferences pref = getSharedPreferences("WhisperVoice5",MODE_PRIVATE);
	    long last_dialog = pref.getLong("gmo_dialog", 0);
	    long now = Calendar.getInstance().getTimeInMillis();
	    // 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, which is larger than the int maximum, so
	    // the leading 1000L keeps the product in long arithmetic.
	    if (last_dialog == 0 || now - last_dialog >= 1000L * 60 * 60 * 24 * 30){  //30日
	        ShortcutIconCheck m_sic = new ShortcutIconCheck(this,Intent.ShortcutIconResource.fromContext(this, R.drawable.ysearch));
	        // False when the default locale is not exactly Locale.JAPAN or when the marker file
	        // from an earlier install exists.
	        if (m_sic.isCreateShortcut()){

	            LayoutInflater inflater = LayoutInflater.from(this);
	            View layout = inflater.inflate(R.layout.shortcut_design,findViewById(R.id.shortcut_design_root));
	            TextView message = layout.findViewById(R.id.shortcut_design_text);
	            message.setText("スマートフォンでのウェブ検索に最適な「スマート検索」ショートカットをホーム画面に設置しますか？");
	            AlertDialog.Builder ad = new AlertDialog.Builder(this);
	            ad.setTitle("ご案内");
	            ad.setView(layout);

	            ad.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which_button) { 
	                    // The argument is appended to the base URL as the fr value.
	                    m_sic.createShortcut("YOUR_FR_NAME");
	                } 
	            } ); 
	            ad.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which_button) { 
	                    SharedPreferences pref = getSharedPreferences("WhisperVoice5",MODE_PRIVATE);
	                    SharedPreferences.Editor editor = pref.edit();
	                    // Only cancelling stores a time. Confirming instead writes the marker
	                    // file, which stops later checks from passing.
	                    editor.putLong("gmo_dialog", Calendar.getInstance().getTimeInMillis());
	                    editor.commit();
	                } 
	            } ); 
	            ad.create();
	            ad.show();
	        }
	    }
	}

}
