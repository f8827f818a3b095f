/*
 * Starts a mission twice, once through New game and a slot and once through the mission list
 * (gameMode 1). It checks what Game records on entering loading: slot, mode and level, and whether
 * savedLevel then holds the mission or stays -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 5 and 7: starting a mission from the main menu. */
public class NewGameIT extends PhoneTest {
    @Test
    public void newGameWithoutSaveGoesThroughTheSlotMenuToLoading() {
        phone.toMenu(false);
        phone.choose(1);
        phone.waitScreen(16);
        // One DOWN moves the slot menu from slot 0 to slot 1, which selectedSlot and savedSlot
        // must then show.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        assertEquals(1, phone.game("selectedSlot"));
        assertEquals(0, phone.game("gameMode"));
        assertEquals(0, phone.game("levelIndex"));
        // Waits three frames of loading so its updates have run before the save fields are read.
        phone.frames(3);
        assertEquals(0, phone.game("savedLevel"));
        assertEquals(1, phone.game("savedSlot"));
    }

    @Test
    public void missionListRunIsNotSavedAsTheCampaign() {
        phone.toMenu(false);
        phone.choose(2);
        phone.waitScreen(7);
        assertEquals(1, phone.game("gameMode"));
        phone.press(Phone.FIRE);
        phone.waitScreen(16);
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        phone.frames(3);
        assertEquals(-1, phone.game("savedLevel"));
    }
}
