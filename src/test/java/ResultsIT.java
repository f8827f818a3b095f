/*
 * Drives the game through the PhoneTest harness to check mission completion: the score, rank and
 * unlocks the results screen records, where select and the right soft key lead, the run through
 * all five missions to the ending, and that a replay keeps the higher best score. The two helpers
 * are shared by every test: results waits until the results screen has finished its transition
 * before anything is read or pressed, and best reads one entry of the game's bestScores table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: completing missions, the results, the next mission and the ending. */
public class ResultsIT extends PhoneTest {
    /**
     * Indexes bestScores by slot first, then by mission.
     */
    private int best(int slot, int mission) {
        return ((int[][]) phone.field("Game", "bestScores"))[slot][mission];
    }

    private void results() {
        phone.waitScreen(5);
        // Reaching screen 5 is not enough, because the split title is still moving until
        // transitionProgress drops to 0. One more frame then passes before pixels are read or keys
        // pressed.
        Phone.until("the split title", () -> phone.game("transitionProgress") <= 0);
        phone.frames(1);
    }

    @Test
    public void goalZoneOpensTheResultsAndSelectLoadsTheNextMission() {
        phone.startMission(true, 1);
        phone.meetTheGuard(2);
        phone.strikeTheGuard();
        // On through the gap by the guard's post and down to the exit.
        phone.walkToTheGuard();
        phone.walk(Phone.DOWN, () -> phone.player()[1] >= 160);
        phone.walk(Phone.RIGHT, () -> phone.screen() != 3);
        phone.waitScreen(5);
        assertEquals(0, phone.game("currentTrack"));
        assertTrue(phone.playing(0));
        results();
        // Score: 50 a kill times the slot, 5000 less 10 a second, 500 for no death.
        long seconds = ((Long) phone.field("Game", "playTime")) / 1000;
        // Integer division truncates playTime to whole seconds. For example, 42 seconds expects 50
        // + 5000 - 420 + 500 = 5130 in slot 1, mission 0.
        assertEquals(50 + 5000 - 10 * seconds + 500, best(1, 0));
        assertEquals(3, phone.game("rank"));
        for (int star = 0; star < 4; star++)
            assertEquals(star < 3, phone.pixel(115 - 8 * star, 105) == 0xf8fc00);
        assertEquals(1, phone.game("savedLevel"));
        assertEquals(1, phone.game("maxUnlockedLevel"));
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        assertEquals(1, phone.game("levelIndex"));
        phone.waitScreen(3);
    }

    @Test
    public void backFromTheResultsReturnsToTheMainMenuWithContinue() {
        phone.startMission(false, 0);
        phone.cheat("19");
        results();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
        assertEquals(1, phone.game("hasSavedGame"));
        assertEquals(0, phone.game("menuSelection"));
    }

    /** The fifth mission's select leads to the ending and, without a licence, to the help pages. */
    @Test
    public void theLastMissionLeadsToTheEndingAndTheHelpPages() {
        phone.startMission(false, 0);
        // After each cheat the test waits for the results screen and presses select. Only the
        // first four missions return to play; the fifth leads to screen 22.
        for (int mission = 0; mission < 5; mission++) {
            assertEquals(mission, phone.game("levelIndex"));
            phone.cheat("19");
            results();
            phone.press(Phone.FIRE);
            if (mission < 4)
                phone.waitForPlay();
        }
        phone.waitScreen(22);
        // After all five missions both values stop at 4, the index of the last mission.
        assertEquals(4, phone.game("maxUnlockedLevel"));
        assertEquals(4, phone.game("savedLevel"));
        phone.press(Phone.FIRE);
        phone.waitScreen(17);
        // Text 8 is the help title, reached because the stub licence check always refuses.
        assertEquals(phone.text(8), phone.field("Game", "infoTitle"));
    }

    /** A replay from the mission list keeps the better best score and the unlocked count. */
    @Test
    public void bestScoreIsReplacedOnlyByAHigherOneAndUnlocksNeverShrink() throws InterruptedException {
        phone.startMission(false, 0);
        phone.cheat("19");
        results();
        int first = best(0, 0);
        assertTrue(first > 5000);
        phone.press(Phone.FIRE);
        phone.waitForPlay();
        phone.cheat("19");
        results();
        // Two completed missions give an unlocked count of 2.
        assertEquals(2, phone.game("maxUnlockedLevel"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
        // Picks the third main-menu entry, the mission list, and then its first mission.
        phone.choose(2);
        phone.waitScreen(7);
        phone.press(Phone.FIRE);
        phone.waitScreen(16);
        phone.press(Phone.FIRE);
        phone.waitForPlay();
        // Makes the replay last over 2 seconds, so by the time term its score is at least 20 below
        // the first run's.
        Thread.sleep(2500);
        phone.cheat("19");
        results();
        assertTrue(((Long) phone.field("Game", "playTime")) > 2000);
        assertEquals(first, best(0, 0));
        assertEquals(2, phone.game("maxUnlockedLevel"));
    }
}
