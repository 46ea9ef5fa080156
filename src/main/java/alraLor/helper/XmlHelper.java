package alraLor.helper;

import org.w3c.dom.Document;

import alraLor.bean.UserPreferences;

public class XmlHelper {

	/**
	 * Parse the xml string sent by the server and return the xml DOM document, the same way
	 * UserPreferences parses the roles and DST xmls
	 * 
	 * @param xmlString	xml string sent by the server
	 * @return	DOM document object
	 * @throws Exception If operation fails throws exception
	 */
	public static Document getXMLDocument(String xmlString) throws Exception {
		return UserPreferences.getXMLDocument(xmlString);
	}
}
