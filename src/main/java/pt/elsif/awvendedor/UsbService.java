/*
 * Finds, opens and reads a USB device for bound clients, and reports each step by broadcast.
 * onCreate registers the receiver and calls ProcuraDevice. If permission is already held,
 * ProcuraDevice opens the device at once with Abre; otherwise it asks for permission, and the
 * receiver's answer calls Abre. Abre starts a reader thread that runs while m_aLer is true. Fecha
 * clears that flag, releases the connection and forgets the device; it runs on detach, when
 * opening fails and in onDestroy. Clients bind, take the instance from UsbBinder and set the
 * handler that receives the data.
 */
package pt.elsif.awvendedor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Service for a USB serial barcode scanner. It takes the first attached USB device, asks for
 * permission, opens it and reads its bulk IN endpoint in a thread; each read goes to the handler
 * as what=0 with the bytes (byte[]) in obj. Its state is broadcast with the
 * "com.felhr.usbservice.*" actions the forms listen to. The port is not configured (no serial
 * driver), so CTS/DSR changes (what 1 and 2) are never reported.
 */
public class UsbService extends Service {

	private static final String ACTION_USB_PERMISSION = "pt.elsif.awvendedor.USB_PERMISSION";
	private static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	private static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	private static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
	private static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
	private static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";

	/**
	 * Set in onCreate and cleared in onDestroy, so other code can tell whether an instance is
	 * alive without binding to it.
	 */
	public static boolean SERVICE_CONNECTED = false;

	/**
	 * Returned by every onBind; its getService hands the running instance to the client, which
	 * then calls setHandler on it.
	 */
	private final IBinder m_binder = new UsbBinder();
	/**
	 * The reader thread reads this on every pass, so a handler set or replaced while reading is
	 * used from the next read on.
	 */
	private Handler m_handler;
	private UsbManager m_usbManager;
	private UsbDevice m_device;
	private UsbDeviceConnection m_conn;
	private UsbInterface m_intf;
	/**
	 * volatile so the reader thread sees the false written by Fecha on the main thread and leaves
	 * its loop.
	 */
	private volatile boolean m_aLer = false;

	public class UsbBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	private final BroadcastReceiver m_usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String acao = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(acao)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					Envia(ACTION_USB_PERMISSION_GRANTED);
					// Opens m_device, the device ProcuraDevice picked, not one taken from this
					// intent.
					Abre();
				} else {
					Envia(ACTION_USB_PERMISSION_NOT_GRANTED);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(acao)) {
				// Searches only while no connection is open, so a second device plugged in does
				// not replace the one being read.
				if (m_conn == null)
					ProcuraDevice();
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(acao)) {
				UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A detach without a device extra is taken as ours; otherwise only the held
				// device's id matches. Nothing is closed or broadcast when no device is held.
				if (m_device != null && (d == null || d.getDeviceId() == m_device.getDeviceId())) {
					Fecha();
					Envia(ACTION_USB_DISCONNECTED);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		SERVICE_CONNECTED = true;
		m_usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From Android 13 the receiver is registered as not exported; older versions use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(m_usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_usbReceiver, filter);
		// Searches at once, so a device that is already attached is opened without waiting for an
		// attach event.
		ProcuraDevice();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky: the service lives through its bindings, and the system does not recreate it
		// after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Fecha();
		unregisterReceiver(m_usbReceiver);
		SERVICE_CONNECTED = false;
	}

	public void setHandler(Handler handler) {
		m_handler = handler;
	}

	private void ProcuraDevice() {
		HashMap<String, UsbDevice> devs = m_usbManager == null ? null : m_usbManager.getDeviceList();
		if (devs == null || devs.isEmpty()) {
			Envia(ACTION_NO_USB);
			return;
		}
		// Takes whichever device the map yields first. With several attached, the choice follows
		// the map's order, not the device's kind.
		m_device = devs.values().iterator().next();
		if (m_usbManager.hasPermission(m_device)) {
			Envia(ACTION_USB_PERMISSION_GRANTED);
			Abre();
			return;
		}
		// The system fills in EXTRA_PERMISSION_GRANTED, so the PendingIntent must be mutable.
		Intent pedido = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		m_usbManager.requestPermission(m_device, PendingIntent.getBroadcast(this, 0, pedido, flags));
	}

	/**
	 * Opens the device on its first bulk IN endpoint. A device without one, or that cannot be
	 * opened, is reported as not supported.
	 */
	private void Abre() {
		if (m_device == null)
			return;
		UsbEndpoint ep = null;
		// Scans the interfaces in order and stops at the first one that holds a bulk IN endpoint;
		// m_intf keeps that interface, because claimInterface needs it.
		for (int i = 0; i < m_device.getInterfaceCount() && ep == null; i++) {
			UsbInterface intf = m_device.getInterface(i);
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint p = intf.getEndpoint(e);
				if (p.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && p.getDirection() == UsbConstants.USB_DIR_IN) {
					ep = p;
					m_intf = intf;
					break;
				}
			}
		}
		// With no such endpoint, openDevice is skipped and the null connection short-circuits the
		// check below, so claimInterface never gets a null interface.
		m_conn = ep == null ? null : m_usbManager.openDevice(m_device);
		if (m_conn == null || !m_conn.claimInterface(m_intf, true)) {
			Fecha();
			Envia(ACTION_USB_NOT_SUPPORTED);
			return;
		}
		// Copied into finals for the thread, which keeps using this connection object even after
		// Fecha nulls the field.
		final UsbEndpoint entrada = ep;
		final UsbDeviceConnection conn = m_conn;
		m_aLer = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// At least 64 bytes: a max packet size of 512 gives 512, and one of 8 gives 64.
				byte[] buf = new byte[Math.max(64, entrada.getMaxPacketSize())];
				while (m_aLer) {
					// Waits at most 200 ms, so a cleared m_aLer is seen within that time even when
					// nothing arrives; timeouts and errors return a count below 1 and send
					// nothing.
					int n = conn.bulkTransfer(entrada, buf, buf.length, 200);
					// Read once into a local so the null check and the send use the same handler.
					Handler h = m_handler;
					// Each message gets its own copy of the n bytes, since the next transfer
					// reuses buf.
					if (n > 0 && h != null)
						h.obtainMessage(0, Arrays.copyOf(buf, n)).sendToTarget();
				}
			}
		}).start();
	}

	private void Fecha() {
		// Cleared first so the reader loop ends. Clearing m_device below also makes later detach
		// events and Abre calls do nothing until ProcuraDevice picks a device again.
		m_aLer = false;
		if (m_conn != null) {
			if (m_intf != null)
				m_conn.releaseInterface(m_intf);
			m_conn.close();
		}
		m_conn = null;
		m_intf = null;
		m_device = null;
	}

	private void Envia(String acao) {
		// Limited to this app's package, so only its own forms receive the state.
		sendBroadcast(new Intent(acao).setPackage(getPackageName()));
	}
}
