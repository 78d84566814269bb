/*
 * Standard-canvas screen host on which vibration and lights do nothing. Images load through
 * Image.createImage, giving null on any failure, and paint, visibility and key events go straight
 * to the GameCore delegate, which must be set first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlainCanvas extends Canvas
implements ScreenHost
{
	public void vibrate(int frequency, long duration) { }

	public Image loadImage(String filename)
	{
		try
		{
			return Image.createImage(filename);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void setLight(int light, int level) { }
	
	public void setDelegate(GameCore d)
	{
		delegate = d;
	}

	public void paint(Graphics g) { delegate.render(g); }
	public void showNotify()      { delegate.onShow(); }
	public void hideNotify()      { delegate.onHide(); }
	public void keyPressed(int k) { delegate.onKeyPressed(k); }
	public void keyReleased(int k){ delegate.onKeyReleased(k); }

	private GameCore delegate;
}
