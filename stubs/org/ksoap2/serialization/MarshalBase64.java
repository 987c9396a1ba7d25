// Stand-in for ksoap2's org.ksoap2.serialization.MarshalBase64. SoapSerializationEnvelope here
// always writes byte[] values as base64, so registering adds nothing.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
	}
}
