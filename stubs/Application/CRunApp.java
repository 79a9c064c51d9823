// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Application;

public class CRunApp
{
	public int hdr2Options;
}
