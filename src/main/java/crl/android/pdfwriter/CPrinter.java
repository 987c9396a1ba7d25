/*
 * Lays out PDF pages in millimetres measured from the top-left corner and converts every position
 * to 72-per-inch PDF points with the y axis flipped before calling PDFWriter. Margins are added to
 * all text, image and line coordinates, and PFont picks both the standard Type1 font name and the
 * metrics object used for width measurement. PNP closes a page and opens the next, firing the
 * optional end and begin listeners around the break. EndDoc goes back over the finished pages to
 * stamp "{#pn}/{#pc}" page numbers, fires the end listener for the last page, and writes the PDF
 * text. On Android before R it writes to an AWVendedor folder in external storage; on R and later
 * it writes through MediaStore into Downloads/AWVendedor.
 */
package crl.android.pdfwriter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zebra.sdk.util.internal.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CPrinter
{
		
	/**
	 * Alignment codes read by M_Return and the page-number stamp; alignJust is only acted on by
	 * M_Return.
	 */
	public static final int alignLeft=0;
	public static final int alignCenter=1;
	public static final int alignRight=2;
	public static final int alignJust=3;

	/**
	 * Family names matched exactly by PFont; they are also the base names of the standard PDF
	 * Type1 fonts.
	 */
	public static final String fnameCOURIER = "Courier";
	public static final String fnameHELVETICA = "Helvetica";
	public static final String fnameSYMBOL 	= "Symbol";
	public static final String fnameTIMES_ROMAN = "Times-Roman";
	public static final String fnameZAPDINGBATS = "ZapfDingbats";
	
	private Context mctx;
	
	private PDFWriter pdf;
	private onPageBeginListener pageBegin;
	private onPageEndListener pageEnd;
	private FontInterface currentFont;
	
	/**
	 * Page counts recorded at each PrintPageNumbersNoPNP call; the last entry is where the next
	 * numbering group starts.
	 */
	private ArrayList<Integer> PaginasNumeradas=null;
	/**
	 * Becomes true after the first PNP(true), so that EndDoc numbers only the trailing group
	 * instead of the whole document.
	 */
	private boolean mPrintPageNumbersNoPNP=false;
	private boolean mPrintPageNumbers=false;
	private String mPageNumbersText="";
	private float mPageNumbersX=0;
	private float mPageNumbersY=0;
	private int mPageNumbersAlign=CPrinter.alignRight;
	
	private String mLastErrorMsg="";
	
	/**
	 * Margins in mm, added to every top/left coordinate passed to the drawing methods.
	 */
	private float mMarginLeft=0;
	private float mMarginRight=0;
	private float mMarginTop=0;
	private float mMarginBottom=0;
		
	/**
	 * Metrics objects are created lazily by PFont and reused on later switches to the same family.
	 */
	private FCourier ftCourier=null;
	private FHelvetica ftHelvetica=null;
	private FSymbol ftSymbol=null;
	private FTimesRoman ftTimesRoman=null;
	private FZapfDingbats ftZapfDingbats=null;
	
	/**
	 * Last requested font, kept so PrintPageNumbers can re-apply it on each page it revisits.
	 */
	private String mFontName="";
	private boolean mFontBold=false;
	private boolean mFontItalic=false;
	private float mFontSize=0;
	
	/**
	 * Page size in mm after the landscape swap; PrintString, PrintImage and pLine use the height
	 * to flip y.
	 */
	private float mcurPageHeight = 0;
	private float mcurPageWidth = 0;
	
	/**
	 * Only stored and returned here; nothing in this class reads them.
	 */
	private float inicialLine = 0;
	private float jumpLine = 0;
	
	public CPrinter(Context appctx)
	{
		// 210 x 297 mm is A4 portrait.
		Init(appctx, 210,297, false);
	}
	
	public CPrinter(Context appctx, float pageWidth,float pageHeight,boolean landscape) throws IOException
	{
		Init(appctx, pageWidth, pageHeight, landscape);
	}
	
	public void setInicialLine(float value){
		inicialLine=value;
	}
	public float getInicialLine(){
		return inicialLine;
	}
	public void setJumpLine(float value){
		jumpLine=value;
	}
	public float getJumpLine(){
		return jumpLine;
	}
	   
	public void setOnPageEnListener(onPageEndListener listener){
		pageEnd=listener;
	}
	public void setOnPageBeginListener(onPageBeginListener listener){
		pageBegin=listener;
	}
	
	public String getLastErrorMsg()
	{
		return mLastErrorMsg;
	}
	
	/**
	 * pageNumbersText may hold "{#pn}" (page number) and "{#pc}" (page count); Y comes before X in
	 * the parameter list.
	 */
	public void setPrintPageNumbers(boolean value,String pageNumbersText,float pageNumbersY, float pageNumbersX,int alignment)
	{
		mPrintPageNumbers=value;
		mPageNumbersText= pageNumbersText;
		mPageNumbersY=pageNumbersY;
		mPageNumbersX=pageNumbersX;
		mPageNumbersAlign=alignment;
	}
	
	public void setMargens(float top, float bottom, float left, float right){
		mMarginTop=top;
		mMarginBottom=bottom;
		mMarginLeft=left;
		mMarginRight=right;
	}
	
	/**
	 * Must be called once, after the last page is drawn, because numbering needs the final page
	 * count.
	 */
	public boolean EndDoc(String fileName){
		// Without any PNP(true), every page is numbered 1..N of N; otherwise only pages after the
		// last recorded group are numbered.
		if (!(mPrintPageNumbersNoPNP)) {
			PrintPageNumbers(0, pdf.getPageCount());
		}
		else {
			PrintPageNumbersNoPNP();
		}
		
		// PrintPageNumbers leaves the last page current, so the end listener draws there.
		if (pageEnd!=null)
				pageEnd.onPageEnd();
		
		try
		{
		    // The path matches where outputToFile writes on the same SDK level; an existing file
		    // is removed first, and failures are only printed.
		    File file = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		    		? new File(Environment.getExternalStorageDirectory()+"/AWVendedor/"+fileName)
		    		: new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/AWVendedor/"+fileName);
		    if(file.exists())
		    {
		        if(file.delete())
		        {
		            System.out.println("File Deleted");
		        } 
		        else 
		        {
		            System.out.println("File not Deleted");
		        }
		    }
		}
		catch(Exception e){
			System.out.println("PrintPDF: " + e.getMessage());
		}
		
		// ISO-8859-1 maps each char of the generated PDF string to a single byte.
		return outputToFile(fileName, pdf.asString(), "ISO-8859-1");
	}
	
	/**
	 * Numbering restarts at initial: pn counts from 1 at page index initial, and pc is the total
	 * page count minus initial.
	 */
	private void PrintPageNumbers(int initial, int last)
	{
		String curTxt;
		String pc;
		String pn;
		
		if (mPrintPageNumbers)
		{
			for (int index = initial; index < last; index++)  
			{
				pdf.setCurrentPage(index);
				// Re-applies the saved font, because the page being revisited may have ended with
				// a different font.
				PFont(mFontName,mFontSize,mFontBold,mFontItalic);
				// Example: initial=3 with 5 pages gives "1 de 2" on index 3 and "2 de 2" on index
				// 4.
				pn = String.valueOf(index +1 - initial);
				pc = String.valueOf(pdf.getPageCount() - initial);
				curTxt = mPageNumbersText.replace("{#pn}", pn).replace("{#pc}",pc);
				if (mPageNumbersAlign == alignLeft){
					 this.L(curTxt, mPageNumbersY, mPageNumbersX);
				}
				else if (mPageNumbersAlign == alignCenter){
					this.C(curTxt, mPageNumbersY, mPageNumbersX);
				}
				else if (mPageNumbersAlign == alignRight){
					this.R(curTxt, mPageNumbersY, mPageNumbersX);
				}
			}
		}
		// Runs even when numbering is off, so later drawing always goes to the last page.
		pdf.setCurrentPage(pdf.getPageCount() - 1);
	}
	
	/**
	 * Returns true on success; before R a failure returns false with the message in mLastErrorMsg,
	 * while on R and later I/O errors are rethrown as RuntimeException.
	 */
	private boolean outputToFile(final String fileName, final String content, final String encoding) {
        mLastErrorMsg="";
        // Direct file access: creates the AWVendedor directory if it is missing, then creates and
        // overwrites the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        	Boolean resultado=false;
        	String fullPath="";
		String fname="";        	
        	fullPath=Environment.getExternalStorageDirectory()+"/";
		fname=fullPath+"AWVendedor";
        	File fdir = new File(fname);
                if (!fdir.exists()) {
		    fdir.mkdirs();
		}
        	
        	
    		fname=Environment.getExternalStorageDirectory()+"/AWVendedor/"+fileName;
        	File file = new File(fname);
        	
        	try {
				file.createNewFile();
				try {
					FileOutputStream f = new FileOutputStream(file);
			    	try {
			    		f.write(content.getBytes(encoding));
			    	} finally {
			    		f.close();
			    	}
					resultado=true;				
				} catch (FileNotFoundException e) {
					mLastErrorMsg=e.getMessage();
				}
			} catch (IOException e1) {
				mLastErrorMsg=e1.getMessage();
			}
			
        	return resultado;
        }
        else {        
		// Scoped storage: inserts a Downloads entry named fileName under Download/AWVendedor and
		// writes through the resolver, which needs the Context saved by Init.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+"/AWVendedor");
		Uri extVolumeUri = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = mctx.getContentResolver();
		Uri fileUri = resolver.insert(extVolumeUri, values);
			try {
			OutputStream f = resolver.openOutputStream(fileUri);
				try {
					f.write(content.getBytes(encoding));
				} finally {
					f.close();
				}
			return true;			
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				// Unlike the pre-R branch, failures here propagate instead of returning false.
				throw new RuntimeException(e);		    		    
			} catch (IOException e) {
				throw new RuntimeException(e);		    	 
			}
	}
    }
	
	private void Init(Context appctx, float pageWidth,float pageHeight,boolean landscape) {

		mctx=appctx;
		
		// Landscape just swaps the two dimensions, both for PDFWriter (in points) and for the
		// stored mm size.
		if (landscape==false){
			pdf = new PDFWriter(convertMMtoPx(pageWidth),convertMMtoPx(pageHeight));
		}
		else{
			pdf = new PDFWriter(convertMMtoPx(pageHeight),convertMMtoPx(pageWidth));
		}
		mcurPageHeight = landscape ? pageWidth : pageHeight;
		mcurPageWidth = landscape ? pageHeight : pageWidth;
		
		// Default margins in mm: top 6.5, bottom 0, left 6.5, right 7.
		setMargens(6.5f, 0, 6.5f, 7);
		
		if (currentFont==null){
			PFont("Helvetica", 10, false, false);
		}
		
		if (pageBegin!=null) pageBegin.onPageBegin();
				
		// For the default A4 portrait page: Y = (297-6.5-0)-10 = 280.5 and X = 210-6.5-7 = 196.5,
		// right-aligned so the text ends 203 mm from the left edge once the margin is added.
		setPrintPageNumbers(true,"Página {#pn} de {#pc}", this.getMY()-10, this.getMX(), alignRight);
	}
	
	/**
	 * Sets both the PDF base font name and currentFont, the metrics used for every width
	 * calculation; style flags are stored for measuring too.
	 */
	public void PFont(String fontName, float fontSize, boolean bold, boolean italic){
		
	  	mFontName=fontName;
	  	mFontBold=bold;
	  	mFontItalic=italic;
	  	mFontSize= fontSize;
	  	
	  	String pdftype="";
	  	
	  	if (fontName.equals(fnameCOURIER)){
	  		if (ftCourier==null){
	  			ftCourier= new FCourier();	  			
	  		}
	  		currentFont=ftCourier;
	  		pdftype = fnameCOURIER;
		  	// Bold plus italic gives "-BoldOblique"; a single flag gives "-Bold" or "-Oblique";
		  	// Times uses "-BoldItalic"/"-Italic" instead.
		  	if (mFontBold && mFontItalic) {
		  		pdftype=fnameCOURIER+"-BoldOblique";
		  	}
		  	else{
		  		if (mFontBold) pdftype=fnameCOURIER+"-Bold";
		  		if (mFontItalic) pdftype=fnameCOURIER+"-Oblique";
		  	}		  	
	  	}
	  	else if (fontName.equals(fnameHELVETICA)){
	  		if (ftHelvetica==null){
	  			ftHelvetica= new FHelvetica();	  			
	  		}
	  		currentFont=ftHelvetica;
		  	pdftype= fnameHELVETICA;
		  	if (mFontBold && mFontItalic){
		  		pdftype=fnameHELVETICA+"-BoldOblique";
		  	}
		  	else
		  	{
		  	  if (mFontBold) pdftype = fnameHELVETICA+"-Bold";
		  	  if (mFontItalic) pdftype=fnameHELVETICA+"-Oblique";		  					  		
		  	}
		  }
		  else if (fontName.equals(fnameSYMBOL)){
			  if (ftSymbol==null){
				  ftSymbol= new FSymbol();			  			
		  	  }
			  currentFont=ftSymbol;
		  	  pdftype= fnameSYMBOL;
		  	  // Symbol and ZapfDingbats have no style variants, so the flags are cleared and later
		  	  // measurements use the plain face.
		  	  mFontBold=false;
		  	  mFontItalic=false;
		  }
		  else if (fontName.equals(fnameTIMES_ROMAN)){
			  if (ftTimesRoman==null){
				  ftTimesRoman= new FTimesRoman();			  			
		  	  }
			  currentFont=ftTimesRoman;
		  	  pdftype= fnameTIMES_ROMAN;
		  	  if (mFontBold && mFontItalic){
		  		pdftype=fnameTIMES_ROMAN+"-BoldItalic";
		  	  }
		  	  else
		  	  {
		  		if (mFontBold) pdftype=fnameTIMES_ROMAN+"-Bold";
		  		if (mFontItalic) pdftype=fnameTIMES_ROMAN+"-Italic";	
		  	  }
		  }
		  else if (fontName.equals(fnameZAPDINGBATS)){
			  if (ftZapfDingbats==null){
				  ftZapfDingbats = new FZapfDingbats();			  			
		  	  }
			  currentFont=ftZapfDingbats;
		  	  pdftype= fnameZAPDINGBATS;
		  	  mFontBold=false;
		  	  mFontItalic=false;
		  }else 
		  	  pdftype="";
	  	 
	  	 pdf.setFont("Type1", pdftype, "WinAnsiEncoding");
	}

	public void PNP(){
		PNP(false);
	}
	
	/**
	 * With continuarPaginado true, the pages so far are numbered as a finished group before the
	 * break, and numbering restarts on the next page.
	 */
	public void PNP(boolean continuarPaginado){
		if (continuarPaginado) PrintPageNumbersNoPNP();
		if (pageEnd!=null)
			pageEnd.onPageEnd();
		
		pdf.newPage();
		
		if (pageBegin!=null) pageBegin.onPageBegin();
	}
	/**
	 * Numbers pages from the previous recorded count up to the current count, then records the
	 * current count.
	 */
	private void PrintPageNumbersNoPNP()
	{
		mPrintPageNumbersNoPNP=true;
		int ulti = pdf.getPageCount();
		int primera;
		primera = 0;
		if (PaginasNumeradas==null)
		{
			PaginasNumeradas = new ArrayList<Integer>();
		}
		else {
			// Example: PNP(true) with 3 pages numbers indices 0-2 as 1-3 of 3; EndDoc at 5 pages
			// then numbers indices 3-4 as 1-2 of 2.
			primera = (PaginasNumeradas.get(PaginasNumeradas.size()-1));					
		}
		PaginasNumeradas.add(pdf.getPageCount());		
		PrintPageNumbers(primera, ulti);
	}
	
	/**
	 * Returns text unchanged if it fits maxWidth; otherwise returns the longest prefix (plus
	 * postfix when not blank) that fits, or "" if none does.
	 */
	private String getFitString(String text, float maxWidth,String postfix){
	  	float curWidth=0;
	  	int index=0;
	  	boolean inverse=false;
	  	
	  	String resultado="";
	  	String tmpString = "";
	  	
	  	curWidth=currentFont.getWidth(text, mFontSize, mFontBold,mFontItalic);
	  	
	  	if (curWidth<=maxWidth)   return text;
	  	
	  	
	  	// Picks the search direction by estimate: e.g. avg width 2 mm x 40 chars = 80 > maxWidth/2
	  	// for maxWidth 50, so it shrinks from the full length instead of growing from zero.
	  	if (currentFont.getAvgWidth(mFontSize, mFontBold,mFontItalic)*text.length()> maxWidth/2)
	  	{
	  		inverse=true;
	  		index=text.length();
	  	}
	  	
	  	// A negative maxWidth skips the loop and yields "".
	  	while (0<=maxWidth)
	  	{
	  		tmpString = text.substring(0,index);
	  		if (postfix.trim().length()!=0) {
	  			tmpString = tmpString.concat(postfix);
	  		}
	  		curWidth=currentFont.getWidth(tmpString, mFontSize, mFontBold,mFontItalic);
	  		if (curWidth<=maxWidth) {
	  			resultado=tmpString;
		  	}
	  		
	  		if (!inverse)
	  	  	{
	  			index++;
	  			if (curWidth>maxWidth){
	  	  			return resultado;
	  	  		}
	  		}
	  		else
	  		{
	  			index--;
	  			// Shrinking stops at the first candidate strictly narrower than maxWidth; an exact
	  			// fit is recorded but the search continues.
	  			if (curWidth<maxWidth){
	  	  			return resultado;
	  	  		}	
	  		}
	  		
	  		if (index<=0) {
	  			break;
	  		}
	  	}
	  	
	  	return resultado;
	  }
	
	public float convertPxToMM(int px)
	{
		// 25.4 mm per inch, 72 points per inch: 210 mm -> 595.28 -> 595 points, 297 mm -> 842.
		return (px/(float)72)*(float)25.4;
	}
	
	public int convertMMtoPx(float mm)
	{
		return round(((mm / (float)25.4) * (float)72));
	}
	
	private int round(float float4) {
		return Math.round(float4);
	}
		
	/**
	 * Printable width inside the left and right margins, in mm.
	 */
	public float getMX()
	{
		return mcurPageWidth-mMarginLeft-mMarginRight;
	}
	
	public float getMY()
	{
		return mcurPageHeight-mMarginTop-mMarginBottom;
	}
	
	public float getStringWidth(String valor)
	{

		return currentFont.getWidth(valor, mFontSize, mFontBold,mFontItalic);
	}
	
	public float getAvgStringWidth()
	{

		return currentFont.getAvgWidth(mFontSize, mFontBold,mFontItalic);
	}
	
	public float getStringHeight()
	{

		return currentFont.getHeight(mFontSize, mFontBold,mFontItalic);		
	}
		
	/**
	 * For "R", left is the right edge of the text; for "C", left is the centre, or the start of a
	 * span ending at MaxX; a non-zero centerx is a maximum width that the text is cut to.
	 */
	private void PrintString(String text, float top, float left, float centerx, String postfix, String align, float MaxX)
	{
	
		if (text==null) return;
		String tmpString="";
		
		left+=mMarginLeft;
		// MaxX of 0 means no span, so it is not shifted by the margin.
		if (MaxX !=0)
			MaxX+=mMarginLeft;
		top+=mMarginTop;
		
		if (currentFont==null){
			PFont("Helvetica", 10, false,false);
		}
		// Converts the distance from the top into a distance from the bottom edge, as PDF
		// coordinates require.
		top = mcurPageHeight - top  ;
					
		if (centerx!=0) {
			tmpString=getFitString(text, centerx,postfix);
		}
		else
		{
			tmpString=text;
		}
	  	
		  //Alinear Derecha
		if (align.equals("R"))
		{
			// Moves the start left by the text width so the text ends at the given x.
			left-=currentFont.getWidth(tmpString, mFontSize, mFontBold,mFontItalic);
		}
		else if (align.equals("C"))
		{
		    float tw;
		    tw = currentFont.getWidth(tmpString, mFontSize, mFontBold,mFontItalic);
		    // Example: left 10 and MaxX 110 become 16.5 and 116.5 with the margin; centre 66.5,
		    // and a text 20 mm wide starts at 56.5.
		    if (MaxX!=0){
		    	left=left+((MaxX-left)/2);
		    }
			left-=tw/2;		
		}		
		int ix = convertMMtoPx(left);
		int iy = convertMMtoPx(top);
		
		// The euro sign has no ISO-8859-1 byte, which is how EndDoc encodes the output.
		String pdfText = tmpString.replace("€", "E");
		
		// In PDF literal strings unescaped parentheses are only valid as balanced pairs, so an
		// unbalanced text has all of them turned into brackets.
		if (StringUtilities.countSubstringOccurences(pdfText, "(") != StringUtilities.countSubstringOccurences(pdfText, ")")) {
			pdfText = pdfText.replace("(", "[");
			pdfText = pdfText.replace(")", "]");
		}
		
	  	// The size is truncated to an integer, so 10.5 is written as 10.
	  	pdf.addText(ix, iy, (int)(mFontSize), pdfText);
	}
		
	public void PrintImage(float top, float left, Bitmap imagen)
	{
		if (imagen==null) return;
		
		top=top+mMarginTop;
		left=left+mMarginLeft;
	  	int ix = convertMMtoPx(left);
		int iy = convertMMtoPx(top);
		// The bitmap's pixel height is subtracted as points so that its top edge lands at top.
		iy = convertMMtoPx(mcurPageHeight) - iy - imagen.getHeight();
		pdf.addImage(ix, iy, imagen);		
	}

	public void PrintImage(float top, float left, Bitmap imagen, float xLimit, float yLimit)
	{

		if (imagen==null) return;
				
		top=top+mMarginTop;
		left=left+mMarginLeft;
	  	int ix = convertMMtoPx(left);
		int iy = convertMMtoPx(top);		
		// y here is the top of the box, and yLimit is subtracted so addImageKeepRatio gets the
		// box's bottom-left corner.
		iy = convertMMtoPx(mcurPageHeight) - iy;
		xLimit = convertMMtoPx(xLimit);
		yLimit = convertMMtoPx(yLimit);
		pdf.addImageKeepRatio(ix, iy-(int)yLimit, (int)xLimit, (int)yLimit, imagen);
	}

	public void L(String text, float top, float left)
	{
		PrintString(text, top, left,0,"","L",0);
	}
	
	public void L(String text, float top, float left, float centerX)
	{
		PrintString(text, top, left,centerX,"...","L",0);
	}
	
	public void L(String text, float top, float left, float centerX, String postfix)
	{
		PrintString(text, top, left,centerX,postfix,"L",0);
	}

	public void R(String text, float top, float left)
	{
		PrintString(text, top, left,0,"","R",0);
	}
	
	public void R(String text, float top, float left, float centerX)
	{
		PrintString(text, top, left,centerX,"...","R",0);
	}
	
	public void R(String text, float top, float left, float centerX, String postfix)
	{
		PrintString(text, top, left,centerX,postfix,"R",0);
	}
	
	public void C(String text, float top, float left)
	{
		PrintString(text, top, left,0,"","C", 0);	  	
	}
	
	public void C(String text, float top, float left, float ParamMaxX)
	{
		PrintString(text, top, left,0,"","C", ParamMaxX);	  	
	}

	public void pLine(float top1,float left1, float top2,float left2,float line_width)
	{
		top1+=mMarginTop;
		left1+=mMarginLeft;
		top2+=mMarginTop;
		left2+=mMarginLeft;
		// ix1/ix2 hold vertical positions and iy1/iy2 horizontal ones; they are passed to addLine
		// in x, y order.
		int ix1 = convertMMtoPx(top1);
		int ix2 = convertMMtoPx(top2);
		int iy1 = convertMMtoPx(left1);
		int iy2 = convertMMtoPx(left2);
		
		ix1 = convertMMtoPx(mcurPageHeight) - ix1 ;
		ix2 = convertMMtoPx(mcurPageHeight) - ix2 ;
		
		pdf.addLine(iy1, ix1,iy2,ix2, line_width);
	}

	/**
	 * Draws the top, bottom, left and right edges in turn, each with grose as the line width.
	 */
	public void PBox(float top, float left, float width, float height, float grose)
	{				
		pLine(top, left, top, left+width, grose);
		pLine(top+height, left, (top+height),(left+width), grose);
		pLine(top, left, top+height, left, grose);
		pLine(top, left+width, top+height, left+width, grose);
	}
	
	public interface onPageEndListener
	{
	   	 void onPageEnd();
	}
	
	public interface onPageBeginListener
	{
	   	 void onPageBegin();
	}
	
	/**
	 * Prints the first line of texto that fits within MaxX and returns the text still to print, so
	 * callers can loop, moving top down each time, until "" is returned.
	 */
	public String M_Return(String texto,float top, float left, float MaxX, int align, boolean CrtlTrunc)
	{
				
		String  textoActual,textoNuevo;
		String sresultado="";
		textoActual=texto;
			
		// Going through a placeholder maps \r\n, \r and \n each to a single \r\n without doubling
		// existing pairs.
		textoActual=textoActual.replace("\r\n","<@RN>");
		textoActual=textoActual.replace("\r", "<@RN>");
		textoActual=textoActual.replace("\n", "<@RN>");
		textoActual=textoActual.replace("<@RN>", "\r\n");
		
		String textoNormalizado=textoActual;
		
		boolean comillas=false;
		// true when the first line had to be wrapped to fit MaxX
		boolean ajustado=false;

		String[] separador = textoActual.split("\r\n");	
		
		// A MaxX of 0 uses the printable width remaining to the right of left.
		if (MaxX==0){
			MaxX=this.getMX() - left;
		}
				
		if (separador.length>0){
			
			float w;
			textoActual=separador[0];
			// a lone euro sign is measured as "@"
			if (textoActual.equals("€")){
			  textoActual="@";
			  comillas=true;
			}			
			w = currentFont.getWidth(textoActual, mFontSize, mFontBold, mFontItalic);
			if (comillas){
				textoActual="€";
			}
			
			// Too wide: takes whole space-separated words while they fit, and falls back to a
			// character cut when even the first word does not.
			if (w > MaxX)
			{
				  separador = textoActual.split(" ");	
		
				  StringBuilder  sb =new StringBuilder();
				  int f=0;
				  for (String z:separador)
				  {
					 if (f>0) z=" "+z;
					 if (currentFont.getWidth(sb.toString()+z, mFontSize, mFontBold,mFontItalic ) <=MaxX)
					 {
						 sb.append(z);
					 }
					 else
					 {
						 break;
					 }
					 f++;
				  }
				  
				  if (sb.length()==0)
				  {
					  textoActual=getFitString(textoActual, MaxX,"");
				  }
				  else
				  {
					  textoActual= sb.toString().trim();
				  }
				  
				  if ((textoNormalizado.length()-textoActual.length())>0)
				  {
					  // The extra 1 skips the space after the last whole word; the remainder is
					  // taken from the full text, so later lines stay in it.
					  textoNuevo= textoNormalizado.substring(textoActual.length() + (sb.length()==0 ? 0 : 1));
				  }
				  else 
					  textoNuevo="";
				  
				  ajustado=true;
			}
			else 
			{
				StringBuilder sb = new StringBuilder();
	  			if (separador.length>0)
				{
					// When the first line fits, the remainder is every later line, each followed
					// by \r\n, including the last.
					for (int f=1;f< separador.length;f++ ) 
					{
						sb.append(separador[f]);	
						if (f<separador.length)
						{
							sb.append("\r\n");
						}							
					}
				}		
	  			textoNuevo = sb.toString();
			}
			
			// When text remains, the last three printed characters are replaced by "..."; texts of
			// three characters or fewer become just "...".
			if ((textoNuevo.trim().length()>0) && (CrtlTrunc))
			{
				 if ((textoActual.length()-3)>0)
				 {
				    textoActual=textoActual.substring(0, textoActual.length()-3)+"...";
				 }
				 else
				 {
					 textoActual = "...";
				 }
			}
			
			sresultado=textoNuevo;
			
			if (align==CPrinter.alignLeft)
			{				
				PrintString(textoActual, top, left,0, "", "L",0);
			}
			else if (align==CPrinter.alignRight)
			{
				PrintString(textoActual, top, left,0, "", "R",0);
			}	
			else if (align==CPrinter.alignCenter)
			{
				// Centres within the span from left to left + MaxX.
				PrintString(textoActual, top, left,0, "", "C",left + MaxX);						
			}
			else if (align==CPrinter.alignJust)
			{
			  String textoSep[]=textoActual.split(" ");			  
			  // Justification applies only to wrapped lines; a line that already fitted is printed
			  // left-aligned.
			  if (textoSep.length==0 ||(ajustado==false) ) 
			  {
				  PrintString(textoActual, top, left,0, "", "L",0);
			  }
			  else 
			  {
				  float weights[]=new float[textoSep.length ];
				  float wordTotal=0;
				  float spaces=0;
				  float wordSpace=0;
				  float curLeft=0;
				  
				  
				  int i = 0;
				  for (String word:textoSep) 
				  {					  
					  wordTotal+=(weights[i]=currentFont.getWidth(word, mFontSize, mFontBold, mFontItalic));
					  i++;
				  }
			
				  // Example: MaxX 100 and word widths 20, 30, 10 give a gap of (100-60)/2 = 20, so
				  // the words start at left, left+40 and left+90.
				  spaces = MaxX-wordTotal;
				  wordSpace = spaces/(textoSep.length-1);
				  curLeft = left;
				  i=0;
				  for (String word:textoSep) 
				  {					  
					  PrintString(word, top, curLeft,0, "", "L",0);
					  curLeft+= (wordSpace + weights[i]);
					  i++;
				  }
			  }
				
			}							
		}
		return sresultado;
	}
	
  
}
