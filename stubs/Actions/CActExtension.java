// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	/** The action's parameters, as the runtime evaluated them. */
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public int getParamExpression(CRun rh, int num) { return (Integer) params[num]; }
	public String getParamExpString(CRun rh, int num) { return (String) params[num]; }
	public int getParamColour(CRun rh, int num) { return (Integer) params[num]; }
}
