package com.bradetec.mf.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the linked resources of a project description file (.project): its
 * linkedResources/link entries, each with a name, a type and a location (or a file: locationURI).
 */
public class ProjectDescriptionReader
{
    /**
     * Returns the project's links by name (LinkDescription values); empty when it has none.
     */
    public HashMap read(String descrFile) throws IOException
    {
        HashMap links = new HashMap();
        NodeList linkNodes;
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descrFile)).getDocumentElement();
            // Matches link elements at any depth in document order, not only those under
            // linkedResources.
            linkNodes = root.getElementsByTagName("link");
        }
        catch (Exception e)
        {
            throw new IOException("Could not read the project description " + descrFile + ": " + e.getMessage(), e);
        }

        for (int i = 0; i < linkNodes.getLength(); i++)
        {
            Element link = (Element) linkNodes.item(i);
            String name = childText(link, "name");
            String type = childText(link, "type");
            String location = childText(link, "location");
            String locationURI = childText(link, "locationURI");
            // A locationURI is used only when location is missing and only with the file: scheme;
            // other schemes leave the link skipped.
            if (location == null && locationURI != null && locationURI.startsWith("file:"))
            {
                location = new File(URI.create(locationURI)).getPath();
            }
            if (name == null || type == null || location == null)
            {
                continue;
            }
            // A later link with the same name replaces the earlier one; a non-numeric type throws
            // NumberFormatException, not IOException.
            links.put(name, new LinkDescription(name, Integer.parseInt(type), location));
        }
        return links;
    }

    private static String childText(Element parent, String tag)
    {
        // Only direct children count, the first match wins, and its text is trimmed.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag))
            {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
