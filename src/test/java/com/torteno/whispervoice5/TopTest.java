/*
 * Robolectric tests drive the Top activity through its launcher intent. They check the window
 * setup, the minute count shown in timer_data and its 1 to 180 limits, the hand-off to
 * VoiceService, and the shortcut offer dialog that appears under the ja-JP locale. The duration is
 * carried between launches by the "WhisperVoice5" shared preferences, which tests also write
 * directly to seed state. startVoice records every MediaPlayer the service creates, so tests can
 * inspect its source, looping and released state.
 */
package com.torteno.whispervoice5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.prirotra.shortcut_icon_check.ShortcutIconCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopTest {

    /**
     * Robolectric sets up a fresh application for each test, so preferences, files and recorded
     * broadcasts do not leak between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Top launch() {
        // Building from the launcher intent also checks that Top is the launch activity. setup()
        // runs create, start and resume, so views and any dialog exist when it returns.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Top.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Top.class, intent).setup().get();
    }

    private static void click(Top top, int id) {
        top.findViewById(id).performClick();
    }

    private static String shown(Top top) {
        // Reads the duration text exactly as displayed, unit suffix included.
        return ((TextView) top.findViewById(R.id.timer_data)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Tests read this file to see what Top saved and write it to seed what the next launch
        // loads.
        return app.getSharedPreferences("WhisperVoice5", Context.MODE_PRIVATE);
    }

    @Test
    public void launchIsFullScreenAndShowsTheSavedDuration() {
        Top top = launch();
        int flags = top.getWindow().getAttributes().flags;
        // Each flag is a single bit, so a nonzero AND means the flag is set.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(top.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNull(top.getActionBar());
        assertEquals(AudioManager.STREAM_MUSIC, top.getVolumeControlStream());
        // With no saved value, the shown default is one minute.
        assertEquals("1分間", shown(top));
        // No offer outside ja_JP.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(top, R.id.plus10_button);
        click(top, R.id.start_button);
        // A fresh launch showing 11 proves that Start saved the value that +10 produced.
        assertEquals("11分間", shown(launch()));
    }

    @Test
    public void stepButtonsChangeTheDuration() {
        Top top = launch();
        click(top, R.id.plus10_button);
        assertEquals("11分間", shown(top));
        click(top, R.id.plus1_button);
        assertEquals("12分間", shown(top));
        click(top, R.id.minus1_button);
        assertEquals("11分間", shown(top));
        click(top, R.id.minus10_button);
        // Trace: 1 +10 = 11, +1 = 12, -1 = 11, -10 = 1.
        assertEquals("1分間", shown(top));
    }

    @Test
    public void stepsLeavingOneTo180AreRefused() {
        Top top = launch();
        for (int id : new int[] {R.id.minus1_button, R.id.minus10_button}) {
            // Resetting before each click ensures the latest toast comes from that click and not
            // from an earlier one.
            ShadowToast.reset();
            click(top, id);
            assertEquals("1分間", shown(top));
            assertEquals("1分未満は設定できません", ShadowToast.getTextOfLatestToast());
        }
        // commit writes synchronously, so the relaunch loads 170. 170 + 10 = 180 is accepted,
        // which shows the upper bound is inclusive; then +1 or +10 would exceed it.
        prefs().edit().putInt("timer_data", 170).commit();
        top = launch();
        click(top, R.id.plus10_button);
        assertEquals("180分間", shown(top));
        for (int id : new int[] {R.id.plus1_button, R.id.plus10_button}) {
            ShadowToast.reset();
            click(top, id);
            assertEquals("180分間", shown(top));
            assertEquals("180分超は設定できません", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the voice from Top and runs VoiceService from the intent that Top sent. */
    private ServiceController<VoiceService> startVoice(Top top, List<MediaPlayer> players) {
        // Every source reports default media info so preparation succeeds, and the create listener
        // adds each new player to the list in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(top, R.id.start_button);
        // Top both stops and starts VoiceService when Start is clicked, and each intent is checked
        // to target the service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        // The service is created and started from the exact intent Top sent, with flags 0 and
        // start id 1.
        return Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
    }

    private static void awaitPlaying(MediaPlayer player) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), because isPlaying may not be true yet
        // when startCommand returns. The assert below fails if playback never begins.
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertTrue(player.isPlaying());
    }

    @Test
    public void startSavesAndPlaysS0Looping() throws Exception {
        Top top = launch();
        click(top, R.id.plus1_button);
        List<MediaPlayer> players = new ArrayList<>();
        startVoice(top, players);
        // 1 + 1 = 2 minutes, saved at the moment Start is pressed.
        assertEquals(2, prefs().getInt("timer_data", 0));
        assertEquals("ボイス設定《2分間》", ShadowToast.getTextOfLatestToast());

        // Exactly one player is created for raw resource s0, and it loops.
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertEquals(R.raw.s0, shadowOf(player).getSourceResId());
        awaitPlaying(player);
        assertTrue(player.isLooping());
    }

    @Test
    public void stopStopsTheServiceAndReleasesThePlayer() throws Exception {
        Top top = launch();
        List<MediaPlayer> players = new ArrayList<>();
        ServiceController<VoiceService> service = startVoice(top, players);
        awaitPlaying(players.get(0));

        click(top, R.id.stop_button);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(VoiceService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("ボイス停止", ShadowToast.getTextOfLatestToast());
        // The recorded stop intent does not reach the controller, so destroy() runs the service's
        // teardown by hand.
        service.destroy();
        // END is the state a player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void okInstallsTheShortcutOnce() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ご案内", shadowOf(dialog).getTitle().toString());
        TextView message = dialog.findViewById(R.id.shortcut_design_text);
        assertTrue(message.getText().toString().contains("スマート検索"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken so that any earlier broadcasts do not matter.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals(ShortcutIconCheck.SHORTCUT_NAME, broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent view = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ShortcutIconCheck.DEFAULT_URL + "YOUR_FR_NAME", view.getDataString());
        Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.ysearch), icon.resourceName);
        // A duplicate extra of false asks the launcher not to add a second copy.
        assertFalse(broadcast.getBooleanExtra("duplicate", true));
        // The marker file is what suppresses the dialog on the relaunch below.
        assertTrue(new File(app.getFilesDir(), ShortcutIconCheck.SAVE_FILE_NAME).exists());

        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void cancelKeepsTheOfferAwayFor30Days() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel stores the current time in milliseconds; a gap under 60 s shows it was just
        // written.
        long cancelled = prefs().getLong("gmo_dialog", 0);
        assertTrue(System.currentTimeMillis() - cancelled < 60_000);

        ShadowAlertDialog.reset();
        // Backdating by 29 days (2,505,600,000 ms) leaves the elapsed time under 30 days, so no
        // dialog appears. The L suffix keeps the product in long arithmetic, since it exceeds the
        // int maximum of 2,147,483,647.
        prefs().edit().putLong("gmo_dialog", cancelled - 29L * 24 * 60 * 60 * 1000).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // No reset is needed here because the previous launch showed nothing. At 30 days
        // (2,592,000,000 ms) the offer returns.
        prefs().edit().putLong("gmo_dialog", cancelled - 30L * 24 * 60 * 60 * 1000).commit();
        launch();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
