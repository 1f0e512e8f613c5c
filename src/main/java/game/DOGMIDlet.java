package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DOGMIDlet extends MIDlet {

	 /** The Game Object, which contains all the Game Code */
    public static Game game;
	
    public	 static Display display;
    public	 static DOGMIDlet instance = null;
    public	String url;
    
    /**
     * Constructor: creates the game and gets the display
     */
	public DOGMIDlet() {
		super();
		// Set first so instance is non-null for everything that runs during the rest of
		// construction.
		instance 	 = this;
		getURL();
	  	game		 = new Game();
		display		 = Display.getDisplay(this);
			
			Game.vibrationAvailable = false;
	}
	
    /**
     * Start up the MIDlet. Simple as this MIDlet only contains one Canvas, this is the only thing we need to do.
     */
	public void startApp() {
	// Runs again on resume after a pause, showing the same game canvas.
	display.setCurrent(game);
	
	}

    /** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
	public void pauseApp() {

		
	}

    /** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
	public void destroyApp(boolean unconditional) 
	{		
	}

	/**
	 * Call at most once: instance is null afterwards, so a second call throws.
	 */
	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Reads the URL from the application properties
	 */
	public void getURL()
	{
		try
		{
			// Left null when neither the descriptor nor the manifest defines this property.
			url = this.getAppProperty("URL_ECAP_GMG");	
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void gotoURL(String url)
	{
		try
		{
			// Failures are ignored, so the caller gets no signal whether the request was accepted.
			platformRequest(url);
		}
		catch(Exception ex)
		{
		}
		
	}


}
