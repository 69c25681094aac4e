package com.garsazo.dotama.bootstrap;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * Holds the single GameScreen for the MIDlet's lifetime; destroyApp releases it and clears the
 * static references.
 */
public class AEEMidlet extends MIDlet {

    public static AEEMidlet instance;
    private static GameScreen engine;

    public AEEMidlet() {
        instance = this;
        engine = new GameScreen();
    }

    /** The screen painted its logo before the host showed it, so it is shown again now. */
    public void startApp() {
        if (engine != null) {
            engine.repaint();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameScreen.release();
            engine = null;
        }
        instance = null;
        System.gc();
        notifyDestroyed();
    }
}
