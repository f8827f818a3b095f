import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12 and 13: loading a mission and playing it. */
public class MissionIT extends PhoneTest {
    /** Loading shows the mission and a bar that fills; the level files parse into map and objects. */
    @Test
    public void loadingFillsTheBarAndOpensTheMissionWithItsCurtain() {
        phone.toMenu(false);
        phone.choose(1);
        phone.waitScreen(16);
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        assertTrue(((String) phone.field("Game", "infoText")).startsWith("SLIP INTO THE DOCKS."));
        int last = -1;
        boolean barShown = false;
        while (phone.screen() == 2) {
            int progress = phone.game("transitionProgress");
            assertTrue(progress >= last);
            last = progress;
            barShown |= progress > 10 && phone.pixel(31, 152) == 0xff0000;
            phone.frames(1);
        }
        assertTrue(barShown);
        assertEquals(3, phone.screen());
        assertTrue(phone.game("transitionProgress") > 0);
        Phone.until("the curtain", () -> phone.game("transitionProgress") <= 0);
        // Layer 0 of the map: 40 by 24 tiles, a border and two inner walls; layer 1 adds nothing.
        assertEquals(40, phone.game("mapWidthTiles"));
        assertEquals(24, phone.game("mapHeightTiles"));
        byte[] mask = (byte[]) phone.field("Game", "compositeMask");
        assertEquals(0x0C, mask[5 * 40 + 12]);
        assertEquals(0x0C, mask[23 * 40 + 20]);
        assertEquals(0, mask[5 * 40 + 13]);
        // The records: the player, a guard, a pickup, and the goal zone waiting switched off.
        assertEquals(phone.field("Actor", "player"), phone.object(0));
        assertEquals(100, Phone.field(phone.object(2), "typeId"));
        assertEquals(30, Phone.field(phone.object(2), "health"));
        assertEquals(25, Phone.field(phone.object(3), "typeId"));
        assertFalse((Boolean) Phone.field(phone.object(9), "active"));
        assertEquals(32, phone.player()[0]);
    }

    @Test
    public void arrowsAndDigitsWalkWallsBlockAndTheCameraFollows() {
        phone.startMission(false, 0);
        phone.walk(Phone.LEFT, () -> phone.player()[0] <= 20);
        phone.hold(Phone.LEFT, 6);
        assertEquals(11, phone.player()[0]);
        phone.walk('6', () -> phone.player()[0] >= 150);
        assertTrue(phone.game("cameraX") > 50);
        int[] before = phone.player();
        phone.hold('3', 4);
        int[] after = phone.player();
        assertTrue(after[0] > before[0] && after[1] < before[1]);
        phone.hold(Phone.DOWN, 10);
        int bottom = phone.player()[1];
        phone.hold(Phone.DOWN, 3);
        assertEquals(bottom, phone.player()[1]);
        assertTrue(bottom > 175 && bottom < 184);
        // An object in view is live; out of view it leaves the live list, as the guard's gate
        // does when the player walks back.
        Object gate = phone.object(8);
        phone.walk(Phone.RIGHT, () -> phone.live(gate));
        phone.walk(Phone.LEFT, () -> phone.player()[0] <= 40);
        assertTrue((Boolean) Phone.field(gate, "active"));
        assertFalse(phone.live(gate));
    }

    @Test
    public void pickupsHintAndCheckpointAlongTheWay() {
        phone.startMission(false, 0);
        assertEquals(200, phone.playerField("health"));
        // The HUD: the health bar and the two counters under the view.
        assertEquals(3014400, phone.pixel(16, 147));
        phone.walk(Phone.RIGHT, () -> phone.player()[0] >= 70);
        assertEquals(220, phone.playerField("health"));
        int[] ammo = (int[]) Phone.field(phone.field("Actor", "localPlayer"), "attackStats");
        assertEquals(1, ammo[1]);
        phone.frames(1);
        assertEquals(1, phone.game("lastScoreShown"));
        phone.walk(Phone.RIGHT, () -> phone.player()[0] >= 95);
        assertEquals("PRESS * TO AIM,\n5 TO THROW.", phone.field("Game", "toastText"));
        assertTrue(phone.game("toastTimer") > 0);
        phone.walk(Phone.RIGHT, () -> phone.field("Game", "saveBuffer") != null);
        int[] checkpoint = (int[]) phone.field("Game", "saveBuffer");
        assertEquals(phone.player()[0], checkpoint[0] >> 8, 6);
        assertEquals(160, checkpoint[1] >> 8);
        assertEquals("CHECKPOINT REACHED.", phone.field("Game", "toastText"));
    }

    @Test
    public void triggerZoneRunsTheScriptsCameraScroll() {
        phone.startMission(false, 0);
        phone.walk(Phone.RIGHT, () -> phone.game("scriptActive") == 1);
        assertEquals(1, phone.game("cameraMode"));
        Phone.until("the scroll", () -> phone.game("cameraX") == 192 && phone.game("cameraY") == 0);
        Phone.until("the script to end", () -> phone.game("scriptActive") == 0);
        Phone.until("the camera back on the player", () -> phone.game("cameraY") > 0);
    }

    /**
     * The guard sees the player come up the corridor, leaves its post to meet him and strikes;
     * one strike fells him. A gate in an odd mode waits until its guard has left play.
     */
    @Test
    public void guardStrikesThePlayerAndFallsToAStrike() {
        phone.startMission(false, 0);
        Object guard = phone.object(2);
        Object goal = phone.object(9);
        ((int[]) Phone.field(phone.object(8), "params"))[0] = 1;
        phone.meetTheGuard(2);
        assertTrue(((int[]) Phone.field(guard, "position"))[0] >> 8 < 260);
        int health = phone.playerField("health");
        Phone.until("a strike", () -> phone.playerField("health") < health);
        assertFalse((Boolean) Phone.field(goal, "active"));
        phone.strikeTheGuard();
        Phone.until("the gate to switch the goal on", () -> (Boolean) Phone.field(goal, "active"));
    }

    /**
     * '*' aims at the guard coming over, fire throws the picked-up item, which lands and explodes
     * on the guard.
     */
    @Test
    public void aimedThrowExplodesWithSoundShakeAndDamage() {
        phone.startMission(true, 0);
        phone.meetTheGuard(10);
        phone.press(Phone.STAR);
        Phone.until("aim mode", () -> (Boolean) phone.field("Actor", "aimMode"));
        assertEquals(phone.object(2), phone.field("Actor", "currentTarget"));
        phone.press(Phone.FIRE);
        Phone.until("the throw", () -> !(Boolean) phone.field("Actor", "aimMode"));
        int[] ammo = (int[]) Phone.field(phone.field("Actor", "localPlayer"), "attackStats");
        assertEquals(0, ammo[1]);
        Phone.until("the explosion", () -> phone.game("currentTrack") == 3);
        assertTrue(phone.game("shakeActive") == 1);
        Phone.until("the guard to fall", () -> phone.game("kills") == 1);
        assertEquals(0, Phone.field(phone.object(2), "health"));
    }
}
