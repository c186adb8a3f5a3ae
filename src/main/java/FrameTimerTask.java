/*
 * On each timer tick, bumps the shared counter and repaints the game canvas.
 */
import java.util.TimerTask;

final class FrameTimerTask extends TimerTask {
    public final void run() {
        AppTHQplay.bumpCounter();
        AppTHQplay.gameCanvas.renderFrame();
    }
}

