/*
 * Holds counters shared by a batch of zip extractions: byte totals, the latest error code, a
 * finished flag and the names of zips that failed. Workers add to the counters and record errors,
 * and toString turns everything into one JSON string for reporting.
 */
package com.galvidex.sdk.util.zip;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyZipProgress
{
	public long inputSize;
	public long totalSize;
	public long sizeDecompressed;
	public int errorCode;
	public boolean finished;
	/**
	 * Gains one name for each setErrorCode call with a positive code; duplicates are kept, and
	 * init empties it.
	 */
	private ArrayList<String> m_lstErrorZip = new ArrayList<String>();

	public MyZipProgress()
	{
		init();
	}

	public synchronized void init()
	{
		inputSize = 0;
		totalSize = 0;
		sizeDecompressed = 0;
		errorCode = 0;
		finished = false;
		m_lstErrorZip.clear();
	}

	public void setErrorCode(int nCode, String zipName)
	{
		synchronized (this)
		{
			errorCode = nCode;
			// A code of zero or less still overwrites errorCode but names no zip, so errorCode
			// only reflects the latest call.
			if (nCode > 0)
			{
				m_lstErrorZip.add(zipName);
			}
		}
	}

	private String errorZipsToString()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (m_lstErrorZip)
		{
			for (String zipName : m_lstErrorZip)
			{
				sb.append(zipName);
				// Every name is followed by '+', so two failures give 'a.zip+b.zip+' and no
				// failures give an empty string.
				sb.append("+");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject();
			jsonObject.put("inputSize", inputSize);
			jsonObject.put("totalSize", totalSize);
			jsonObject.put("sizeDecompressed", sizeDecompressed);
			jsonObject.put("errorCode", errorCode);

			jsonObject.put("finished", finished);
			jsonObject.put("errorZips", errorZipsToString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (jsonObject != null)
		{
			return jsonObject.toString();
		}
		
		return "";
	}
}
