import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 15: dying, and the death menu's retry, restart and quit. */
public class DeathIT {
    private Phone phone = Phone.start();

    @After
    public void stop() {
        phone.stop();
    }

    private Object object(int id) {
        return ((Object[]) phone.field("Actor", "objects"))[id];
    }

    /** On the hard slot (200 health at most) the guard's strikes kill a player who stands by. */
    private void dieAtTheGuard(boolean sound) {
        phone.walk(Phone.RIGHT, () -> phone.player()[0] >= 190);
        phone.walk(Phone.UP, () -> phone.player()[1] <= 40);
        phone.walk(Phone.RIGHT, () -> phone.player()[0] >= 225 || phone.screen() != 3);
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
        assertNull(object(3));
        assertNull(object(4));
        assertNull(object(6));
        assertNotNull(object(7));
        assertEquals(30, Phone.field(object(2), "health"));
        assertEquals(200, phone.playerField("health"));
    }

    @Test
    public void restartAndQuitAskFirst() {
        phone.startMission(false, 2);
        dieAtTheGuard(false);
        phone.choose(2);
        phone.waitScreen(21);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(4);
        phone.choose(1);
        phone.waitScreen(21);
        phone.press(Phone.LEFT_SOFT);
        phone.waitScreen(3);
        assertNull(phone.field("Game", "saveBuffer"));
        assertEquals(32, phone.player()[0]);
        assertNotNull(object(3));
    }
}
