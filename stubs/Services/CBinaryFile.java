// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The object's stored data. */
public class CBinaryFile
{
	private final ByteBuffer data;

	public CBinaryFile(byte[] data)
	{
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort() { return data.getShort(); }

	/** Reads n bytes: a string that ends at its first zero byte. */
	public String readString(int n)
	{
		byte[] bytes = new byte[n];
		data.get(bytes);
		int end = 0;
		while (end < n && bytes[end] != 0) end++;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}
}
