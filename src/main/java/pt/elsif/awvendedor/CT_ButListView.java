/*
 * Shows image buttons read from a database as a vertical list, packing as many buttons into each
 * row as fit across the screen. LoadCtrls starts a background task. Before it runs, the task works
 * out the number of images per row and the gap between them. In the background it queries the
 * company database and groups each record into ButtonRow lists in mRecs. When it finishes, it
 * attaches a new adapter and calls the finish listener. The adapter builds one list item per
 * ButtonRow and wires the click and long-click callbacks. The text-above methods edit the loaded
 * entries and refresh the adapter, so they need a completed load.
 */
package pt.elsif.awvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CT_ButListView extends LinearLayout {

	/**
	 * Null until the first load finishes; ResetTextAbove, NotifyDataSetChanged and ChangeTextAbove
	 * with notify set use it directly, so they must be called only after a load has completed.
	 */
	private lvwButtonAdp madapter;	
	private Context mctx;
	private CT_ButListView thisInstance;
	private ListView lvwMan;
	private ArrayList<ButtonRow> mRecs;
	/**
	 * Usable width in pixels after subtracting both horizontal activity margins; set in
	 * onPreExecute.
	 */
	private int mScrWidth=0;
	/**
	 * Horizontal gap placed before every button except the first in a row.
	 */
	private int mScrPadd=0;
	private int mImgWidth=0;
	private int mImgHeight=0;
	private int mActHMargin=0;
	/**
	 * How many images fit across one row, computed by integer division.
	 */
	private int mNumImgs=0;
	private String mAttach_DBName = "";
	private String mAttach_Alias = "";
	private boolean mShowProgressDiag = true;
	/**
	 * Static, so it is shared by every instance: true while a background load runs, and any other
	 * load waits for it to clear.
	 */
	static private boolean mExecuting = false;
    /**
     * Callback called when the list has finished loading.
     */
    public interface OnLoadListFinishedListener {
    	abstract void onLoadFinished();
    }
    /**
     * Callback called when an image of the list is clicked.
     */
    public interface OnListImageClickListener {
    	abstract void onListImageClick(String codigo, String descricao, String tag);
    }
    /**
     * Callback called when an image of the list is long clicked.
     */
    public interface OnListImageLongClickListener {
    	abstract void onListLongClick (View v, String codigo, String descricao);
    }
    /**
     * Read each time a row is bound, so a listener set after loading only affects rows bound
     * afterwards.
     */
    OnLoadListFinishedListener onFinish = null;
    OnListImageClickListener onImageClick = null;
    OnListImageLongClickListener onListLongClick = null;
    
    
	public ListView getListView(){
		return lvwMan; 
	}
	
	/**
	 * Indicate the function to call on finished
	 * @param _onFinish The funtion to call
	 */
	public void setOnLoadFinishedListener(OnLoadListFinishedListener _onFinish){
		onFinish = _onFinish;
	}

	/**
	 * Indicate the function to call on click
	 * @param _onImageClick The funtion to call
	 */
	public void setOnListImageClickListener(OnListImageClickListener _onImageClick){
		onImageClick = _onImageClick;
	}
	
	/**
	 * Indicate the function to call when long click
	 * @param _onListLongClick The funtion to call
	 */	
	public void setOnListImageLongClickListener(OnListImageLongClickListener _onListLongClick){
		onListLongClick = _onListLongClick;
	}
	
	public CT_ButListView(Context context) {
		super(context);
		Init(context);
	}

	public CT_ButListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	/**
	 * Starts with an empty record list and a ListView that fills this layout; the transparent
	 * selector stops rows from highlighting when touched.
	 */
	private void Init(Context mctx) {
		this.mctx=mctx;
		thisInstance=this;
		mRecs = new ArrayList<ButtonRow>();

		//Inicializar a lista
		lvwMan = new ListView(this.mctx);
		addView(lvwMan, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
		lvwMan.setSelector(R.color.transparent);
	}

	/**
	 * One list item: the buttons shown side by side on one line.
	 */
	private class ButtonRow{
		public ArrayList<CodDesc> row;
		public ButtonRow(){
			row = new ArrayList<CodDesc>();
		}
	}
	
	/**
	 * Maps each ButtonRow in mRecs to one list item.
	 */
	private class lvwButtonAdp extends BaseAdapter {
		@Override
		public int getCount() {
			return mRecs.size();
		}
		
		@Override
		public Object getItem(int arg0) {
			return mRecs.get(arg0);
		}
		
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Reuses the recycled view only if it contains the button row container, otherwise
		 * inflates a new one. The row's children are removed and rebuilt on every bind, so
		 * recycled views never keep stale buttons.
		 */
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View v=view;
			ButtonRow mach = null;
			try{
				mach = mRecs.get(pos);
			}catch(Exception e){
				e.printStackTrace();
				mach = new ButtonRow();
			}
			LinearLayout lin_Row = null;

			if (v == null || (LinearLayout) v.findViewById(R.id.imgButRow)==null) {
				LayoutInflater li = (LayoutInflater) mctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.ct_row_but, null);
				lin_Row = (LinearLayout)v.findViewById(R.id.imgButRow);
				v.setId(pos);
				lin_Row.setMinimumHeight((int) mImgHeight);
				lin_Row.setMinimumWidth((int) mImgWidth);
			}else{
				lin_Row = (LinearLayout)v.findViewById(R.id.imgButRow);
				lin_Row.setMinimumHeight((int) mImgHeight);
				lin_Row.setMinimumWidth((int) mImgWidth);
			}

			try {
				//Inicializar o layout de botões por linha
				lin_Row.removeAllViews();
					
				for (int c=0;c<mach.row.size();c++){
					
					CodDesc cd = mach.row.get(c);
					
					LayoutInflater li = (LayoutInflater) mctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	
					lin_Row.addView(li.inflate(R.layout.lv_butimgctrl, null));
					
					RelativeLayout lin = (RelativeLayout) lin_Row.getChildAt(c);
					// The first button is padded to centre a full row, using mNumImgs rather than
					// this row's size, so a shorter last row starts at the same offset. Example:
					// width 1000, image 300 gives 3 per row and a gap of 33, so the first padding
					// is (1000-900-66)/2 = 17.
					if(c==0){
						lin.setPadding((mScrWidth-(mImgWidth * mNumImgs)-(mScrPadd*(mNumImgs-1)))/2,0, 0, 0);
					}else{
						lin.setPadding(mScrPadd,0, 0, 0);
					}
					CT_ImageButton cx =  (CT_ImageButton) lin.findViewById(R.id.imgBut);
					TextView tAbove = (TextView) lin.findViewById(R.id.tvAbove);
					TextView t = (TextView) lin.findViewById(R.id.tvCaption);
					cx.setBackgroundColor(getResources().getColor(R.color.transparent));
					cx.e_InitCtrl(cd.getCodigo(), cd.getDescricao(), cd.getImg_nor(), cd.getImg_pressed(), cd.getImg_disabled(), mImgWidth, mImgHeight);
					cx.setMinimumHeight(mImgHeight);
					tAbove.setMaxWidth(mImgWidth);
					String textAbove = cd.getTextAbove();
					// INVISIBLE rather than GONE keeps the label's space, so buttons with and
					// without text above stay aligned.
					if(textAbove.trim().length()==0){
						tAbove.setVisibility(View.INVISIBLE);
					}else{
						tAbove.setVisibility(View.VISIBLE);
						tAbove.setText(textAbove);
					}
					t.setTextSize(MainMod.config_FontSize + 8.0F);
					if(cd.getPoeCaption()==1){
						t.setVisibility(View.VISIBLE);
						t.setText(cd.getDescricao());
					}else{
						t.setVisibility(View.INVISIBLE);
					}
					
					// On click the tag is found by scanning every row for the first entry with the
					// clicked code, so duplicate codes always report the first entry's tag.
					if(thisInstance.onImageClick!=null){
						cx.setOnImageClickListener(new CT_ImageButton.OnImageClickListener() {
							
							public void onImageClick(String codigo, String descricao) {
								String tag = "";
								
								for (int i=0;i<mRecs.size();i++){
									boolean encontrou = false;
									for (int z=0;z<mRecs.get(i).row.size();z++){
										if(mRecs.get(i).row.get(z).getCodigo().equals(codigo)){
											encontrou = true;
											tag = mRecs.get(i).row.get(z).getTag();			
											break;
										}
									}
									if(encontrou){
										break;
									}
								}

								
								thisInstance.onImageClick.onListImageClick(codigo, descricao, tag);
							}
						});
					}

					if(thisInstance.onListLongClick!=null){
						cx.setOnImageLongClickListener(new CT_ImageButton.onImageLongClickListener() {
							
							public void onImageLongClick(View v, String codigo, String descricao) {
								thisInstance.onListLongClick.onListLongClick(v, codigo, descricao);
							}
						});
					}
				}//Fim do For
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	/**
	 * Empties the list in place and refreshes the adapter if one exists; safe to call before any
	 * load.
	 */
	public void Clear(){
		if(mRecs!=null){
			mRecs.clear();
			if(madapter!=null){
				madapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Loads one set of buttons. A new instance is created for each LoadCtrls call, since an
	 * AsyncTask runs only once.
	 */
	private class LoadButtons extends AsyncTask<Void, Void, Void> {

		private String mKeyField;
		private String mCaptionField;
		private String mPoeCaptionField;
		private String mImgFieldNormal;
		private String mImgFieldPressed;
		private String mImgFieldDisabled;
		private String mTable;
		private ProgressDialog diag;
		private String mProgressMessage;
		private String mTagField="";
		private String mSql="";
		private String[] mWherePars;
		
		/**
		 * The image size is written straight into the view's fields, where the layout maths and
		 * the adapter read it.
		 */
		public LoadButtons(String keyField, String caption, String poeCaption, String ImgFieldNormal, String ImgFieldPressed, String ImgFieldDisabled, String table, String ProgressMessage, int imgWidth, int imgHeight, String sql, String[]  wherePars, String tagField){
			mKeyField = keyField;
			mCaptionField = caption;
			mPoeCaptionField = poeCaption;
			mImgFieldNormal = ImgFieldNormal;
			mImgFieldPressed = ImgFieldPressed;
			mImgFieldDisabled = ImgFieldDisabled;
			mTable = table;
			mProgressMessage = ProgressMessage;
			mTagField = tagField;
			mImgWidth = imgWidth;
			mImgHeight = imgHeight;
			mSql = sql;
			mWherePars = wherePars;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Inicializar a progresse diag
			if(mShowProgressDiag){
				diag = new ProgressDialog(mctx);
				diag.setIndeterminate(true);
				diag.setCancelable(false);
				diag.setTitle("Aguarde por favor");
				diag.setMessage(mProgressMessage);
				diag.show();
			}

			//Calcular o padding e o número de imagens que podem ser apresentadas
			DisplayMetrics disp = Funcoes.displaymetrics_GetDisplayMetrics(mctx);
			mScrWidth = disp.widthPixels;
			mActHMargin = (int)mctx.getResources().getDimension(R.dimen.activity_horizontal_margin);
			mScrWidth -= (mActHMargin * 2); 
			mNumImgs = mScrWidth / mImgWidth;
			mScrPadd = mScrWidth - (mImgWidth * mNumImgs);
			mScrPadd = (int) (mScrPadd / mNumImgs);
			
			// Detaches the adapter so the list shows nothing while mRecs is being rebuilt in the
			// background.
			lvwMan.setAdapter(null);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Esperar que termine um carregamento em curso
			if(mExecuting){
				while(mExecuting){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!mExecuting){
						break;
					}else{
						System.out.println("Sleeping");
					}
				}
			}
			mExecuting = true;
			DB_Empresa DBEmpresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);

			
			// Replaces the record list instead of clearing it; the adapter is detached meanwhile.
			mRecs = new ArrayList<CT_ButListView.ButtonRow>();
			
			try {
				DBEmpresa.open();
				
				//Verificar se é necessário anexar bd´s de suporte
				if(mAttach_DBName.trim().length()!=0){
					// The database named by setAttachDB is attached on every load, under the given
					// alias, before the query runs.
					DBEmpresa.AttachDatabase(mAttach_DBName , mAttach_Alias);
				}
				
				//Construir a query dos botões
				String SQL = "";
				// With no custom SQL, the query selects the named columns from the table ordered
				// by caption. Custom SQL must return columns with those same names, because values
				// are read by column name.
				if(mSql.trim().length()==0){
					SQL = "Select " + mKeyField + ", " + mCaptionField + ", " + mImgFieldNormal + ", " + mImgFieldPressed + ", " + mPoeCaptionField;
					if(mImgFieldDisabled.trim().length()!=0){
						SQL += ", " + mImgFieldDisabled;
					}
					SQL += " from " + mTable;
					SQL += " Order By " + mCaptionField;
				}else{
					SQL = mSql;
				}
				
				// Variável de controlo da largura ocupada por linha
				int currImgs = 0;
				ButtonRow b = new ButtonRow();

				// The first row is added before querying, so an empty result still leaves one
				// empty row in the list.
				mRecs.add(b);
				Cursor mCursor = DBEmpresa.Database().rawQuery(SQL, mWherePars);
				try{
				
				while(mCursor.moveToNext()){
					
					//Adicionar a Largura da imagem ao contador
					currImgs += mImgWidth; 
					String Codigo = mCursor.getString(mCursor.getColumnIndex(mKeyField));
					String Descricao = mCursor.getString(mCursor.getColumnIndex(mCaptionField));
					int poeDesc = mCursor.getInt(mCursor.getColumnIndex(mPoeCaptionField));
					
					byte[] bImgN = mCursor.getBlob(mCursor.getColumnIndex(mImgFieldNormal));
					Bitmap bNormal=BitmapFactory.decodeByteArray(bImgN, 0, bImgN.length);
					
					byte[] bImgP = mCursor.getBlob(mCursor.getColumnIndex(mImgFieldPressed));
					Bitmap bPress=BitmapFactory.decodeByteArray(bImgP, 0, bImgP.length);
					
					Bitmap bDisa = null;
					if(mImgFieldDisabled.length()>0){
						byte[] bImgD = mCursor.getBlob(mCursor.getColumnIndex(mImgFieldDisabled));
						bDisa =BitmapFactory.decodeByteArray(bImgD, 0, bImgD.length);
					}
					
					String tag="";
					
					if(mTagField.length()>0){
						tag = mCursor.getString(mCursor.getColumnIndex(mTagField));
					}
					
					b.row.add(new CodDesc(Codigo, Descricao, poeDesc, bNormal, bPress, bDisa, "", tag));
	
					// Starts a new row when one more image would overflow. Example: width 1000 and
					// image 300 give 900+300 > 1000 after the third button. When the record count
					// is an exact multiple of the row capacity, this leaves a trailing empty row.
					if(currImgs+mImgWidth > mScrWidth){
						currImgs=0;
						b = new ButtonRow();
						mRecs.add(b);
					}
				}
				}finally{
					mCursor.close();
				}
	
			}catch(SQLException sq){
				sq.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Closes the database only if it is still open, including after a failed query.
				if(DBEmpresa.Database().isOpen()){
					DBEmpresa.close();
				}
			}

			// Cleared after the exceptions above are caught, so a failed load still lets waiting
			// loads proceed.
			mExecuting = false;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(diag!=null){
				//Terminar a progresse diag
				diag.dismiss();
			}
			
			// A fresh adapter is created for every load, and the list is bound to the new mRecs.
			madapter = new lvwButtonAdp();
			//Preencher o adapter com a lista
			lvwMan.setAdapter(madapter);
			
			if(thisInstance.onFinish!=null){
				thisInstance.onFinish.onLoadFinished();
			}
		}
	}	

	/**
	 * Must be set before LoadCtrls; an empty name skips attaching.
	 */
	public void setAttachDB(String DBName, String Alias){
		mAttach_DBName = DBName;
		mAttach_Alias = Alias;
	}

	public void setProgressDialog(boolean showIt){
		mShowProgressDiag = showIt;
	}
	
	/**
	 * Returns immediately; the buttons are ready only when the finish listener fires.
	 */
	public void LoadCtrls(String keyField, String caption, String poeCaption, String ImgFieldNormal, String ImgFieldPressed, String ImgFieldDisabled, String table, String ProgressMessage, int imgWidth, int imgHeight, String sql, String[]  wherePars, String tagField){
		
		LoadButtons mLoadButtons = new LoadButtons(keyField, caption, poeCaption, ImgFieldNormal, ImgFieldPressed, ImgFieldDisabled, table, ProgressMessage, imgWidth, imgHeight, sql, wherePars, tagField);
		mLoadButtons.execute();
		
	}
	
	/**
	 * Clears the text above every button and refreshes the list.
	 */
	public void ResetTextAbove(){
		for (int i=0;i<mRecs.size();i++){
			for (int z=0;z<mRecs.get(i).row.size();z++){
				CodDesc c = mRecs.get(i).row.get(z);
				c.setTextAbove("");
			}
		}
		madapter.notifyDataSetChanged();		
	}
	
	/**
	 * Changes only the first entry with the given code. Passing false for the notify flag lets a
	 * caller batch several changes and then call NotifyDataSetChanged once.
	 */
	public void ChangeTextAbove(String codigo, String textAbove, boolean notifyDataSetChanged){
		boolean found=false;
		
		for (int i=0;i<mRecs.size();i++){
			for (int z=0;z<mRecs.get(i).row.size();z++){
				CodDesc c = mRecs.get(i).row.get(z);
				if(c.getCodigo().equals(codigo)){
					c.setTextAbove(textAbove);
					if(notifyDataSetChanged){
						madapter.notifyDataSetChanged();
					}
					found = true;
					break;
				}
			}
			if(found){
				break;
			}
		}
	}
	
	public void NotifyDataSetChanged(){
		madapter.notifyDataSetChanged();
	}
}
