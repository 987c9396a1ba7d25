/*
 * Lets the user pick one paired Bluetooth device and hands its address back through the listener.
 * The constructor wires the two buttons, seeds curSel with the current address and starts
 * LoadPrinters. LoadPrinters resets devices on the UI thread, fills it in the background from the
 * bonded devices, and then attaches a DeviceAdapter. Each row is a radio button; checking one
 * updates the shared devices flags and curSel. Seleccionar reports true with curSel, and Cancelar
 * reports false with an empty string; both dismiss the dialog.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Set;

public class PrintersDialog extends Dialog {
    private Context mctx;
    private Activity mBaseActivity;
    private ListView lvwDevices;
    private ImageButton butCancelar;
    private ImageButton butSeleccionar;
    private DeviceAdapter devAdapter=null;
    /**
     * Address of the chosen device. It is seeded from CurrentName, changes only when a radio
     * button becomes checked, and is what Seleccionar reports.
     */
    private String curSel="";

    private OnPrintersDialogResultListener mListener;

    public interface OnPrintersDialogResultListener {
         void OnPrintersDialog(Boolean Result,String Selected);
    };

    public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener l) {
        mListener=l;
    }

    private class BtDevices{
        public String devName="";
        public String devAddr="";
        public int devClass=0;
        public Boolean devSelected=false;
    };

    private class DeviceAdapter extends BaseAdapter {

         @Override
        public int getCount() { return devices.size(); }

        @Override
        public Object getItem(int arg0) {
            return devices.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            View v = arg1;
             // A recycled row is emptied and dropped, so every call inflates a fresh row and the
             // radio button never carries a listener from an earlier binding when setChecked runs
             // below.
             if (v!=null) {
                LinearLayout oll=(LinearLayout)v;
                oll.removeAllViews();
                oll=null;
                v=null;
            }
            if (v==null) {
                LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.printersdialogrow, null);
                v.setId(arg0);
            }

            BtDevices dv=devices.get(arg0);

            RadioButton t=(RadioButton)v.findViewById(R.id.radDevice);
            t.setText(dv.devName+"\n"+dv.devAddr);
            t.setChecked(dv.devSelected);
            // The tag holds the row position, which the listener reads back to find the device.
            t.setTag(arg0);
            t.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    int Pos=Integer.valueOf(arg0.getTag().toString());
                    // Clearing every flag and then setting only this one keeps at most one device
                    // selected. For example, with device 0 selected, checking row 1 sets every
                    // flag to false, sets row 1 to true and curSel to row 1's address, and the
                    // redraw unchecks row 0. Unchecking leaves curSel unchanged.
                    for (BtDevices j:devices){
                        j.devSelected=false;
                    }
                    devices.get(Pos).devSelected=arg1;
                    if (arg1)
                        curSel=devices.get(Pos).devAddr;
                    notifyDataSetChanged();
                }
            });
            return v;
        }
    };

    private class LoadPrinters extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mpg;
        private BluetoothAdapter mBluetoothAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The helper is shown when Bluetooth is off, but enumeration still goes ahead.
            if (!Funcoes.CheckBluetoothEnabled(mBaseActivity)){
                Funcoes.TostaBluetooth(mctx, null);
            }

            mpg=new ProgressDialog(mctx);
            mpg.setCancelable(false);
            mpg.setTitle("Aguarde por favor");
            mpg.setMessage("Enumerando dispositivos Bluetooth");
            mpg.setIndeterminate(true);
            mpg.show();
            // The list is recreated on the UI thread before doInBackground fills it, so each load
            // starts empty.
            devices=new ArrayList<BtDevices>();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Result=false;
            try {
                Set<BluetoothDevice> devs = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice v:devs) {
                    BluetoothClass cls = v.getBluetoothClass();
                    BtDevices dv=new BtDevices();
                    dv.devAddr=v.getAddress();
                    dv.devName=v.getName();
                    dv.devClass=cls.getDeviceClass();
                    dv.devSelected=false;
                    // Only devices whose major class is IMAGING or UNCATEGORIZED reach the list;
                    // any other class skips the device through continue.
                    int classe=cls.getMajorDeviceClass();
                    switch (classe)
                    {
                        case BluetoothClass.Device.Major.IMAGING:
                        case BluetoothClass.Device.Major.UNCATEGORIZED:
                        {
                            break;
                        }
                        default:continue;
                    }
                    // Both sides are trimmed and lower-cased before comparing, so the previous
                    // choice is preselected even when the case or spacing differs.
                    if (dv.devAddr.trim().toLowerCase().equals(curSel.trim().toLowerCase()))
                        dv.devSelected=true;

                    devices.add(dv);
                }
            }
            catch (Exception e){
                // An exception ends the enumeration; devices added before it stay in the list.
                Result=true;
            }
            return Result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mpg.dismiss();
            devAdapter=new DeviceAdapter();
            lvwDevices.setAdapter(devAdapter);
        }
   }

    private ArrayList<BtDevices> devices;

    public PrintersDialog(Context context, String CurrentName) {
        super(context);
        mctx=context;
        // The context must be an Activity, or this cast throws.
        mBaseActivity=(Activity)context;
        setContentView(R.layout.printersdialog);
        lvwDevices=(ListView)findViewById(R.id.lvwDevices);
        butCancelar=(ImageButton)findViewById(R.id.butCancelar);
        butSeleccionar=(ImageButton)findViewById(R.id.butSeleccionar);
        butCancelar.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener!=null)
                    mListener.OnPrintersDialog(false, "");
                dismiss();
            }
        });

        butSeleccionar.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no devices listed the button does nothing and the dialog stays open.
                if (devices.size()==0)
                    return;
                if (mListener!=null)
                    mListener.OnPrintersDialog(true, curSel);
                dismiss();
            }
        });
        // Set before the task starts because doInBackground compares each device address against
        // it.
        curSel=CurrentName;
        new LoadPrinters().execute();
    }
}
