package com.dortevex.xmj.phoneholder;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.ble.ble.DeviceStandIn;
import com.dortevex.phone.MediaStoreStandIn;
import com.dortevex.phone.VisualizerStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.music.LocalMusic;
import com.dortevex.xmj.widget.ActionSheet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The holder's light: on and off, its colours, flashing and brightness, sent over Bluetooth; its light show to music. */
@Config(shadows = VisualizerStandIn.class)
public class PhoneHolderColorSettingActivityTest extends HolderTestBase {

    @Test
    public void sendsTheLightsColoursFlashingAndBrightnessToTheHolder() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2");
        PhoneHolderColorSettingActivity colour = openColour();
        // The taps run on from this first state: on gives "1", red gives "2", 3HZ flashing gives
        // "6", and a second tap on this same control gives "0".
        colour.findViewById(R.id.openOrCloseLightLinearLayout).performClick();
        assertNotNull(await(() -> "1".equals(holder.state("flight"))));
        colour.findViewById(R.id.redLinearLayout).performClick();
        assertNotNull(await(() -> "2".equals(holder.state("flight"))));

        colour.findViewById(R.id.twinkleLinearLayout).performClick();
        // The flashing control opens an ActionSheet dialog. The rate is picked by its visible
        // text, so a changed label breaks this step.
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), "3HZ").performClick();
        assertNotNull(await(() -> "6".equals(holder.state("flight"))));

        SeekBar brightness = colour.findViewById(R.id.seekBar);
        brightness.setProgress(40);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertNotNull(await(() -> "40".equals(holder.state("bright"))));

        colour.findViewById(R.id.openOrCloseLightLinearLayout).performClick();
        assertNotNull(await(() -> "0".equals(holder.state("flight"))));
    }

    @Test
    public void playsALocalSongSendingTheLightShowAndPausesFromTheColourScreen() throws Exception {
        // A silent MPEG-1 Layer III song of 62 s (32 kbit/s, 32 kHz, mono) in the phone's storage.
        java.io.File song = new java.io.File(Environment.getExternalStorageDirectory(), "Music/Rain.mp3");
        // mkdirs creates the Music folder so that the output stream can create the file inside it.
        song.getParentFile().mkdirs();
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = 0x18;
        frame[3] = (byte) 0xC0;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(song)) {
            // Only the first four bytes of each frame are set and the rest stay zero. 1723 frames
            // of 144 bytes make 248112 bytes, and 248112 × 8 / 32000 gives about 62 s at the
            // stated 32 kbit/s.
            for (int i = 0; i < 1723; i++) {
                out.write(frame);
            }
        }
        MediaStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The player binds once per process: this test's service, not an earlier test's.
        ReflectionHelpers.setStaticField(LocalMusic.class, "mMusicControl", null);
        DeviceStandIn holder = inRange("A4C138000101", "m4s2");
        PhoneHolderColorSettingActivity colour = openColour();
        colour.findViewById(R.id.musicLinearLayout).performClick();
        PhoneHolderMusicPlayActivity music = openNext(colour);

        // Tapping the no-song tip must lead to a visible song list that holds exactly the one file
        // written above.
        music.findViewById(R.id.noSongTipTextView).performClick();
        ListView songs = music.findViewById(R.id.listview);
        assertTrue(awaitTicking(() -> songs.getVisibility() == View.VISIBLE && songs.getAdapter().getCount() == 1));
        shadowOf(songs).performItemClick(0);
        assertTrue(awaitTicking(() -> holder.state("rgb") != null));
        assertTrue(holder.state("rgb").matches("-?\\d+#-?\\d+#-?\\d+"));
        // The title shown must be "Rain", the name of the file written above.
        assertEquals("Rain", ((TextView) music.findViewById(R.id.songNameTextView)).getText().toString());
        assertTrue(LocalMusic.getInstance().getmMusicControl().getPlaystatus());

        // Closing the music screen must pause the song. idle(100) lets 100 ms pass before the play
        // status is read.
        close(music);
        idle(100);
        assertFalse(LocalMusic.getInstance().getmMusicControl().getPlaystatus());
        // The music button on the colour screen must resume the same song. A second tap must pause
        // it at once, with no wait before the check.
        colour.findViewById(R.id.musicImageButton).performClick();
        assertTrue(awaitTicking(() -> LocalMusic.getInstance().getmMusicControl().getPlaystatus()));
        colour.findViewById(R.id.musicImageButton).performClick();
        assertFalse(LocalMusic.getInstance().getmMusicControl().getPlaystatus());
    }

    @Test
    public void anEmptyBatteryTakesNoLight() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2").setBattery(0);
        PhoneHolderColorSettingActivity colour = openColour();
        colour.findViewById(R.id.redLinearLayout).performClick();
        assertEquals("小魔夹电量过低", ShadowToast.getTextOfLatestToast());
        assertEquals(null, holder.state("flight"));
    }

    /** The holder's control screen (an MRS one), connected, and its light screen. */
    private PhoneHolderColorSettingActivity openColour() throws Exception {
        // The control screen is started directly by an intent, not from a list row. The intent
        // carries the holder's address as EXTRA_JID and its code X0000001 as EXTRA_SSID.
        openList("13800000002", 7);
        final PhoneHolderActivity control = open(new Intent(RuntimeEnvironment.getApplication(), PhoneHolderActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", "A4:C1:38:00:01:01").putExtra("com.dortevex.EXTRA_SSID", "X0000001"));
        control.findViewById(R.id.connectionImageView).performClick();
        advertise();
        // The connect icon hides once the holder is connected. The music entry is tapped only
        // after that and after awaitQuiet, so the light screen opens on a connected holder.
        assertNotNull(await(() -> control.findViewById(R.id.connectionImageView).getVisibility() == View.GONE));
        awaitQuiet();
        control.findViewById(R.id.musicRelativeLayout).performClick();
        return openNext(control);
    }
}
