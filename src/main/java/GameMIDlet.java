import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet{
	private IslandGame screen; 
	
	public GameMIDlet(){
		screen=new IslandGame( this );
		
	}
    public void pauseApp(){
		return;
	}
	public void startApp()	{
		// Get the Display object for the MIDlet	
		Display display = Display.getDisplay( this );
       	// Set the current Displayable object to the game screen
		display.setCurrent( screen );
		// startApp runs again after each resume, so startThread is called on every start.
		screen.startThread();                 
    }

	 public void exit()	{
             // Stop the game thread before destroyApp calls notifyDestroyed to end the MIDlet.
             screen.stopThread();
         	Display display = Display.getDisplay(this);
		display.setCurrent( null );
         	destroyApp( true );	}
         
	public void destroyApp(boolean unconditional){
                notifyDestroyed();
	}


}
