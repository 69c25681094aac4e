package com.garsazo.dotama.bootstrap;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * Holds the single GameScreen for the MIDlet's lifetime; destroyApp releases it and clears the
 * static references.
 */
public class AEEMidlet extends MIDlet {

    public static AEEMidlet instance;
    private static GameScreen screen;

    public AEEMidlet() {
        instance = this;
        screen = new GameScreen();
    }

    /** The screen painted its logo before the host showed it, so it is shown again now. */
    public void startApp() {
        if (screen != null) {
            screen.repaint();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameScreen.release();
            screen = null;
        }
        instance = null;
        System.gc();
        notifyDestroyed();
    }
}
