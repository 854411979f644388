/*
 * Timer task that calls updateGame on each tick, skipping that tick while the canvas's paintBusy
 * is set.
 */
import java.util.TimerTask;

class TickTask extends TimerTask {

    private GameCanvas screen;
    
    public TickTask(GameCanvas screen) {
        this.screen = screen;
    }
    
    public void run() {
        if (!screen.paintBusy)
            screen.updateGame();
    }
    
}
