// Stand-in for com.felhr.usbserial.UsbSerialInterface (felHR85 UsbSerial library): only the read
// callback that the forms implement.
package com.felhr.usbserial;

public interface UsbSerialInterface
{
	interface UsbReadCallback
	{
		void onReceivedData(byte[] data);
	}
}
