/*
 * Device services a screen supplies to GameCore: vibration, image loading, backlight and delegate
 * wiring.
 */
import javax.microedition.lcdui.Image;

public interface ScreenHost
{
	public void   vibrate(int frequency, long duration);
	public Image  loadImage(String filename);
	public void   setDelegate(GameCore delegate);
	public void   setLight(int light, int level);
}
