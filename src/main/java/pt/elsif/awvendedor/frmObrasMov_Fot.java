/*
 * Shows, adds and removes the photos stored in the MovObrasFotos table for one record, whose id
 * comes from the "Id" extra built by GetBaseIntent. The camera and gallery buttons start another
 * activity. Its result comes back in onActivityResult and goes to SaveFotoDB, which reads the
 * image through mImageUri, scales it to 1024 pixels on the longer side, stores it as PNG and
 * appends it to m_afotos. LoadFotos and DeleteFotoShrink do their database work on a one-off
 * background thread and post the UI updates to the main looper. The nested pager adapter shares
 * the m_afotos list with the activity, so that list must only change on the main thread before
 * notifyDataSetChanged is called.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.SQLException;

public class frmObrasMov_Fot extends Activity
{

	/**
	 * Static flag, so it is shared by all instances: set in onStart and cleared in onDestroy,
	 * which lets other code ask through IsWindowOpen whether this screen exists.
	 */
	private static boolean m_iswindowopen =false;
	public static boolean IsWindowOpen(){return m_iswindowopen;}
	Context m_ctx;
	private String m_id = "";

	ETextBox m_txtObsFoto;

	frmObrasMov_Fot_Adapter m_foto_adapt;

	/**
	 * Source image for SaveFotoDB. TakePicture sets it to the camera output Uri, and a gallery
	 * result sets it to the picked item, always before SaveFotoDB runs.
	 */
	private Uri mImageUri;
	private Location m_gps_location;
	/**
	 * Temporary file written from a stored blob for the external viewer; onActivityResult deletes
	 * it when the viewer returns.
	 */
	private Uri m_lastView_Uri;


	/**
	 * Photos shown by the pager. LoadFotos replaces the whole list and hands that same instance to
	 * a new adapter, so later additions in SaveFotoDB are seen by the adapter without rebuilding
	 * it.
	 */
	ArrayList<ObrasFoto> m_afotos;

	ViewPager mViewPager;

	String mcabNumObra = "";
	String mcabDescricaoObra = "";
	String mcabDataInicio = "";
	String mcabCliente = "";
	String mcabNomeCliente = "";
	String mcabVendedor = "";
	String mcabObservacoes = "";

	TextView txtCodigo;
	TextView txtDescricao;
	TextView txtData;
	TextView txtCliente;
	TextView txtNomeCliente;
	TextView txtVendedor;
	TextView txtObservacoes;

	TextView txtDescricaoProduto;

	boolean bigscr;

	/**
	 * onCreate reads the "Id" extra put here, so this screen must be started with an intent that
	 * carries it.
	 */
	public static Intent GetBaseIntent(Context arg_ctx, String arg_id)
	{
		Intent mIntent = new Intent(arg_ctx, frmObrasMov_Fot.class);
		Bundle mBundle = new Bundle();
		mBundle.putString( "Id", arg_id);
		mIntent.putExtras(mBundle);
		return mIntent;

	}

	private ImageButton m_butCamera;
	private ImageButton m_butFiles;
	private ImageButton m_butDelete;

	ProgressDialog m_dlg_aguarde;

	ListViewManager m_lvwLista;

	@Override
	protected void onStart()
	{
		m_iswindowopen = true;
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		m_iswindowopen=false;
		super.onDestroy();
	}
	ImageView imgTeste;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_ctx = this;
		m_id = getIntent().getExtras().getString("Id");

		setTitle("Registo de fotos");

		bigscr = Funcoes.boolean_IsBigDisplay();

		// displaySize 2, 0 and 1 select the small, medium and large layouts; all three must define
		// the view ids looked up below.
		if(MainMod.displaySize==2){ setContentView(R.layout.frmobras_mov_fot_peq);	}
		else if(MainMod.displaySize==0){ setContentView(R.layout.frmobras_mov_fot_med);	}
		else if(MainMod.displaySize==1){ setContentView(R.layout.frmobras_mov_fot_gra);	}

		mViewPager = (ViewPager) findViewById(R.id.frmobras_mov_fot_viewPagerMain);
		m_txtObsFoto = (ETextBox) findViewById(R.id.frmobras_mov_fot_txtObservacoesFoto);


		m_butCamera = (ImageButton) findViewById(R.id.frmobras_mov_fot_butCamera);
		m_butCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// An empty observation text asks for confirmation first, and an answer of 1 (OK)
				// goes on to the camera; the gallery button below follows the same rule.
				if(m_txtObsFoto.getText().toString().equals("") )
				{
					Alert mAlert = new Alert(m_ctx);
					mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context arg_ctx,
											 int arg_alertanswer, String arg_intent_extra1,
											 String arg_intent_extra2, String arg_id) {
							if(arg_alertanswer==1)
							{
								TakePicture();
							}
						}
					});
					mAlert.Show2ButtonAlert("Atenção!", "Registar fotografia sem observações ?","OK","Cancelar").show();
				}
				else
				{
					TakePicture();
				}
				
			}
		});

		m_butFiles = (ImageButton) findViewById(R.id.frmobras_mov_fot_butFiles);
		m_butFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if(m_txtObsFoto.getText().toString().equals("") )
				{
					Alert mAlert = new Alert(m_ctx);
					mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context arg_ctx,
											 int arg_alertanswer, String arg_intent_extra1,
											 String arg_intent_extra2, String arg_id) {
							if(arg_alertanswer==1)
							{
								ChamaIntentGallery();
							}
						}
					});
					mAlert.Show2ButtonAlert("Atenção!", "Registar fotografia sem observações ?","OK","Cancelar").show();
				}
				else
				{
					ChamaIntentGallery();
				}


			}
		});

		m_butDelete = (ImageButton) findViewById(R.id.frmobras_mov_fot_butDelete);
		m_butDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Nothing to delete on an empty list, so no dialog is shown.
				if(m_afotos.size() == 0){ return;}
				Alert mAlert = new Alert(m_ctx);
				mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context arg_ctx,
										 int arg_alertanswer, String arg_intent_extra1,
										 String arg_intent_extra2, String arg_id) {
						if(arg_alertanswer==1)
						{
							DeleteFotoShrink(mViewPager.getCurrentItem());
						}
					}
				});
				mAlert.ShowOkCancelAlert("ELIMINAR","Deseja eliminar a foto selecionada?");

			}
		});

		// Passing -1 makes LoadFotos open on the last photo.
		LoadFotos(-1);

	}

	private void ChamaIntentGallery()
	{
		Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(mIntent, MainMod.FRMOBRASMOVFOT_PHOTO_PICK);

	}

	private void TakePicture(){

		// The camera app writes its full-size picture to the Uri set in EXTRA_OUTPUT. It is kept
		// in mImageUri so SaveFotoDB can read it and then delete it once the result arrives.
		Uri mLocalUri;
		Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try
		{
			mLocalUri = outputImage("temp.png",null);
		}
		catch (Exception ex)
		{
			Toast.makeText(m_ctx,ex.getMessage(),Toast.LENGTH_LONG).show();
			return;
		}


		mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mLocalUri);
		mImageUri = mLocalUri;
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		startActivityForResult(mIntent, MainMod.FRMOBRASMOVFOT_CAMERA_INTENT);

	}

	private void DeleteFotoShrink(int arg_pos)
	{
		// Each call creates its own single-thread executor. shutdown at the end still lets the one
		// submitted task finish.
		ExecutorService myExecutor = Executors.newSingleThreadExecutor();
		Handler myHandler = new Handler(Looper.getMainLooper());

		m_dlg_aguarde =	ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando fotografia!", true);

		myExecutor.execute(new Runnable() {
			@Override
			public void run()
			{
				// The row to delete is the pager's current page at the moment the background task
				// runs.
				ObrasFoto mfoto =  m_afotos.get(mViewPager.getCurrentItem()) ;
				DB_Obras mDB = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
				mDB.open();
				try
				{
					mDB.Database().delete("MovObrasFotos", "id_foto=?", new String[]{mfoto.id_foto});
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				// VACUUM after the delete reclaims the space freed by the removed photo blob.
				mDB.Database().execSQL("VACUUM");
				mDB.close();

				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Moves to the page before the deleted one, not below 0, and reloads from
						// the database with that position. For example, deleting the third photo
						// (index 2) reopens on index 1.
						int verify = mViewPager.getCurrentItem() -1;
						if (verify<0){	verify=0;}

						mViewPager.setCurrentItem(verify);
						LoadFotos(verify);

						m_dlg_aguarde.dismiss();
					}
				});
			}
		});
		myExecutor.shutdown();
	}



	private Uri outputImage(String arg_filename, byte[] arg_blobfoto)
	{

		Uri mReturnUri;

		if (Build.VERSION.SDK_INT >= 30)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, arg_filename);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + "AWVendedor");

			Uri external = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			ContentResolver mReslover = m_ctx.getContentResolver();
			mReturnUri = mReslover.insert(external, values);
			// With no blob, the new MediaStore entry is returned empty for the camera to write
			// into.
			if(arg_blobfoto==null)
			{
				return mReturnUri;
			}
			else
			{
				try
				{
					OutputStream stream;
					stream = mReslover.openOutputStream(mReturnUri);
					stream.write(arg_blobfoto);
					stream.close();
				}
				catch (FileNotFoundException | UnsupportedEncodingException e)
				{
					throw new RuntimeException(e);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				return mReturnUri;
			}
		}
		else
		{
			mReturnUri = null;
			File root = new File(Environment.getExternalStorageDirectory() + "/");
			File dir = new File(root.getAbsolutePath() + "/AWVendedor");
			if (dir.exists() == false)
			{
				dir.mkdirs();
			}
			File file = new File(Environment.getExternalStorageDirectory() + "/AWVendedor/" + arg_filename);
			try
			{
				file.createNewFile();
				try
				{
					FileOutputStream pictureFile = new FileOutputStream(file);
					// With no blob, one byte is written and the file is then deleted, so only the
					// path is returned for the camera to create.
					if (arg_blobfoto !=null )
					{
						pictureFile.write(arg_blobfoto);
					}
					else
					{
						pictureFile.write(13);
					}
					pictureFile.close();
					if (arg_blobfoto==null)
					{
						file.delete();
					}
					mReturnUri = Uri.fromFile(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
			return mReturnUri;

		}
	}

	/**
	 * Returns null if reading fails, and SaveFotoDB then fails on its first use of the bitmap.
	 */
	public Bitmap grabImage(boolean arg_delsorce)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);

			if (arg_delsorce)
			{
				// Reading the bitmap must happen before this, since the file being deleted is the
				// one mImageUri points at. The path follows the folder used by outputImage for the
				// running API level.
				delete_local_image(mImageUri);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut+1);
			}
		}
		return result;
	}

	/**
	 * Deletes by a file-system path rebuilt from the folder outputImage uses and the Uri's file
	 * name, not through the content resolver.
	 */
	private void delete_local_image(Uri arg_lastView_Uri)
	{
		String path = (Build.VERSION.SDK_INT >= 30)
				? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + "AWVendedor" + "/" + getFileName(arg_lastView_Uri)
				: Environment.getExternalStorageDirectory().getAbsolutePath() + "/AWVendedor/" + getFileName(arg_lastView_Uri);
		File fdelete = new File(path);
		fdelete.delete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Camera results are saved with origin 1 and their temp file is deleted. Gallery results
		// take their Uri from the returned intent, use origin 2 and keep the user's file.
		if(resultCode == RESULT_OK)
		{


			if (requestCode == MainMod.FRMOBRASMOVFOT_CAMERA_INTENT)
			{
				SaveFotoDB(1, true);
			}
			else if (requestCode == MainMod.FRMOBRASMOVFOT_PHOTO_PICK)
			{
				mImageUri = data.getData();
				SaveFotoDB(2, false);
			}

		}

		// The viewer's temp file is deleted whatever result code comes back, since the viewer
		// usually returns without RESULT_OK.
		if(requestCode == MainMod.FRMOBRASMOVFOT_PHOTO_VIEW)
		{
			delete_local_image(m_lastView_Uri);
		}
	}

	private void SaveFotoDB(int arg_ori, boolean arg_deletesource)
	{

		ExecutorService myExecutor = Executors.newSingleThreadExecutor();
		Handler myHandler = new Handler(Looper.getMainLooper());

		// Photo id is an upper-case random UUID in braces, e.g. {0F8E...}. The observation text
		// and timestamp are read here on the main thread because the text box is cleared when the
		// save ends.
		String m_fotoid = "{"+UUID.randomUUID().toString().toUpperCase()+"}";
		String obs = m_txtObsFoto.getText().toString();
		String datasys = Funcoes.string_getCurrentDateTime();

		m_dlg_aguarde =	ProgressDialog.show(m_ctx, "Aguarde por favor", "Processando fotografia!", true);

		myExecutor.execute(new Runnable() {
			@Override
			public void run() {

				DB_Obras mDB = null;
				mDB = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
				try
				{
					mDB.open();
					Bitmap m_bmf = grabImage(arg_deletesource);
					// Scales so the longer side is 1024 pixels and keeps the aspect ratio with
					// integer division. For example, 4000x3000 becomes 1024x768 and 3000x4000
					// becomes 768x1024. A square image takes the else branch and becomes
					// 1024x1024, and smaller images are enlarged.
					int width = m_bmf.getWidth();
					int height = m_bmf.getHeight();
					int newWidth;
					int newHeight;
					int nWidth = 1024;
					int nHeight = 1024;
					if (width > height) {
						newWidth = nWidth;
						newHeight = height * nHeight / width;
					}
					else
					{
						newHeight = nHeight;
						newWidth = width * nWidth / height;
					}
					Bitmap bm_shrink = Bitmap.createScaledBitmap(m_bmf, newWidth, newHeight, false);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bm_shrink.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] foto = stream.toByteArray();
					bm_shrink.recycle();

					ContentValues mCV = new ContentValues();

					mCV.put("id",m_id);
					mCV.put("id_foto",m_fotoid);
					mCV.put("DataSys",datasys);
					mCV.put("Foto",foto);
					mCV.put("Obs",obs);
					mCV.put("Ori",arg_ori);
					// New rows start with Enviado 0.
					mCV.put("Enviado",0);

					try
					{
						mDB.Database().insertOrThrow("MovObrasFotos", "", mCV);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						// Rethrown so the outer catch skips appending the photo to the list. The
						// final post below still runs and dismisses the dialog.
						throw e;
					}

					ObrasFoto mFoto = new ObrasFoto();
					mFoto.Obs = obs;
					mFoto.Foto = foto;
					mFoto.DataSys = datasys;
					mFoto.id_foto = m_fotoid;
					mFoto.Ori = arg_ori;
					// Posted to the main looper because the adapter reads this list on the UI
					// thread. Posts run in order, so this append happens before the refresh below.
					myHandler.post(new Runnable()
					{
						@Override
						public void run() {
							m_afotos.add(mFoto);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					mDB.close();
				}

				myHandler.post(new Runnable()
				{
					@Override
					public void run() {
						m_foto_adapt.notifyDataSetChanged();
						// Selects the newest photo, which SaveFotoDB always appends at the end.
						mViewPager.setCurrentItem(m_afotos.size()-1);
						m_txtObsFoto.setText("");
						m_dlg_aguarde.dismiss();
					}
				});
			}

		});
		myExecutor.shutdown();

	}

	private void LoadFotos(int arg_pos)
	{
		ExecutorService myExecutor = Executors.newSingleThreadExecutor();
		Handler myHandler = new Handler(Looper.getMainLooper());
		// The pager stays hidden until the new adapter and page are set.
		mViewPager.setVisibility(View.INVISIBLE);
		myExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DB_Obras mDB = null;
				mDB = new DB_Obras(m_ctx, MainMod.DB_ObrasName);
				Cursor mCursor;
				try
				{
					mDB.open();
					// Only rows for this id whose NumNota is null or empty are loaded, in
					// NumRegisto order, which is also the pager order.
					mCursor = mDB.Database().rawQuery("Select * from MovObrasFotos where id=? and length(ifnull(NumNota,''))=0 order by NumRegisto ", new String[]{m_id});

					if (mCursor != null)
					{
						m_afotos = new ArrayList<ObrasFoto>();
						while (mCursor.moveToNext())
						{
							ObrasFoto mFoto = new ObrasFoto();
							mFoto.Foto = mCursor.getBlob(mCursor.getColumnIndex("Foto"));
							mFoto.id_foto = mCursor.getString(mCursor.getColumnIndex("id_foto"));
							mFoto.DataSys = mCursor.getString(mCursor.getColumnIndex("DataSys"));
							mFoto.Obs = mCursor.getString(mCursor.getColumnIndex("Obs"));
							m_afotos.add(mFoto);
						}
						mCursor.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					mDB.close();
				}

				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A new adapter is built each load because m_afotos is now a new list
						// instance.
						m_foto_adapt = new frmObrasMov_Fot_Adapter(m_ctx, m_afotos);
						mViewPager.setAdapter(m_foto_adapt);
						if (arg_pos == -1) {
							mViewPager.setCurrentItem(m_afotos.size() - 1);
						} else {
							mViewPager.setCurrentItem(arg_pos);
						}
						mViewPager.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		myExecutor.shutdown();
	}

	/**
	 * Pager pages are built from the shared photo list. Each page shows the date, the observation
	 * and an index like "2/5", and the image is decoded from the stored PNG bytes.
	 */
	public class frmObrasMov_Fot_Adapter extends PagerAdapter
	{

		Context context;
		ArrayList<ObrasFoto> images;
		LayoutInflater mLayoutInflater;

		public frmObrasMov_Fot_Adapter(Context context, ArrayList<ObrasFoto> images)
		{
			this.context = context;
			this.images = images;
			mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// The page object is the inflated row view itself. It is cast to LinearLayout here and
			// in destroyItem, so the row layout's root must be a LinearLayout.
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position){
			View itemView = mLayoutInflater.inflate(R.layout.frmobras_mov_fot_row, container, false);

			TextView txtDataSys = (TextView) itemView.findViewById(R.id.frmobrasmov_fot_row_txtDataSys);

			final ImageView imageView = (ImageView) itemView.findViewById(R.id.frmobrasmov_fot_row_imageViewMain);

			imageView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// A long press writes this photo's blob to img.png and opens it in an external
					// viewer. Returning false leaves the event unconsumed.
					m_lastView_Uri = outputImage("img.png",images.get(position).Foto);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(m_lastView_Uri, "image/*");
					startActivityForResult(intent,MainMod.FRMOBRASMOVFOT_PHOTO_VIEW);
					return false;
				}
			});

			TextView txtObservacoes = (TextView) itemView.findViewById(R.id.frmobrasmov_fot_row_txtObservacoes);
			TextView txtContagem = (TextView) itemView.findViewById(R.id.frmobrasmov_fot_row_txtContagem);

			txtObservacoes.setText(images.get(position).Obs);
			// Position is zero-based, so the first of three photos shows "1/3".
			txtContagem.setText((position+1)+"/"+images.size());
			txtDataSys.setText(images.get(position).DataSys);
			try
			{
				Bitmap bmp = BitmapFactory.decodeByteArray(images.get(position).Foto, 0, images.get(position).Foto.length);
				Drawable dwDrawable = new BitmapDrawable(getResources(), bmp);
				boolean mysizeok=false;
				// The drawable is set only when it has a positive size. A blob that does not
				// decode gives no bitmap and leaves the image view as it was.
				mysizeok=dwDrawable.getIntrinsicHeight() > 0 & dwDrawable.getIntrinsicWidth() > 0;
				if(mysizeok){imageView.setImageDrawable(dwDrawable);}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			container.addView(itemView);
			return itemView;
		}


		public Bitmap convertCompressedByteArrayToBitmap(byte[] src) {
			return BitmapFactory.decodeByteArray(src, 0, src.length);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so the "n/total"
			// counters update after a photo is added.
			return POSITION_NONE;
		}
	}


}
