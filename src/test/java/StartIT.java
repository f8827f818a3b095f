/*
 * Checks the boot sequence through the phone harness: screen 0 first, then screen 19 with the
 * intro at step 0, then the sound prompt on screen 10. Either soft key there opens the title on
 * screen 11, with track 0 playing for sound on and no track at all for sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 3: boot, intro, sound prompt and title. */
public class StartIT extends PhoneTest {
    @Test
    public void bootShowsTheLogoThenTheIntroThenTheSoundPrompt() {
        assertEquals(0, phone.screen());
        phone.waitScreen(19);
        assertEquals(0, phone.game("introStep"));
        phone.waitScreen(10);
        assertTrue(phone.game("introStep") > 3);
        assertEquals("ENABLE SOUND?", phone.text(1));
    }

    @Test
    public void soundOnAtThePromptPlaysTrackZeroAndOpensTheTitle() {
        phone.waitScreen(10);
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(11);
        assertEquals(1, phone.game("soundOn"));
        assertEquals(0, phone.game("currentTrack"));
        assertTrue(phone.playing(0));
    }

    @Test
    public void soundOffAtThePromptStaysSilentAndTheTitlePromptBlinks() {
        phone.waitScreen(10);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(11);
        assertEquals(0, phone.game("soundOn"));
        assertEquals(-1, phone.game("currentTrack"));
        for (int track = 0; track < 4; track++)
            assertFalse(phone.playing(track));
        // The prompt's row shows text on some frames and only the backdrop on others.
        int backdrop = phone.pixel(2, 130), shown = 0, hidden = 0;
        // Over 20 frames, a frame counts as shown once any pixel on row 143 from x 10 to 117
        // differs from the backdrop colour sampled at (2, 130). It counts as hidden only when the
        // scan reaches x 117 unchanged, so both counts being positive proves the prompt blinks.
        for (int i = 0; i < 20; i++, phone.frames(1))
            for (int x = 10; x < 118; x++)
                if (phone.pixel(x, 143) != backdrop) {
                    shown++;
                    break;
                } else if (x == 117)
                    hidden++;
        assertTrue(shown > 0 && hidden > 0);
        phone.press(Phone.FIRE);
        phone.waitScreen(12);
    }
}
