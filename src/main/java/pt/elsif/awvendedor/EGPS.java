package pt.elsif.awvendedor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Reads the device location once through LocationManager and hands it to the listener on the UI
 * thread. The permission request uses request code 1 (REQUEST_LOCATION).
 */
public class EGPS {

	public static final int REQUEST_LOCATION=1;

	Context m_ctx;
	EGPS thisInstance;
	private LocationManager m_lm;
	private LocationListener m_leitura=null;
	private onLocationReadListener onLocationRead=null;

	public interface onLocationReadListener{
		void onLocationRead(Location location);
	}

	public void setOnLocationReadListener(onLocationReadListener listener){
		this.onLocationRead=listener;
	}

	public EGPS(Context ctx){
		m_ctx=ctx;
		thisInstance=this;
		m_lm=(LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean checkPermissions(){
		return ContextCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The answer arrives in the activity's onRequestPermissionsResult.
	 */
	public void requestPermissions(){
		if (m_ctx instanceof Activity)
			ActivityCompat.requestPermissions((Activity) m_ctx, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
	}

	/**
	 * Asks the GPS and network providers that are on for a fix; the first one that arrives is
	 * handed over and ends the request. With neither provider on, the most recent last known
	 * location is handed over instead. Without permission, or with no fix, nothing is called.
	 */
	public void getLocation(){
		if (!checkPermissions() || m_lm==null)
			return;
		if (m_leitura!=null)
			m_lm.removeUpdates(m_leitura);
		m_leitura=new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				m_lm.removeUpdates(this);
				if (m_leitura!=this)
					return;
				m_leitura=null;
				Entrega(location);
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
		};
		boolean pediu=false;
		Location ultima=null;
		for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}){
			if (!m_lm.isProviderEnabled(prov)){
				Location l=m_lm.getLastKnownLocation(prov);
				if (l!=null && (ultima==null || l.getTime()>ultima.getTime()))
					ultima=l;
				continue;
			}
			m_lm.requestLocationUpdates(prov, 0, 0, m_leitura, Looper.getMainLooper());
			pediu=true;
		}
		if (pediu)
			return;
		m_leitura=null;
		if (ultima!=null){
			final Location loc=ultima;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Entrega(loc);
				}
			});
		}
	}

	private void Entrega(Location location){
		if (thisInstance.onLocationRead!=null)
			onLocationRead.onLocationRead(location);
	}
}
