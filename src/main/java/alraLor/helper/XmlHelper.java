package alraLor.helper;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlHelper {

	/**
	 * Parse the xml string and return the xml DOM document
	 * 
	 * @param xmlString	xml string sent by the server
	 * @return	DOM document object
	 * @throws Exception If operation fails throws exception
	 */
	public static Document getXMLDocument(String xmlString) throws Exception {
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try {
			dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) {
			// parser does not support this feature
		}
		dbfac.setExpandEntityReferences(false);
		DocumentBuilder db = dbfac.newDocumentBuilder();
		// All spaces are removed from the text before parsing, as for the other server xmls
		Document doc = (Document) db.parse(new ByteArrayInputStream(xmlString.replaceAll(" ", "").getBytes()));
		return doc;
	}
}
