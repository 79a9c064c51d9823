// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Banks;

import android.graphics.Bitmap;

public class CImage
{
	private final int width;
	private final int height;
	private int[] pixels;

	public CImage(int width, int height, int[] pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public int[] getRawPixels() { return pixels; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public Bitmap.Config getFormat() { return Bitmap.Config.ARGB_8888; }
	public void destroy() { pixels = null; }
}
