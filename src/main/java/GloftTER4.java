import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTER4 extends MIDlet {
	public static Game screen = null;

	public static GloftTER4 instance;

	public static Display display = null;

	/**
	 * Constructor stores the single MIDlet instance and its Display so static code such as quit()
	 * can reach them.
	 */
	public GloftTER4() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		//called when the application is starting up, after creating the required MIDlet object (in this case, one object)
		if (screen == null) {
			screen = new Game();
		}
		display.setCurrent(screen);
	}

	public final void pauseApp() {
		//called when the application is to pause its action and release system resources (e.g. to answering incoming calls)
	}

	public final void destroyApp(boolean flag) {
		//called when the application is to close
	}

	public static void quit() {
		instance.notifyDestroyed();
		instance = null;
	}

}
