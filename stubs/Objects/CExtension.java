// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Objects;

import Banks.CImageBank;
import java.util.ArrayList;
import java.util.List;

public class CExtension
{
	public int hoFlags;
	/** The conditions pushed, in order, for the runtime's next loop. */
	public final List<Integer> pushedEvents = new ArrayList<>();
	/** The runtime's loop count; this stand-in runs no loop of its own. */
	public int eventCount;
	private final CImageBank imageBank;

	public CExtension(CImageBank imageBank)
	{
		this.imageBank = imageBank;
	}

	public int getEventCount() { return eventCount; }

	public void pushEvent(int code, int param)
	{
		pushedEvents.add(code);
	}

	public CImageBank getImageBank() { return imageBank; }
}
