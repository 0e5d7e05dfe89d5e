/*
 * Extracts one zip stream into a directory on a worker thread, writing each entry and adding byte
 * counts to the shared ZipUtils progress. Entries that resolve outside the allowed base are logged
 * and skipped. However run ends, the worker marks itself dead and calls ZipUtils.removeThread, so
 * the last worker can report completion.
 */
package com.galvidex.sdk.util.zip;

import com.galvidex.sdk.util.UnityCallback;
import com.qz.sdk.log.GameLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyZipThread implements Runnable
{
	private InputStream inputStream;
	private String descDir;
	private String m_name;
	/**
	 * Volatile because setStop is called from another thread; the loop checks it once per entry,
	 * so a stop only takes effect after the current entry is fully written.
	 */
	private volatile boolean m_stop;
	private boolean m_dead;
	private static final int buffer = 2048;

	public MyZipThread(InputStream fis, String descDir, String name)
	{
		this.inputStream = fis;
		this.descDir = descDir;
		this.m_name = name;
		m_stop = false;
		m_dead = false;
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			try
			{
				decompression();
			}
			catch (Exception e)
			{

			}
			// Reached on success, failure or stop, because exceptions from decompression are
			// swallowed; without removeThread here the batch would never be reported finished.
			inputStream = null;
			m_dead = true;
			ZipUtils.removeThread(this);
		}
	}

	public void setStop(boolean stop)
	{
		m_stop = stop;
	}

	public boolean isAlive()
	{
		return !m_dead;
	}

	/**
	 * The base is the current directory for an empty dir, dir itself when it ends with a
	 * separator, and otherwise dir's parent, because fullPath is built by plain concatenation: dir
	 * '/data/out' plus 'a.txt' gives '/data/outa.txt', which lies under '/data'. Canonical paths
	 * resolve '..', so with dir '/data/out/' the entry '../../x' becomes '/x' and is skipped.
	 */
	private static boolean isInsideDir(String dir, File target) throws IOException
	{
		File base;
		if (dir.length() == 0)
		{
			base = new File(".");
		}
		else if (dir.endsWith("/") || dir.endsWith(File.separator))
		{
			base = new File(dir);
		}
		else
		{
			File absolute = new File(dir).getAbsoluteFile();
			base = absolute.getParentFile() != null ? absolute.getParentFile() : absolute;
		}
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
		{
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	void decompression()
	{
		File fileDir = new File(descDir);
		if (!fileDir.exists())
		{
			fileDir.mkdirs();
		}

		BufferedOutputStream bos = null;
		FileOutputStream out = null;
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(inputStream);
			synchronized (ZipUtils.m_pProgress)
			{
				// Adds this stream's available() estimates to the batch totals, which keep growing
				// across every stream started since the last reset.
				ZipUtils.m_pProgress.inputSize += inputStream.available();
				ZipUtils.m_pProgress.totalSize += zis.available();
			}

			while (!m_stop)
			{
				ZipEntry entry = zis.getNextEntry();
				if (entry == null)
					break;

				byte[] data = new byte[buffer];
				String szName = entry.getName();
				int nLastSlash = szName.lastIndexOf("/");
				boolean bHasParentDir = (nLastSlash != -1);

				String fullPath = descDir + szName;
				fullPath = fullPath.replaceAll("\\*", "/");
				int count;

				if (!isInsideDir(descDir, new File(fullPath)))
				{
					GameLog.e("ZipName:" + m_name + " skip entry:" + szName);
					continue;
				}

				if (entry.isDirectory())
				{
					File fileTemp = new File(fullPath);
					if (!fileTemp.exists())
					{
						fileTemp.mkdirs();
					}
				}
				else
				{
					File file = new File(fullPath);
					// Parent directories are made from the text before the last '/', because an
					// archive can list a file without a directory entry for it.
					if (!file.exists() && bHasParentDir)
					{
						String szPath = fullPath.substring(0,
								fullPath.lastIndexOf("/"));
						File fileTemp = new File(szPath);
						if (!fileTemp.exists())
						{
							fileTemp.mkdirs();
						}
					}

					file.createNewFile();

					out = new FileOutputStream(file);

					bos = new BufferedOutputStream(out, buffer);
					while ((count = zis.read(data)) > -1)
					{
						bos.write(data, 0, count);
						synchronized (ZipUtils.m_pProgress)
						{
							ZipUtils.m_pProgress.sizeDecompressed += count;
						}
					}
					bos.flush();
					bos.close();
					out.close();

				}

			}
		}
		catch (IOException e)
		{
			// Code 100 marks a read or write failure; the zip name goes into the progress error
			// list and the message goes to UnityCallback.
			ZipUtils.m_pProgress.setErrorCode(100, m_name);
			String errorInfo = "ZipName:" + m_name + "Error:" + e;
			GameLog.e(errorInfo);
			UnityCallback.onException(errorInfo);
		}
		finally
		{
			try
			{

				if (bos != null)
				{
					bos.close();
				}
				if (out != null)
				{
					out.close();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (zis != null)
				{
					zis.close();
				}
			}
			catch (Exception e)
			{
				// Code 101 marks a failure while closing streams and overwrites any earlier code.
				ZipUtils.m_pProgress.setErrorCode(101, m_name);
				String errorInfo = "ZipName:" + m_name + "Error:" + e;
				GameLog.e(errorInfo);
				UnityCallback.onException(errorInfo);
			}
		}
	}
}
