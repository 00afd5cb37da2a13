/*
 * Loads the application's XML configuration once and hands the parsed DOM to callers through a
 * static document that is filled on first use. getConfigDocument triggers initFile, which finds
 * torlaren.xml at the classpath root unless a path was already set, then parses it with external
 * entities turned off. Path and document are static, so every caller shares one document;
 * setFilepath only changes where a later load reads from.
 */
package org.torlaren.system;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLConfig
{
	private Hashtable configItem=new Hashtable();
	private static volatile Document configDocument;
	private static volatile String filepath = null;
	private static final String configname="/torlaren.xml";
 
	private static void readConfig(String FileName) throws StringException
	{
		try
		{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			factory.setExpandEntityReferences(false);
			configDocument=factory.newDocumentBuilder().parse(FileName);
			// The path is recorded only after a successful parse.
			filepath=FileName;
		}
		catch(SAXException err)
		{
			throw new StringException("Can't parse " + FileName + ":" + err.getMessage());
		}
		catch(ParserConfigurationException err)
		{
			throw new StringException("Can't parse " + FileName + ":" + err.getMessage());
		}
		catch(IOException err)
		{
			throw new StringException("Can't parse " + FileName + ":" + err.getMessage());
		}
		return;
	}

	protected static void FindFile()
	{
		try
		{
			XMLConfig obj=new XMLConfig();
			// Null when torlaren.xml is not on the classpath; filepath then stays null and initFile
			// logs it.
			final URL u=obj.getClass().getResource(configname);
			if(u!=null)
				filepath = u.toString();
		}
		catch(Exception e)
		{
			Logger.LogError(e);
		}
	}

	public static Document getConfigDocument()
	{
		if(filepath==null||configDocument==null)
			initFile();
		return(configDocument);
	}
	
	/**
	 * Synchronized so that concurrent first callers do not both load. When a path is set but
	 * nothing is parsed yet, parse errors propagate as StringException instead of being logged.
	 */
	protected static synchronized void initFile()
	{
		if(filepath==null)
			try
			{
				FindFile();
				if (filepath==null)
					throw (new StringException ("Can't get config path"));
				readConfig(filepath);
			}
			catch (StringException e)
			{
				Logger.LogError(e.getMessage());
			}
		else if ((configDocument==null))
			readConfig((filepath));
	}

	public void setFilepath( String _filepath)
	{
		filepath=_filepath;
	}

	public String getFilepath()
	{
		return(filepath);
	}
}
