/*
 * Opens the pause menu (screen 9) from play with the right soft key and checks its entries:
 * Resume, Restart and Main menu behind a yes/no prompt, the sound toggle, About, and Exit. The
 * last test puts another screen in front of the MIDlet to check that music stops, play freezes and
 * the game returns on the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the pause menu, and hiding the MIDlet in play. */
public class PauseIT extends PhoneTest {
    /**
     * Waiting for screen 9 makes sure the next key reaches the pause menu rather than play.
     */
    private void pause() {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(9);
    }

    @Test
    public void resumeReturnsToPlayAndRestartAsksThenStartsOver() {
        phone.startMission(false, 0);
        // Walks until a checkpoint fills saveBuffer, so the later restart can be seen to clear it,
        // put the player back at x 32 and bring back object 3.
        phone.walk(Phone.RIGHT, () -> phone.field("Game", "saveBuffer") != null);
        pause();
        phone.press(Phone.FIRE);
        phone.waitScreen(3);
        pause();
        // Answering no keeps the pause menu open; only yes starts over.
        phone.confirm(1, false);
        phone.waitScreen(9);
        phone.confirm(1, true);
        phone.waitScreen(3);
        assertNull(phone.field("Game", "saveBuffer"));
        assertEquals(32, phone.player()[0]);
        assertNotNull(((Object[]) phone.field("Actor", "objects"))[3]);
    }

    @Test
    public void soundEntryTogglesAndAboutOpensAndReturns() {
        phone.startMission(true, 0);
        pause();
        phone.choose(2);
        phone.frames(1);
        assertEquals(0, phone.game("soundOn"));
        assertEquals("SOUND: OFF", phone.field("Game", "soundLabel"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game("soundOn"));
        // Turning sound back on during a mission plays track 2, not the menu's track 0.
        assertEquals(2, phone.game("currentTrack"));
        phone.choose(3);
        phone.waitScreen(20);
        assertEquals(phone.text(7), phone.field("Game", "infoTitle"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(9);
    }

    @Test
    public void mainMenuAsksThenUnloadsTheMission() {
        phone.startMission(false, 0);
        pause();
        phone.confirm(4, false);
        phone.waitScreen(9);
        phone.confirm(4, true);
        phone.waitScreen(12);
        // Both references are null once the mission is unloaded for the main menu.
        assertNull(phone.field("Game", "objectSlots"));
        assertNull(phone.field("Actor", "player"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        phone.startMission(false, 0);
        pause();
        phone.confirm(5, true);
        Phone.until("the MIDlet to end", () -> !phone.running());
    }

    /**
     * An incoming call hides the game: the music stops, and comes back with the game; in play,
     * play freezes, and the game comes back on the pause menu.
     */
    @Test
    public void hidingStopsMusicAndFreezesPlayAndShowingPauses() throws InterruptedException {
        phone.toMenu(true);
        assertTrue(phone.playing(0));
        phone.hide(true);
        assertEquals(-1, phone.game("currentTrack"));
        assertFalse(phone.playing(0));
        phone.hide(false);
        Phone.until("the music to come back", () -> phone.playing(0));
        phone.choose(1);
        phone.waitScreen(16);
        phone.press(Phone.FIRE);
        phone.waitForPlay();
        phone.hide(true);
        // frameCounter is read only after the game is hidden. A second later it must not have
        // moved, and paused must be set.
        int frame = phone.game("frameCounter");
        Thread.sleep(1000);
        assertEquals(frame, phone.game("frameCounter"));
        assertEquals(1, phone.game("paused"));
        phone.hide(false);
        phone.waitScreen(9);
        // Showing the game again opens the pause menu, which has recorded screen 3 as the play
        // screen to return to.
        assertEquals(3, phone.game("returnScreenId"));
    }
}
