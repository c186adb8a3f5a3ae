/*
 * Full-screen canvas that forwards visibility changes and key presses to static AppTHQplay
 * handlers and paints each frame through its off-screen Graphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {
    private Graphics graphics;

    GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    protected final void showNotify() {
        AppTHQplay.onShow();
    }

    protected final void hideNotify() {
        AppTHQplay.suspendGame();
    }

    protected final void keyPressed(int keyCode) {
        AppTHQplay.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQplay.onKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Records only that a press happened; the coordinates are ignored.
        AppTHQplay.pointerDown = true;
    }

    protected final void sizeChanged(int w, int h) {
    }

    public final void renderFrame() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        AppTHQplay.paintScreen(this.graphics, getWidth(), getHeight());
        // Copies the off-screen buffer to the display; without it the painted frame never appears.
        flushGraphics();
    }
}

