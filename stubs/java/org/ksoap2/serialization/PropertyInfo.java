// Stand-in for ksoap2's PropertyInfo (ksoap2 is served by no registry): one request parameter.
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;

	public String name;
	public Object type;
	private String namespace;
	private Object value;

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
