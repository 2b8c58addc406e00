// Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no registry): writes the
// request as a SOAP 1.1 envelope and reads the reply into SoapObject, SoapPrimitive, Vector (for
// SOAP-encoded arrays) and SoapFault.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * Returns the whole request as a string, whereas ksoap2 writes the envelope through an
	 * XmlSerializer that the caller passes in.
	 */
	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
			.append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">")
			.append("<v:Header /><v:Body>")
			.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (PropertyInfo p : request.getProperties()) {
			// Any non-null namespace puts the property under the request's n0 prefix, whatever
			// that namespace is, and every non-null value goes out as d:string, whatever its type
			// field says; ksoap2 uses the property's own namespace and picks the xsi:type from the
			// property's type.
			String tag = (p.getNamespace() != null) ? "n0:" + p.name : p.name;
			if (p.getValue() == null)
				xml.append('<').append(tag).append(" i:nil=\"true\" />");
			else
				xml.append('<').append(tag).append(" i:type=\"d:string\">").append(escape(p.getValue().toString())).append("</").append(tag).append('>');
		}
		xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/**
	 * Takes the reply as raw bytes and parses it with DOM, whereas ksoap2 reads the reply from an
	 * XmlPullParser passed in.
	 */
	public void parse(byte[] reply) throws IOException {
		Element envelope;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
		}
		Element body = firstChild(envelope, "Body");
		Element content = (body == null) ? null : firstChild(body, null);
		if (content == null)
			throw new IOException("Invalid SOAP reply: no body");
		if ("Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
			Element code = firstChild(content, "faultcode");
			Element text = firstChild(content, "faultstring");
			bodyIn = new SoapFault(code == null ? null : code.getTextContent(), text == null ? null : text.getTextContent());
		} else {
			bodyIn = read(content);
		}
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static Object read(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil")))
			return null;
		String type = e.getAttributeNS(XSI, "type");
		String typeName = type.substring(type.indexOf(':') + 1);
		if (e.hasAttributeNS(ENC, "arrayType") || "Array".equals(typeName)) {
			Vector<Object> items = new Vector<Object>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					items.add(read((Element) n));
			return items;
		}
		if (firstChild(e, null) == null)
			return new SoapPrimitive(type.length() == 0 ? XSD : e.lookupNamespaceURI(type.contains(":") ? type.substring(0, type.indexOf(':')) : null),
					typeName.length() == 0 ? "string" : typeName, e.getTextContent());
		SoapObject object = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				PropertyInfo p = new PropertyInfo();
				p.name = n.getLocalName();
				p.setNamespace(n.getNamespaceURI());
				p.setValue(read((Element) n));
				object.addProperty(p);
			}
		}
		return object;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
