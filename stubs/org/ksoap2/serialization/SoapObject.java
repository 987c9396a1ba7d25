// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a request (namespace, method and
// parameters) or a reply element with child elements.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	final String namespace, name;
	final ArrayList<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo pi) {
		properties.add(pi);
		return this;
	}

	void addProperty(String name, Object value) {
		PropertyInfo pi = new PropertyInfo();
		pi.name = name;
		pi.value = value;
		properties.add(pi);
	}

	Object getProperty(String name) {
		for (PropertyInfo pi : properties)
			if (pi.name.equals(name)) return pi.value;
		return null;
	}

	/** Like ksoap2: name{prop=value; ...}, so an empty element reads "anyType{}". */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(name).append('{');
		for (PropertyInfo pi : properties) b.append(pi.name).append('=').append(pi.value).append("; ");
		return b.append('}').toString();
	}
}
