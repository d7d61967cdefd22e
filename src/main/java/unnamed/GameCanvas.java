/*
 * Full-screen canvas that hands painting, key changes, visibility changes and resizes to HG and
 * EventFlags, and ignores pointer input.
 */
package unnamed;

import game2.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        HG.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Each key code is marked true on press and false on release.
        EventFlags.markEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        EventFlags.markEvent(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void hideNotify() {
        // Hiding both pauses the app and forces the paused flag; showing only clears the flag.
        HG.instance.pauseApp();
        HG.forcePaused(true);
    }

    protected void showNotify() {
        HG.forcePaused(false);
    }

    protected void sizeChanged(int w, int h) {
        HG.setScreenSize(w, h);
    }
}
