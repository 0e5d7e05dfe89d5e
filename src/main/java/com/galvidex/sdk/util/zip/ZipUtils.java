/*
 * Runs zip extraction asynchronously, mainly for the app's bundled asset zips, with one
 * MyZipThread per archive. Every worker shares one MyZipProgress and one registry list. When the
 * list becomes empty, the batch is marked finished and any pending finish callback fires. Callers
 * can poll progress as JSON, check whether work is running, or ask for a stop that is reported
 * through a callback once the last worker exits.
 */
package com.galvidex.sdk.util.zip;

import android.content.Context;

import com.galvidex.sdk.util.UnityCallback;
import com.galvidex.sdk.util.action.IAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ZipUtils
{
	private static final int buffer = 2048;
	private static IAction m_finishCallback;
	protected static MyZipProgress m_pProgress = new MyZipProgress();
	/**
	 * Stays null until the first extraction starts; the code that reads it checks for null first.
	 */
	private static ArrayList<MyZipThread> m_lstZipThread;

	public static String getDecompressionProgress()
	{
		return m_pProgress.toString();
	}

	/**
	 * Resets the counters only when no worker is registered, so a zip started while others run
	 * adds to the same totals instead of wiping them.
	 */
	private static void initProgress()
	{
		if (m_lstZipThread == null)
		{
			m_lstZipThread = new ArrayList<MyZipThread>();
		}
		else if (m_lstZipThread.size() > 0)
		{
			// 暂时不处理：另有线程正在解压zip文件.
			return;
		}
		m_pProgress.init();
	}

	protected static void addThread(MyZipThread thread)
	{
		synchronized (m_lstZipThread)
		{
			m_lstZipThread.add(thread);
		}
	}

	/**
	 * Runs on the worker thread, or with null from decompressionAllZips. The finish callback fires
	 * once, for the last thread, and is then cleared.
	 */
	protected static void removeThread(MyZipThread thread)
	{
		synchronized (m_lstZipThread)
		{
			m_lstZipThread.remove(thread);
			if (m_lstZipThread.size() <= 0)
			{
				m_pProgress.finished = true;
				if (m_finishCallback != null)
				{
					m_finishCallback.action();
					m_finishCallback = null;
				}
			}
			else
			{
				m_pProgress.finished = false;
			}
		}
	}

	public static boolean isOnDecompression()
	{
		return m_lstZipThread != null && m_lstZipThread.size() > 0;
	}

	public static void stopDecompression(IAction callback)
	{
		synchronized (ZipUtils.class)
		{
			if (m_lstZipThread != null)
			{
				synchronized (m_lstZipThread)
				{
					if (m_lstZipThread.size() > 0)
					{
						// Replaces any pending finish callback, including the one set by
						// decompressionAllZips, so only this stop callback fires when the last
						// worker exits.
						m_finishCallback = callback;
						for (MyZipThread thread : m_lstZipThread)
						{
							thread.setStop(true);
						}
						return;
					}
				}
			}
			// Nothing is being decompressed: report completion right away
			callback.action();
		}
	}

	public static void decompressionAllZips(Context context, String toDir)
	{
		String[] names;
		try
		{
			// Only names listed directly under the asset folder 'Android' that contain '.zip' are
			// extracted, each by its own worker.
			names = context.getResources().getAssets().list("Android");
			int nZipFileCount = 0;
			if (names != null && names.length > 0)
			{

				File file = new File(toDir);
				if (!file.exists())
				{
					file.mkdirs();
				}

				for (String name : names)
				{
					String fullPath = "Android" + File.separator + name;
					if (name.contains(".zip"))
					{
						nZipFileCount++;
						ZipUtils.decompressionAsync(context, fullPath, toDir);
					}
				}
			}
			if (nZipFileCount > 0)
			{
				m_finishCallback = new IAction()
				{
					@Override
					public void action()
					{
						UnityCallback.onDecompressFinished(m_pProgress
								.toString());
					}
				};
				// Threads that all ended before this point found no callback; it then runs here.
				if (m_lstZipThread != null && !isOnDecompression())
				{
					removeThread(null);
				}
			}
			else
			{
				// With no zips and nothing running, the progress is reset and reported finished at
				// once; if other work is running, nothing is reported here.
				if (!isOnDecompression())
				{
					m_pProgress.init();
					m_pProgress.finished = true;
					UnityCallback.onDecompressFinished(m_pProgress.toString());
				}
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			UnityCallback.onException("Error UnZip Dir:" + toDir);
			UnityCallback.onException(e.toString());
		}
	}

	public static void decompressionAsync(Context context, String ZipFileName,
			String UnZipDir)
	{

		try
		{
			InputStream is = context.getResources().getAssets().open(ZipFileName);
			if (is != null)
			{
				decompressionAsync(is, UnZipDir, ZipFileName);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			UnityCallback.onException("Error UnZip:" + ZipFileName + "  Dir:"
					+ UnZipDir);
			UnityCallback.onException(e.toString());
		}
	}

	public static void decompressionAsync(InputStream fis, String descDir,
			String name)
	{
		initProgress();

		MyZipThread zipThread = new MyZipThread(fis, descDir, name);
		// Registered before it starts, so that a quick thread's removeThread finds it.
		addThread(zipThread);
		new Thread(zipThread).start();
	}
}
