import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
	public static MainMIDlet instance;


	public static GameCanvas gameScreen = null;
	public static Display display = null;

	public MainMIDlet(){
        // getAppProperty returns null when the descriptor lacks a key, so any of these purchase
        // fields can be null.
        PurchaseRequest.cpId = (this.getAppProperty("cpid"));
        PurchaseRequest.channelId = (this.getAppProperty("channelid"));
        PurchaseRequest.appId = (this.getAppProperty("appid"));
        PurchaseRequest.price = (this.getAppProperty("price"));
        // the WAP gateway's host:port; without the key Downloader keeps its default
        String gateway = this.getAppProperty("gateway");
        if (gateway != null)
            Downloader.gateway = gateway;
        instance = this;
    }
    public void startApp() throws MIDletStateChangeException
    {
        // startApp runs again after a pause; this guard keeps the existing canvas and its state
        // instead of building a new one.
        if (gameScreen == null)
		{
            gameScreen = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
		}
    }
    public void pauseApp(){ 
    	
    }
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException{
        	
    }
}
