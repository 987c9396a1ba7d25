// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: a text-only reply element.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
