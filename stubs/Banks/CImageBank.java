// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Banks;

import java.util.HashMap;

public class CImageBank
{
	/** The images the runtime was given, by handle. */
	public final HashMap<Short, CImage> images = new HashMap<>();

	/** Hands out a copy, as the caller destroys what it gets. */
	public CImage getImageFromHandle(short handle)
	{
		CImage image = images.get(handle);
		return image == null ? null : new CImage(image.getWidth(), image.getHeight(), image.getRawPixels().clone());
	}
}
