/*
 * Screen host that drives vibration and the backlight through vendor game classes and loads images
 * without scaling, giving null on an IOException. Paint, visibility and key events pass to the
 * GameCore delegate, which must be set first.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VibraLightCanvas extends Canvas
implements ScreenHost
{
	/**
	 * Frequency is ignored; only the duration, cast to int, is passed on.
	 */
	public void vibrate(int frequency, long duration)
	{
		if (GameCore.vibrationEnabled)
			Vibrator.triggerVibrator((int)duration);
	}

	public Image loadImage(String filename)
	{
		try
		{
			return com.siemens.mp.ui.Image.createImageWithoutScaling(filename);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Any positive level turns the light on; zero or below turns it off.
	 */
	public void setLight(int light, int level)
	{
		if (level > 0)
			Light.setLightOn();
		else
			Light.setLightOff();
	}
	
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
