import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the built MIDlet jar in MicroEmulator's headless emulator inside this JVM,
 * presses keys as a player does and reads the game's static state by reflection (the game's
 * classes live in the emulator's MIDlet class loader). It waits on state, never on fixed sleeps.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, HASH = 35;
    private static final long TIMEOUT = 30000;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet from the jar, with a fresh record store in memory. */
    static Phone start() {
        Headless.main(new String[] {System.getProperty("game.jar", "target/game.jar")});
        return waitForMidlet();
    }

    /** Starts the MIDlet again from the emulator's launcher, as a player does after an exit. */
    static Phone restart() {
        until("the launcher's list", () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            return !isGame(MIDletBridge.getCurrentMIDlet()) && access != null
                    && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null;
        });
        DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
        launcher.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, launcher.getCurrent());
        return waitForMidlet();
    }

    private static Phone waitForMidlet() {
        until("the MIDlet to start", () -> isGame(MIDletBridge.getCurrentMIDlet()));
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        until("the game canvas", () -> phone.field("GloftTER4", "screen") != null);
        return phone;
    }

    private static boolean isGame(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().equals("GloftTER4");
    }

    /** True while the MIDlet is the running one (false once it has ended). */
    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    Object field(String className, String name) {
        try {
            Field f = field(midlet.getClass().getClassLoader().loadClass(className), name);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of an object of the game, such as Actor.player's health. */
    static Object field(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int game(String name) {
        Object v = field("Game", name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    int screen() {
        return game("screenId");
    }

    String text(int index) {
        return ((String[]) field("Game", "texts"))[index];
    }

    /** Whether a track's MIDI player is started and its sequencer really running. */
    boolean playing(int track) {
        Object player = ((Object[]) field("Game", "players"))[track];
        return player != null && ((javax.microedition.media.Player) player).getState() == 400
                && ((javax.sound.midi.Sequencer) field(player, "sequencer")).isRunning();
    }

    /** Waits until at least n more frames have been updated. */
    void frames(int n) {
        int target = game("frameCounter") + n;
        until(n + " frames", () -> game("frameCounter") >= target);
    }

    /** From the start to the main menu: the sound prompt answered, then the title. */
    void toMenu(boolean sound) {
        waitScreen(10);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitScreen(11);
        press(FIRE);
        waitScreen(12);
    }

    /** From the start through New game and a slot into play, once the curtain has opened. */
    void startMission(boolean sound, int slot) {
        toMenu(sound);
        choose(1);
        waitScreen(16);
        for (int i = 0; i < slot; i++)
            press(DOWN);
        press(FIRE);
        waitForPlay();
    }

    /** Waits through the loading screen until play has opened its curtain. */
    void waitForPlay() {
        waitScreen(3);
        until("the curtain", () -> game("transitionProgress") <= 0);
    }

    /** Enters a cheat: '#' ends what was typed before, then the digits and '#'. */
    void cheat(String digits) {
        press(HASH);
        for (char digit : digits.toCharArray())
            press(digit);
        press(HASH);
    }

    /** Selects an entry that asks first, then answers yes (left soft key) or no (right). */
    void confirm(int entry, boolean yes) {
        choose(entry);
        waitScreen(21);
        press(yes ? LEFT_SOFT : RIGHT_SOFT);
    }

    /** Walks the missions' path to the guard: along the corridor, up, and through the gap. */
    void walkToTheGuard() {
        walk(RIGHT, () -> player()[0] >= 190);
        walk(UP, () -> player()[1] <= 40);
        walk(RIGHT, () -> player()[0] >= 225 || screen() != 3);
    }

    /**
     * Walks along the corridor and up until the guard, which sees the player coming, is in a
     * state: 10 while it walks over to meet him, 2 once he is in its reach.
     */
    void meetTheGuard(int state) {
        Object guard = object(2);
        walk(RIGHT, () -> player()[0] >= 190);
        walk(UP, () -> (Integer) field(guard, "aiState") == state || player()[1] <= 40);
    }

    /** Strikes until the guard is down: a press while the player reels from a hit is lost. */
    void strikeTheGuard() {
        Object guard = object(2);
        for (int i = 0; i < 20 && (Integer) field(guard, "health") > 0; i++)
            press(FIRE);
        until("the guard to fall", () -> game("kills") == 1);
    }

    /** Whether an object is in the live list, which the game updates each frame. */
    boolean live(Object object) {
        Object[] live = (Object[]) field("Actor", "liveObjects");
        for (int i = 0; i < (Integer) field("Actor", "objectCount"); i++)
            if (live[i] == object)
                return true;
        return false;
    }

    /** The game object of an id in the mission's records. */
    Object object(int id) {
        return ((Object[]) field("Actor", "objects"))[id];
    }

    /** Moves the menu bar down to an entry and selects it. */
    void choose(int entry) {
        for (int i = 0; i < 10 && game("menuSelection") != entry; i++)
            press(DOWN);
        press(FIRE);
    }

    /** The colour of a pixel of the phone's screen, as last painted. */
    int pixel(int x, int y) {
        org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage();
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image)
                .getImage()).getRGB(x, y) & 0xffffff;
    }

    void waitScreen(int id) {
        until("screen " + id + " (now " + screen() + ")", () -> screen() == id);
        frames(1);
    }

    /** Presses and releases keys one after another; the game sees each press in a frame. */
    void press(int... keys) {
        for (int key : keys)
            hold(key, 1);
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(n);
        display.keyReleased(key);
        int target = game("frameCounter") + 1;
        until("a frame", () -> !running() || game("frameCounter") >= target);
    }

    /** The player's position in pixels. */
    int[] player() {
        int[] position = (int[]) field(field("Actor", "player"), "position");
        return new int[] {position[0] >> 8, position[1] >> 8};
    }

    int playerField(String name) {
        return (Integer) field(field("Actor", "player"), name);
    }

    /** Holds a key until the condition holds (as a player walks somewhere), then lets go. */
    void walk(int key, Condition condition) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        try {
            until("the walk", condition);
        } finally {
            display.keyReleased(key);
        }
        frames(1);
    }

    /** Puts another screen in front of the game, as an incoming call does, or the game back. */
    void hide(boolean hidden) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(hidden ? new javax.microedition.lcdui.Form("Call")
                : (Displayable) field("GloftTER4", "screen"));
        until("the switch", () -> game("paused") == (hidden ? 1 : 0));
        // Display events run in order, so once this one has run, hideNotify has finished too.
        boolean[] done = {false};
        display.callSerially(() -> done[0] = true);
        until("the display's events", () -> done[0]);
    }

    /**
     * Ends the game's worker thread so it does not outlive the test: once the canvas is hidden no
     * frame can run, and screen -1 then ends the loop without quitting into the next test's MIDlet.
     */
    void stop() {
        if (!running())
            return;
        hide(true);
        try {
            Class<?> game = midlet.getClass().getClassLoader().loadClass("Game");
            field(game, "gameMode").set(null, -1);
            field(game, "paused").set(null, false);
            field(game, "screenId").set(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
