// Stand-in for ksoap2's SoapObject (ksoap2 is served by no registry): a complex element of a
// request or reply, with its named properties in document order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	List<PropertyInfo> getProperties() {
		return properties;
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo p : properties)
			if (name.equals(p.name))
				return p;
		return null;
	}

	/** The value (SoapObject, SoapPrimitive, Vector or null when nil); a missing name throws. */
	public Object getProperty(String name) {
		PropertyInfo p = find(name);
		if (p == null)
			throw new RuntimeException("illegal property: " + name);
		return p.getValue();
	}

	public String getPrimitivePropertyAsString(String name) {
		Object value = getProperty(name);
		return (value instanceof SoapPrimitive) ? value.toString() : "";
	}

	/** "" for a missing, nil or complex property. */
	public String getPrimitivePropertySafelyAsString(String name) {
		PropertyInfo p = find(name);
		return (p != null && p.getValue() instanceof SoapPrimitive) ? p.getValue().toString() : "";
	}
}
