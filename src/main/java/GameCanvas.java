/*
 * Runs the game loop on its own thread and feeds key events to GameUtil. Each pass ticks the game,
 * then repaints and waits for the frame. Ticks and painting take the canvas lock, so a frame never
 * shows half-updated state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: a tick every 60 ms, then a repaint. Keys become GameUtil key bits: arrows or
 * 2/4/6/8 move, 1 and 3 jump diagonally, 5 or fire attacks, 7 and 9 use the quick slots, * and #
 * the skills.
 */
final class GameCanvas extends Canvas implements Runnable {
    volatile boolean running = true;

    GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                GameUtil.tick();
            }
            repaint();
            // Blocks until paint has run, so the next tick cannot start before this frame is
            // drawn.
            serviceRepaints();
            long left = 60 - (System.currentTimeMillis() - start);
            try {
                // The sleep is never shorter than 10 ms, even when a tick overruns: a 75 ms pass
                // gives left = -15 and still sleeps 10.
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            GameUtil.paint(g);
        }
    }

    protected void sizeChanged(int w, int h) {
        // Camera clamping and drawing use these sizes.
        GameUtil.screenW = w;
        GameUtil.screenH = h;
    }

    protected void keyPressed(int code) {
        GameUtil.press(bitOf(code));
    }

    protected void keyReleased(int code) {
        GameUtil.release(bitOf(code));
    }

    private int bitOf(int code) {
        switch (code) {
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 1048576;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 16384;
            case KEY_STAR:
                return 8192;
            case KEY_POUND:
                return 32768;
        }
        // Number keys are matched first, so only other keys fall through to game actions. An
        // unmapped key gives 0, which press and release ignore.
        switch (getGameAction(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 1048576;
        }
        return 0;
    }
}
