import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASC2 extends MIDlet {

    // Singleton instance
    static GloftASC2 instance = null;

    // Resources
    static GameCanvas view    = null;
    static Display  display = null;

    public GloftASC2() 
	{
        instance = this;
    }

    public final void startApp() 
	{
        // Reset on every start, whether first launch or resume.
        GameCanvas.overlayFrames = 0;
        if (display == null)
		{
            display = Display.getDisplay(this);
        }
        // The view and its loop thread are created only on the first start; later starts reuse
        // them and call resume instead.
        if (view == null) // start
		{
            view = new GameCanvas();
            display.setCurrent(view);
			Thread loopThread = new Thread(view);
			loopThread.start();
        }
		else
		{ 
			//resume; the view is still current, and setting it again makes the host hide it
            GameCanvas.resume();
        }
    }
	
		
		
    public final void pauseApp() 
	{
        GameCanvas.pause();
		GameCanvas.stopMusic();
    }
	
    public final void destroyApp(boolean flag) 
	{
        notifyDestroyed();
    }


}
