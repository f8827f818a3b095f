import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: dying, and the death menu's retry, restart and quit. */
public class DeathIT extends PhoneTest {
    /** On the hard slot (200 health at most) the guard's strikes kill a player who stands by. */
    private void dieAtTheGuard(boolean sound) {
        phone.walkToTheGuard();
        Phone.until("the death menu", () -> phone.screen() == 4);
        assertEquals(sound ? 1 : -1, phone.game("currentTrack"));
        assertEquals(sound, phone.playing(1));
        assertTrue(phone.game("transitionProgress") > 0);
        Phone.until("the split title", () -> phone.game("transitionProgress") <= 0);
        phone.frames(1);
    }

    @Test
    public void retryRestartsFromTheCheckpointAndCountsADeath() {
        phone.startMission(true, 2);
        dieAtTheGuard(true);
        int[] checkpoint = (int[]) phone.field("Game", "saveBuffer");
        phone.press(Phone.FIRE);
        phone.waitScreen(3);
        assertEquals(1, phone.game("deaths"));
        assertEquals(checkpoint[0] >> 8, phone.player()[0]);
        assertEquals(160, phone.player()[1]);
        // Taken before the checkpoint: the pickups and the checkpoint itself stay gone.
        assertNull(phone.object(3));
        assertNull(phone.object(4));
        assertNull(phone.object(6));
        assertNotNull(phone.object(7));
        assertEquals(30, Phone.field(phone.object(2), "health"));
        assertEquals(200, phone.playerField("health"));
    }

    @Test
    public void restartAndQuitAskFirst() {
        phone.startMission(false, 2);
        dieAtTheGuard(false);
        phone.confirm(2, false);
        phone.waitScreen(4);
        phone.confirm(1, true);
        phone.waitScreen(3);
        assertNull(phone.field("Game", "saveBuffer"));
        assertEquals(32, phone.player()[0]);
        assertNotNull(phone.object(3));
    }
}
