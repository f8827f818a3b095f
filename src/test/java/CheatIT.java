/*
 * Plays a mission on slot 2 and types four cheat codes through Phone.cheat. After each code it
 * reads the game's static state to check the change: ammo, the highest unlocked mission, the
 * invulnerable flag and the guard's strikes, and finally screen 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: the cheats typed in play. */
public class CheatIT extends PhoneTest {
    @Test
    public void cheatsAddAmmoUnlockMissionsToggleImmunityAndComplete() {
        phone.startMission(false, 2);
        // Reflection hands back the array itself, so ammo[1] read after the cheat shows the new
        // count without a second read.
        int[] ammo = (int[]) Phone.field(phone.field("Actor", "localPlayer"), "attackStats");
        phone.cheat("18");
        assertEquals(1, ammo[1]);
        phone.cheat("21");
        assertEquals(4, phone.game("maxUnlockedLevel"));
        phone.cheat("13");
        assertEquals(true, phone.field("Actor", "invulnerable"));
        // Immune, the player stands by the guard through its strikes unhurt.
        phone.walkToTheGuard();
        int health = phone.playerField("health");
        Object guard = ((Object[]) phone.field("Actor", "objects"))[2];
        // Waits for aiState 2, which Phone.meetTheGuard calls the guard's in-reach state. It then
        // lets 24 more frames pass so strikes can land before health is compared.
        Phone.until("the guard to strike", () -> (Integer) Phone.field(guard, "aiState") == 2);
        phone.frames(24);
        assertEquals(health, phone.playerField("health"));
        phone.cheat("13");
        assertEquals(false, phone.field("Actor", "invulnerable"));
        // With the second "13" toggling immunity off, the same guard's next strike must now lower
        // health.
        Phone.until("a wound", () -> phone.playerField("health") < health);
        phone.cheat("19");
        phone.waitScreen(5);
    }
}
