import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility functions for image loading and scaling.
 */
public class ImageTiler
{
	/**
	 * Loads an image from the specified file, using the underlying screen host
	 */
	public static final Image loadImage(String filename)
	{
		return GameCore.screenHost.loadImage(filename);
	}
	
	/**
	 * Scales an image to the specified target size
	 * @param source Source image to scale
	 * @param targetWidth Desired target width
	 * @param targetHeight Desired target height
	 * @param exact If true, the result is cut to precisely the specified size
	 * @return Scaled image
	 */
	public static Image scaleImage(Image source, int targetWidth, int targetHeight, boolean exact)
	{
		int originalWidth  = source.getWidth();
		int originalHeight = source.getHeight();
		Image result       = null;
		// The source sits at the bottom of the taller working image, so the second pass reads from
		// the vertShift rows.
		int vertShift      = 0; // Vertical tile position
		int totalHeight    = Math.max(originalHeight, targetHeight);
			
		result = Image.createImage(targetWidth, totalHeight);
		Graphics g = result.getGraphics();
		
		// Step is source pixels per target pixel with 12 fractional bits; shrinking rounds up so
		// the last column still maps inside the source.
		int widthStep = (targetWidth <= originalWidth) ?
			(((originalWidth + 1) << 12) - 1) / targetWidth :
			(originalWidth << 12) / targetWidth;
		
		// Vertical tile position
		vertShift = totalHeight - originalHeight;
		
		// Draw the original image stretched across the whole width
		for (int x = 0; x < targetWidth; ++x)
		{
			// Step of image scaling
			int originX = (x * widthStep) >> 12;
			// Draws 1 at a time along display width
			g.setClip(x, 0, 1, totalHeight);
			// The clip limits drawing to one column, so shifting the source left by originX copies
			// source column originX into column x.
			g.drawImage(source, x - originX, vertShift, Graphics.TOP | Graphics.LEFT);
		}
		
		// Now scale the result vertically to match the target height
		int heightStep = (targetHeight <= originalHeight) ?
			(((originalHeight + 1) << 12) - 1) / targetHeight :
			(originalHeight << 12) / targetHeight;
		
		// Draw the partially stretched result vertically
		for (int y = 0; y < targetHeight; ++y)
		{
			// Step of image scaling.
			// Offset with the vertical offset of sprite
			// to avoid misalignments
			int originY = (y * heightStep) >> 12;
			originY = originY + vertShift;
			// Draws 1 at a time along display height
			g.setClip(0, y, targetWidth, 1);
			// Reads and writes the same image; rows go top to bottom, so when shrinking every
			// source row at or below y is still untouched.
			g.drawImage(result, 0, y - originY, Graphics.TOP | Graphics.LEFT);
		}
		
		// If an exact sized image has been requested
		// and we're not at that size now, copies into one of that size
		if (exact &&
			(result.getWidth() != targetWidth || result.getHeight() != targetHeight))
		{
			Image original = result;
			result = Image.createImage(targetWidth, targetHeight);
			g = result.getGraphics();
			g.drawImage(original, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		return result;
	}
	
}
