/*
 * Fetches an XML document from a URL given at construction and copies the version and url children
 * of the first updateinfo element into an UpdateInfo. getInputStream opens the connection, and
 * parse sets up a DOM parser that rejects DOCTYPE declarations before walking the children. If
 * fetching or parsing throws an exception, including an unreachable URL whose null stream makes
 * parse throw, the result is null.
 */
package com.altero.perfectbackup.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUpdateParser
{
	private final URL xmlUrl;
	static final String ITEM = "updateinfo";
	static final String DOWNURL = "url";
	static final String VERSION = "version";

	protected InputStream getInputStream()
	{
		InputStream inputStream = null;
		try
		{
			URLConnection conn = xmlUrl.openConnection();
			inputStream = conn.getInputStream();
		} catch (IOException e)
		{
		}
		return inputStream;
	}

	/**
	 * A malformed string is rethrown unchecked, so an instance always holds a URL that could be
	 * parsed.
	 */
	protected DomUpdateParser(String feedTitle)
	{
		try
		{
			this.xmlUrl = new URL(feedTitle);
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public UpdateInfo parse()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE与外部实体
		try
		{
			// Factories that do not recognize this feature throw, and that is ignored, leaving
			// only the entity setting below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e)
		{
		}
		dbf.setExpandEntityReferences(false);

		UpdateInfo info = null;

		try (InputStream in = getInputStream())
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);
			Element documentElement = dom.getDocumentElement();

			NodeList items = documentElement.getElementsByTagName(ITEM);

			info = new UpdateInfo();
			// Only the first match is read; with no match, item(0) is null and the exception that
			// follows ends in a null result.
			Node firstItem = items.item(0);
			NodeList children = firstItem.getChildNodes();
			for (int j = 0; j < children.getLength(); ++j)
			{
				Node child = children.item(j);
				String childName = child.getNodeName();
				// Names are matched ignoring case; a matching child with no text child makes
				// getFirstChild null, and so the whole result null.
				if (childName.equalsIgnoreCase(VERSION))
				{
					info.version = child.getFirstChild().getNodeValue();
				} else if (childName.equalsIgnoreCase(DOWNURL))
				{
					info.url = child.getFirstChild().getNodeValue();
				}
			}

		} catch (Exception e)
		{
			info = null;
		}
		return info;
	}
}
