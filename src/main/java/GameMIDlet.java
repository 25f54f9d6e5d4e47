import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: loads the placeholder art, starts a new game and shows the canvas
 * that runs the loop.
 */
public class GameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the null check keeps a second loop thread and a
        // second new game from starting.
        if (canvas == null) {
            canvas = new GameCanvas();
            // The screen size is needed before newGame, because resetCamera clamps with it.
            GameUtil.screenW = canvas.getWidth();
            GameUtil.screenH = canvas.getHeight();
            GameUtil.loadArt();
            GameUtil.newGame();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop stops after its current tick.
        canvas.running = false;
    }
}
