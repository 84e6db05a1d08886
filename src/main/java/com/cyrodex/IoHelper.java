package com.cyrodex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoHelper
{
	/**
	 * Copies a file, replacing the target when it exists.
	 */
	public static void copyFile(String fromFilePath, String toFilePath) throws IOException
	{
		InputStream in = new FileInputStream(fromFilePath);
		try
		{
			OutputStream out = new FileOutputStream(toFilePath, false);
			try
			{
				copy(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readToEnd(InputStream stream) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(stream, out);
			return out.toString("UTF-8");
		}
		finally
		{
			stream.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}
