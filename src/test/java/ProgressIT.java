import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 5, 6, 11 and 17: the saved campaign, Continue, and what a restart brings back. */
public class ProgressIT extends PhoneTest {
    /** Starts a campaign on a slot, then leaves it for the main menu through the pause menu. */
    private void leaveAStartedCampaign(int slot) {
        phone.startMission(false, slot);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(9);
        phone.confirm(4, true);
        phone.waitScreen(12);
    }

    /** Exits through the main menu and starts the MIDlet again; returns the record it saved. */
    private byte[] exitAndRestart() throws Exception {
        phone.confirm(7, true);
        phone = Phone.restart();
        RecordStore store = RecordStore.openRecordStore("GR", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        phone.toMenu(false);
        return record;
    }

    @Test
    public void continueResumesTheSavedMissionAndSlot() {
        leaveAStartedCampaign(2);
        assertEquals(1, phone.game("hasSavedGame"));
        assertEquals(0, phone.game("menuSelection"));
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        assertEquals(0, phone.game("levelIndex"));
        assertEquals(2, phone.game("selectedSlot"));
        phone.waitForPlay();
    }

    @Test
    public void newGameOverASaveAsksFirstAndYesForgetsIt() {
        leaveAStartedCampaign(0);
        phone.confirm(1, false);
        phone.waitScreen(12);
        phone.confirm(1, true);
        phone.waitScreen(16);
        assertEquals(-1, phone.game("savedLevel"));
        assertEquals(0, phone.game("maxUnlockedLevel"));
    }

    /** Record store "GR" brings back the saved mission, the unlocked missions and best scores. */
    @Test
    public void aRestartBringsBackTheSavedProgress() throws Exception {
        phone.startMission(true, 1);
        phone.cheat("19");
        phone.waitScreen(5);
        int best = ((int[][]) phone.field("Game", "bestScores"))[1][0];
        Phone.until("the split title", () -> phone.game("transitionProgress") <= 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
        byte[] record = exitAndRestart();
        assertEquals(1, record[1]);
        assertEquals(1, phone.game("hasSavedGame"));
        assertEquals(1, phone.game("savedLevel"));
        assertEquals(1, phone.game("savedSlot"));
        assertEquals(1, phone.game("maxUnlockedLevel"));
        assertEquals(best, ((int[][]) phone.field("Game", "bestScores"))[1][0]);
        assertEquals(-9999, ((int[][]) phone.field("Game", "bestScores"))[1][1]);
    }

    /** A campaign with no saved mission yet stores -1, which reads back as no Continue entry. */
    @Test
    public void noSavedMissionRoundTripsAsMinusOne() throws Exception {
        phone.toMenu(false);
        phone.choose(1);
        phone.waitScreen(16);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitScreen(12);
        assertEquals(0, phone.game("gameMode"));
        assertEquals(-1, exitAndRestart()[4]);
        assertEquals(1, phone.game("hasProgress"));
        assertEquals(-1, phone.game("savedLevel"));
        assertEquals(0, phone.game("hasSavedGame"));
        assertEquals(1, phone.game("menuSelection"));
    }
}
