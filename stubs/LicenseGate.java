/*
 * Stand-in for the outside licence service that the game calls but does not ship. It is not the
 * service: it holds no keys and always refuses, so every licensed path of the game stays closed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class LicenseGate {
    private static String notice = "";

    static void start(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isLicensed() {
        return false;
    }

    static boolean isUnlocked(int key) {
        return false;
    }

    static int getTier() {
        return 0;
    }

    static void showNotice(String text, int mode) {
        notice = text;
    }

    static void drawLicenseScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString(notice, 64, 80, Graphics.TOP | Graphics.HCENTER);
    }
}
