/*
 * Drives the main menu (screen 12) with Phone's key presses and checks each entry by reading
 * Game's static fields. It covers the selection bar's skipping and wrapping, the sound toggle's
 * track and label, the About and Help screens with their Back key, and Exit's yes/no prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 and 8 to 11 and 19: the main menu and the screens it opens. */
public class MenuIT extends PhoneTest {
    /** Without a save and a licence, the bar skips Continue (0) and the licence entry (3) and wraps. */
    @Test
    public void barSkipsHiddenEntriesAndWraps() {
        phone.toMenu(false);
        assertEquals(0, phone.game("hasSavedGame"));
        // Each expected value is menuSelection after the key at the same index. From 1, UP wraps
        // to 7, then DOWN goes 1, 2 and skips 3 to reach 4, and UP returns the same way.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP};
        int[] expected = {7, 1, 2, 4, 2, 1, 7};
        assertEquals(1, phone.game("menuSelection"));
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals("after key " + i, expected[i], phone.game("menuSelection"));
        }
    }

    @Test
    public void soundEntryTogglesMusicAndItsLabel() {
        phone.toMenu(true);
        // Sound starts on because toMenu(true) answered the prompt, so choosing entry 4 turns it
        // off. The bar stays on entry 4, so the next FIRE turns it back on and track 0 plays
        // again.
        phone.choose(4);
        phone.frames(1);
        assertEquals(0, phone.game("soundOn"));
        assertEquals(-1, phone.game("currentTrack"));
        assertFalse(phone.playing(0));
        assertEquals("SOUND: OFF", phone.field("Game", "soundLabel"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game("soundOn"));
        assertEquals(0, phone.game("currentTrack"));
        assertTrue(phone.playing(0));
        assertEquals("SOUND: ON", phone.field("Game", "soundLabel"));
    }

    @Test
    public void aboutShowsItsTitleAndTextAndBackReturns() {
        phone.toMenu(false);
        phone.choose(5);
        phone.waitScreen(18);
        assertEquals(phone.text(7), phone.field("Game", "infoTitle"));
        assertTrue(((String) phone.field("Game", "creditText")).startsWith("A SMALL TOP-DOWN"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
    }

    @Test
    public void helpPagesFlipAndShowTheVersion() {
        phone.toMenu(false);
        phone.choose(6);
        phone.waitScreen(17);
        assertEquals(phone.text(8), phone.field("Game", "infoTitle"));
        assertTrue(((String) phone.field("Game", "helpText")).startsWith("HELP - VERSION 1.0.0\n"));
        int pages = (Integer) phone.field("BitmapFont", "pageCount");
        assertTrue(pages > 1);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.field("BitmapFont", "currentPage"));
        // Presses RIGHT pages + 1 times, and Math.min expects the page to stop at pages - 1
        // instead of wrapping. With 3 pages the expected pages are 1, 2, 2, 2.
        for (int page = 1; page < pages + 2; page++) {
            phone.press(Phone.RIGHT);
            assertEquals(Math.min(page, pages - 1), phone.field("BitmapFont", "currentPage"));
        }
        phone.press(Phone.LEFT);
        assertEquals(pages - 2, phone.field("BitmapFont", "currentPage"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
        // Going back resets currentPage to 0.
        assertEquals(0, phone.field("BitmapFont", "currentPage"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        phone.toMenu(false);
        phone.confirm(7, false);
        phone.waitScreen(12);
        // Declining leaves the MIDlet running, and the bar is back on entry 1 rather than on Exit.
        assertEquals(1, phone.game("menuSelection"));
        assertTrue(phone.running());
        phone.confirm(7, true);
        Phone.until("the MIDlet to end", () -> !phone.running());
    }
}
