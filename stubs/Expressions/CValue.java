// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Expressions;

public class CValue
{
	private Object value;

	public CValue(int value) { this.value = value; }
	public void forceInt(int value) { this.value = value; }
	public void forceString(String value) { this.value = value; }
	public int getInt() { return (Integer) value; }
	public String getString() { return (String) value; }
}
