/*
 * Robolectric tests of ShortcutIconCheck on its own, built on a plain Activity with the ysearch
 * drawable as its icon. Under ja-JP the check offers a shortcut and sends one install broadcast
 * carrying the caller's label and URL. It also writes a marker that stops later instances from
 * offering or sending again. Without that locale, nothing is offered or sent.
 */
package jp.prirotra.shortcut_icon_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torteno.whispervoice5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShortcutIconCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShortcutIconCheck check() {
        // A bare Activity is enough to host the check.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ShortcutIconCheck(activity, Intent.ShortcutIconResource.fromContext(activity, R.drawable.ysearch));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void createShortcutSendsTheCallersNameAndUrlOnce() {
        ShortcutIconCheck check = check();
        assertTrue(check.isCreateShortcut());
        // The three-argument form supplies the shortcut label and the URL, and it returns true
        // when it sends the broadcast.
        assertTrue(check.createShortcut("fr", "検索", "http://localhost/search"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("検索", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent view = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("http://localhost/search", view.getDataString());

        // The marker written by the first call turns the offer off.
        check = check();
        assertFalse(check.isCreateShortcut());
        assertFalse(check.createShortcut("fr"));
        // The count stays at 1, proving the second call sent nothing.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void noOfferOutsideJapanese() {
        ShortcutIconCheck check = check();
        assertFalse(check.isCreateShortcut());
        assertFalse(check.createShortcut("fr"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
