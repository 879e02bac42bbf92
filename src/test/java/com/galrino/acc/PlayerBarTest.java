/*
 * Launches each of five screens with a bound AudioService and checks the player bar's idle texts
 * and that its play and next icons differ in outline. The service and screen are torn down in a
 * finally block before the next screen starts, so one failing screen leaves nothing behind for the
 * next.
 */
package com.galrino.acc;

import static com.galrino.acc.ScreenTests.bindAudioService;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.launch;
import static com.galrino.acc.ScreenTests.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerBarTest {
    /**
     * Each screen, opened from its launcher, shows the track and both times on the player bar that
     * it colours, and the play and next icons keep different shapes under the bar's SRC_IN tint,
     * which keeps only an icon's alpha.
     */
    @Test
    public void everyScreenShowsTrackTimesAndDistinctButtonsOnThePlayerBar() {
        for (Class<? extends Activity> screen : List.of(Audio461594.class, Audio461599.class, Audio461602.class,
                Audio461608.class, Audio461621.class)) {
            // The service is bound before launch so that the screen's bindService finds it, and
            // each screen gets a fresh instance.
            ServiceController<AudioService> audio = bindAudioService();
            ActivityController<? extends Activity> controller = launch(screen);
            try {
                View bar = controller.get().findViewById(R.id.music_controls);
                assertEquals("No track", shown(bar, R.id.track_title));
                assertEquals("0:00", shown(bar, R.id.time_current));
                assertEquals("0:00", shown(bar, R.id.time_total));
                // The screen's simple name is the failure message, so a failure names the screen
                // whose two icons match.
                assertFalse(screen.getSimpleName(), shape(bar, R.id.play).sameAs(shape(bar, R.id.next)));
            } finally {
                finish(controller, audio);
            }
        }
    }

    private static Bitmap shape(View bar, int id) {
        // Only the alpha channel is compared, so two icons with the same outline count as equal
        // whatever their colours; the casts expect the ImageView to hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) bar.findViewById(id)).getDrawable()).getBitmap().extractAlpha();
    }
}
