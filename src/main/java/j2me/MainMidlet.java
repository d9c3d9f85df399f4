package j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainGameCanvas;

public class MainMidlet extends MIDlet {
	public static MainGameCanvas game;
    
    public MainMidlet() {
        // pauseApp dereferences the static game, so it has to be set here before the MIDlet can
        // ever be paused.
        game = new MainGameCanvas(this);
        this.show(game);
    }
    
    final public void show(Displayable disp) {
    	Display.getDisplay(this).setCurrent(disp);
    }

    public void destroyApp(final boolean flag) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        MainMidlet.game.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Clears the shared canvas reference before telling the platform the MIDlet is finished.
     */
    final public void quit() {
        MainMidlet.game = null;
        notifyDestroyed();
    }

}
