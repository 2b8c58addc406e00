// Stand-in for ksoap2's SoapPrimitive (ksoap2 is served by no registry): a leaf value of a reply.
// As in ksoap2, the namespace and name are those of its xsi:type (e.g. "dateTime", "double").
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return value;
	}
}
