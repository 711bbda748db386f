// Stand-in for the upload base class of the offline-programming host, which can't be had. It
// reads the host's arguments (see shared/JOBS.md: 0 job file, 1 XML file, 2 log file, 3 axis
// counts, 4 axis types, 5 parameters, 8 robot name), holds the XML document that the uploader
// fills and writes it out. It holds only the members that MotomanUploader calls.
package com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DNBIgpOlpUploadBaseClass
{
	private String[] m_args;
	private int[] m_axisCounts = new int[4];
	private Hashtable m_parameterData = new Hashtable();
	private Document m_document;
	private Element m_resource;
	private Element m_motionProfileList;
	private Element m_accuracyProfileList;
	private Element m_toolProfileList;
	private Element m_objectFrameProfileList;

	public DNBIgpOlpUploadBaseClass(String[] theArgs) throws ParserConfigurationException
	{
		m_args = theArgs;
		// axis counts robot,rail,tool,positioner
		String[] counts = theArgs[3].split(",");
		for (int i = 0; i < counts.length; i++)
			m_axisCounts[i] = Integer.parseInt(counts[i].trim());
		// parameters Name=Value, tab-separated
		String[] parameters = theArgs[5].split("\\t+");
		for (int i = 0; i < parameters.length; i++)
		{
			int equals = parameters[i].indexOf('=');
			if (equals > 0)
				m_parameterData.put(parameters[i].substring(0, equals).trim(), parameters[i].substring(equals + 1).trim());
		}
		m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = m_document.createElement("UploadData");
		m_document.appendChild(root);
		m_resource = m_document.createElement("Resource");
		m_resource.setAttribute("Name", theArgs[8]);
		root.appendChild(m_resource);
		m_motionProfileList = createList(root, "MotionProfileList");
		m_accuracyProfileList = createList(root, "AccuracyProfileList");
		m_toolProfileList = createList(root, "ToolProfileList");
		m_objectFrameProfileList = createList(root, "ObjectFrameProfileList");
	}

	private Element createList(Element root, String name)
	{
		Element list = m_document.createElement(name);
		root.appendChild(list);
		return list;
	}

	public int getNumberOfRobotAxes() { return m_axisCounts[0]; }
	public int getNumberOfRailAuxiliaryAxes() { return m_axisCounts[1]; }
	public int getNumberOfToolAuxiliaryAxes() { return m_axisCounts[2]; }
	public int getNumberOfWorkpiecePositionerAuxiliaryAxes() { return m_axisCounts[3]; }
	public String[] getAxisTypes() { return m_args[4].split("\\t+"); }
	public Hashtable getParameterData() { return m_parameterData; }
	public String getPathToRobotProgramFile() { return m_args[0]; }
	public String getPathToErrorLogFile() { return m_args[2]; }
	public Document getDOMDocument() { return m_document; }
	public Element getResourceElement() { return m_resource; }
	public Element getMotionProfileListElement() { return m_motionProfileList; }
	public Element getAccuracyProfileListElement() { return m_accuracyProfileList; }
	public Element getToolProfileListElement() { return m_toolProfileList; }
	public Element getObjectFrameProfileListElement() { return m_objectFrameProfileList; }

	// An activity list for one job; the caller appends it to the resource
	public Element createActivityList(String name)
	{
		Element list = m_document.createElement("ActivityList");
		list.setAttribute("Task", name);
		return list;
	}

	// Appends a list of name/value attributes to the element
	public void createAttributeList(Element parent, String[] names, String[] values)
	{
		Element list = m_document.createElement("AttributeList");
		for (int i = 0; i < names.length; i++)
		{
			Element attribute = m_document.createElement("Attribute");
			attribute.setAttribute("Name", names[i]);
			attribute.setAttribute("Value", values[i]);
			list.appendChild(attribute);
		}
		parent.appendChild(list);
	}

	public void writeXMLStreamToFile() throws IOException, TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(m_document), new StreamResult(new File(m_args[1])));
	}
}
