package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the game screen on first start and exposes the running instance statically for app
 * property lookups.
 */
public class Midlet extends MIDlet {
	private GameScreen canvas;
	public static Midlet instance;
	
	public Midlet(){
		instance=this;
	}
	
	protected void destroyApp(boolean unconditional) {		
	}
	
	protected void pauseApp() {		
	}
	
	protected void startApp() {
		// startApp runs again after every resume, so the screen and its loop thread are built only
		// once.
		if(canvas==null){
			canvas=new GameScreen(Display.getDisplay(this));		
		}
		System.gc();
	}

	public final void quit() {
		try {
			this.destroyApp(true);
		}
		catch (Exception _ex) {
		}
		this.notifyDestroyed();
	}
	
}
