/*
 * PrintWriter subclass that adds no behaviour; each constructor passes its writer or stream, and
 * the optional auto-flush flag, straight to PrintWriter.
 */
package org.torlaren.system;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class OutputWrapper extends PrintWriter
{
	public OutputWrapper(Writer out)
	{
		super(out);
	}

	public OutputWrapper(Writer out,boolean autoFlush)
	{
		super(out,autoFlush);
	}

	public OutputWrapper(OutputStream out)
	{
		super(out);
	}

	public OutputWrapper(OutputStream out,boolean autoFlush)
	{
		super(out,autoFlush);
	}
}
