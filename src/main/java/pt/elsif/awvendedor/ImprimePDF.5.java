package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import crl.android.pdfwriter.CPrinter;

import java.io.FileOutputStream;

public class ImprimePDF {
    ImprimePDF thisInstance = this;

	/**
	 * Receives the error text (empty on success) and the PDF file name.
	 */
	public interface onImprimiuListener { public abstract void onImprimiu(String error, String ficheiro); }
	
	private String strVia="";
    private String m_LastError;
    private Context m_ctx;
    private CPrinter m_printer;

    private Bitmap docDebSald = null;
    private Bitmap docCredSald = null;
    private Bitmap docParcAtrib = null;
    
    
    /**
     * Footer band from 263 to 271. Legend icons sit at x 50, 100 and 150, with the text 4 to the
     * right. The font is reset to Helvetica 10 at the end for the caller.
     */
    private void RodapeMapa(String DataEmissao,boolean comLegendas) {
    	// ********************************RODAPE*************************************
        m_printer.PFont("Helvetica", 7, false, false);
        m_printer.pLine(263,0,263,m_printer.getMX(),1);
        m_printer.L("Data Emiss\u00e3o :" + DataEmissao, 268, 1);
        m_printer.L("Processado por Computador - " + MainMod.config_Armazem.Linha1.trim()+" AWVendedores - Elsif, Ld\u00aa", 271, 1);
		m_printer.setPrintPageNumbers(true, "P\u00e1gina: {#pn}/{#pc}", 271, m_printer.getMX(), 2);
	   
		if(comLegendas)	{
			   try {
				    m_printer.PrintImage(265, 50, docDebSald);
				    m_printer.L("- Doc. D\u00e9b. Saldado", 267, 50+4);
				
				    m_printer.PrintImage(265, 100, docCredSald);
				    m_printer.L("- Doc. Cr\u00e9d. Saldado", 267, 100+4);
				
				    m_printer.PrintImage(265, 150, docParcAtrib);
				    m_printer.L("- Doc. Parc. Atrib.", 267, 150+4);
			   }
			   catch (Exception e) {
				   
			   }
		}	   
		
	   m_printer.PFont("Helvetica", 10, false, false);
    }

    public void ImprimeRelAtrib(String DataInicial,String DataFinal) {
    	AT_ImpRelAtrib AT=new AT_ImpRelAtrib(DataInicial,DataFinal);
    	AT.execute();
    }   

    public void ImprimeNotaServico(String pIDObra,String pNumNota){
    	String FicheiroPDF="";
    	
    	FicheiroPDF="NS_" + pNumNota + "_" + DataParaFicheiro(false) + ".pdf";
    	ImprimeNotaServico0(pIDObra,pNumNota);
    	
        m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.EndDoc(FicheiroPDF);

		// Called after EndDoc; m_LastError is empty when no exception was caught.
		if(thisInstance.onImprimiu!=null) thisInstance.onImprimiu.onImprimiu(m_LastError,FicheiroPDF);
    }
    
    
    private float PixTomm(Context Ctx,int Pix) {
    	float redimfactor;
    	m_ctx.getResources().getDisplayMetrics();
    	redimfactor=92;
    	
    	// Assumes 92 pixels per inch: 184 px gives 50.8 mm.
    	return (Pix / redimfactor)*25.4F;
    }

    private void SaveBitmapToFile(Bitmap bmp, String NomeFicheiro) {
    	String Caminho="//data/data/" + m_ctx.getPackageName() + "/files/" + NomeFicheiro;
    	try {
    		FileOutputStream out = new FileOutputStream(Caminho);
    		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    		out.close();
    	}
    	catch (Exception e) {
    		
    	}
    }
 
    private float Cab_NotaServico(String pVia, String pIDObra,String pNumNota) {
    	float Linha=0;
    	byte[] ImgAssinatura = null;
    	Bitmap AssImg=null;
    	String Observacoes="";
    	String DataNota="";
    	String ATCUD="";
    	
    	Linha=0;
    	
        ObraServicos NS=new ObraServicos();
    	DB_Obras DBObras = new DB_Obras(this.m_ctx,MainMod.DB_ObrasName);
    	DBObras.open();
    	MainMod.Attach_Empresa(this.m_ctx,DBObras);

        // Only the first row for this NumNota is read.
        Cursor cur = DBObras.Database().rawQuery("SELECT * from MovNotas WHERE NumNota=? ", new String[]{pNumNota});
        if(cur!=null) {
       	 boolean bExiste=cur.moveToFirst();
       	 if(bExiste) {
       		 ATCUD=cur.getString(cur.getColumnIndex("ATCUD"));
                
       		 // When no MovNotas row matches, ImgAssinatura stays null. The decode then throws, and
       		 // the catch below leaves the signature out.
       		 ImgAssinatura=Base64.decode(cur.getString(cur.getColumnIndex("Assinatura")), 0);
       		 DataNota=cur.getString(cur.getColumnIndex("Data"));
			 Observacoes=cur.getString(cur.getColumnIndex("Observacoes"));
       	 }
       	 cur.close();	
       	 cur=null;
        }        
    	
    	NS.LoadDBObra(m_ctx,pIDObra);

    	CTabVendedor Vend=new CTabVendedor();
    	Vend.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

    	CTabMaquinas Maq=new CTabMaquinas();
    	Maq.LoadMaquina(m_ctx, NS.Maquina);
    	
        DBObras.close();
        DBObras=null;

        // A blank stored date falls back to today's date.
        if(DataNota.trim().length()==0) DataNota=Funcoes.string_getCurrentDateDMA();
        
        // With no logo, the company lines are printed as text and the header starts 65 down. With
        // a logo, it starts at a fixed 55, even if decoding fails.
        if(MainMod.config_UtilConfGeral.AWvendedor_NSLogo==null || MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length==0) {
	   		 m_printer.PFont("Helvetica", 14, true, false);
	   		 m_printer.L(MainMod.config_Armazem.Linha1,Linha+5,0);
	   		 m_printer.PFont("Helvetica", 14, true, true);
	   		 m_printer.R(pVia,Linha+5,m_printer.getMX());
	   		 m_printer.PFont("Helvetica", 10, false, false);
	   		 m_printer.L(MainMod.config_Armazem.Linha2,Linha+10,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha3,Linha+15,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha4,Linha+20,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha5,Linha+25,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha6,Linha+30,0);
	   		 m_printer.L(MainMod.config_Armazem.Linha7,Linha+35,0);
	
	   		 Linha+=65;
        }
   		 else {   		
   			Bitmap Img1 = null;
   			try {
   				BitmapFactory.decodeByteArray(MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length);

   				BitmapFactory.Options options=new BitmapFactory.Options();
   				// Decoding with inDensity 5 and inTargetDensity 3 scales the logo by 3/5, e.g. 500
   				// px wide becomes 300, before the resize to 196.
   				options.inDensity = 5;
   				options.inTargetDensity = 3;
   				
   				Img1 = BitmapFactory.decodeByteArray( MainMod.config_UtilConfGeral.AWvendedor_NSLogo, 0, MainMod.config_UtilConfGeral.AWvendedor_NSLogo.length,options);
   				Img1=Funcoes.bitmap_getResizedBitmap(Img1, 196);
   				m_printer.PrintImage(5, -1, Img1);
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   			Linha=55;
   		}
   		 
        // Linha do topo do documento, usada na moldura da página
        float LinhaTopo=Linha;
    	
        m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("NOTA DE SERVI\u00c7O N\u00ba:",Linha,0);
    	m_printer.L("Data:",Linha,60);
    	m_printer.L("N\u00baRequisi\u00e7\u00e3o:",Linha,92);
    	m_printer.PFont("Helvetica", 10, false, false);
    	m_printer.L(pNumNota,Linha,40);
    	m_printer.L(DataNota,Linha,70);
    	m_printer.L(NS.NumRequisicao,Linha,117);
		m_printer.setPrintPageNumbers(true, "P\u00e1g: {#pn}/{#pc}", Linha, m_printer.getMX() - 1,2);
        Linha+=7;
        
       	m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("Cliente:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.Cliente+" - "+NS.DesCliente,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("N\u00ba Contrib.:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.ContribCli,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Morada:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.MoradaCli,Linha,20);
        Linha+=5;        

        m_printer.L(NS.LocalidadeCli,Linha,20);
        Linha+=5;        

        m_printer.L(NS.CodPostalCli+"-"+NS.CodPostalDescCli,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Zona:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.ZDesc,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Obra:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(NS.Descricao,Linha,20);
        Linha+=7;

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("M\u00e1quina:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        // Codes longer than 12 characters after trimming print as S/COD. RegistoLocal 1 marks a
        // provisional code.
        if(Maq.Codigo.trim().length()>12) m_printer.L("S/COD - "+Maq.Descricao,Linha,20);
        else if(Maq.RegistoLocal==1) m_printer.L("(C\u00f3digo Provis\u00f3rio) "+Maq.Codigo+" - "+Maq.Descricao,Linha,20);
        else m_printer.L(Maq.Codigo+" - "+Maq.Descricao,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Modelo:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(Maq.Modelo,Linha,20);
        Linha+=5;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("N\u00ba S\u00e9rie:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        m_printer.L(Maq.Motor,Linha,20);
        Linha+=7;        

       	m_printer.PFont("Helvetica", 10, true, false);
        m_printer.L("Observa\u00e7\u00f5es:",Linha,0);
        m_printer.PFont("Helvetica", 10, false, false);
        Linha+=5;

        // Observações em até 5 linhas; a última é cortada no fim do texto
        int nRetornos=1;
        boolean ConsiderarFimTexto=false;

        String tLinha=m_printer.M_Return(Observacoes,Linha,0,m_printer.getMX(),3,ConsiderarFimTexto);
        // Each M_Return result is fed into the next call. The first call plus at most five loop
        // passes gives up to six lines, and only the last call gets ConsiderarFimTexto=true.
        while (tLinha.trim().length()>0 && nRetornos<=5) {
     	   if(nRetornos>4) ConsiderarFimTexto=true;
     	   Linha+=4;
     	   
     	   tLinha=m_printer.M_Return(tLinha,Linha,0,m_printer.getMX(),3,ConsiderarFimTexto);
     	   nRetornos++;
        }        
        Linha+=3;

    	m_printer.PBox(Linha,-1,31,20,1);
    	m_printer.C("Refer\u00eancia",Linha+12,0,30);
    	
    	m_printer.PBox(Linha,30,15,20,1);
    	m_printer.C("Quant.",Linha+12,30,45);
    	
    	// The Designação column spans from 45 to MX-60, e.g. with MX 190 it is 85 wide.
    	m_printer.PBox(Linha,45,m_printer.getMX()-60-45,20,1);
    	m_printer.C("Designa\u00e7\u00e3o",Linha+12,45,m_printer.getMX()-60);
    	
    	m_printer.PBox(Linha,m_printer.getMX()-60,61,10,1);
    	m_printer.C("M\u00c3O - DE - OBRA",Linha+6,m_printer.getMX()-61,m_printer.getMX());
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-60,15,10,1);
    	m_printer.C("In\u00edcio",Linha+16,m_printer.getMX()-60,m_printer.getMX()-45);
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-45,15,10,1);
    	m_printer.C("Fim",Linha+16,m_printer.getMX()-45,m_printer.getMX()-30);
    	
    	m_printer.PBox(Linha+10,m_printer.getMX()-30,15,10,1);
    	m_printer.C("Tot.Hor.",Linha+16,m_printer.getMX()-30,m_printer.getMX()-15);

    	// 16 wide so the right edge reaches MX+1, matching the Referência box that starts at -1.
    	m_printer.PBox(Linha+10,m_printer.getMX()-15,16,10,1);
    	m_printer.C("Desloc.",Linha+16,m_printer.getMX()-16,m_printer.getMX());

        // Linha do cabeçalho da tabela, base para a linha de detalhe devolvida
        float LinhaAux=Linha;
        Linha=m_printer.getJumpLine()+5;
    	
        try {
    	    AssImg=BitmapFactory.decodeByteArray(ImgAssinatura,  0, ImgAssinatura.length);
    	   	m_printer.PrintImage(
    	    		m_printer.getMY()-25-3,
    	    		m_printer.getMX()-75,
    	    		AssImg,
    	    		m_printer.getMX()-120,
    	    		20);
    	}
    	catch(Exception ex) {
        	ex.printStackTrace();
    	}        
        
       	m_printer.PFont("Helvetica", 10, true, false);
    	m_printer.L("O T\u00e9cnico :",Linha-20,0);
    	m_printer.C("O Cliente :",Linha-20,m_printer.getMX()-80,m_printer.getMX());
        m_printer.PFont("Helvetica", 10, false, false);
    	m_printer.L(Vend.Descricao,Linha-20,25);
        m_printer.PFont("Helvetica", 9, false, false);
    	// Frame: a 7-high strip around the title row, then a box from LinhaTopo-5 down to 5 above
    	// the page bottom.
    	m_printer.PBox(LinhaTopo-5,-1,m_printer.getMX()+2,7,1);
    	m_printer.PBox(LinhaTopo-5,-1,m_printer.getMX()+2,m_printer.getMY()-LinhaTopo,1);
    // The column header boxes are 20 high (two rows of 10), so detail rows start 5 below their
    // bottom edge.
    return LinhaAux+25;
    }

   private void ImprimeNotaServico0(String pIDObra,String pNumNota) {
	   float Linha=0;
       int Conta=0;
 	   
      try {
        m_LastError="";
        int totalObras=0;
        int totalAcoes=0;
             	
        m_printer.setMargens(10, 10, 17, 6);
        // The jump line sits 25 above the page bottom. Cab_NotaServico prints the signature labels
        // at jump line + 5 - 20, so 40 above the bottom, and the signature image 28 above the
        // bottom.
        m_printer.setJumpLine(m_printer.getMY()-25);

        DB_Obras DBObras = new DB_Obras(this.m_ctx,MainMod.DB_ObrasName);
        DBObras.open();

        try {
        	MainMod.Attach_Empresa(this.m_ctx,DBObras);

	        Cursor curObras=null;
	        Cursor curAcoes=null;

	        // ifnull maps a null NumNota to '', so an empty pNumNota selects rows that have no
	        // nota.
	        curObras=DBObras.Database().rawQuery("Select * from MovObras Where id=? and ifnull(NumNota,'')=? ",new String[]{pIDObra,pNumNota});
	        curAcoes=DBObras.Database().rawQuery("Select * from MovAcoes Where id=? and ifnull(NumNota,'')=? ",new String[]{pIDObra,pNumNota});
	        totalObras =curObras.getCount();
	        totalAcoes =curAcoes.getCount();
	
	        Linha=Cab_NotaServico(strVia,pIDObra,pNumNota);
	        
	        String strProduto = "";
	        String strDescricao = "";
	        String strHoraIni = "";
	        String strHoraFim = "";
	        
	        int  ctAula=0;
	        String strTipo = "";
	        // Obras and ações are printed side by side: row i shows obra i and ação i, and the
	        // loop runs until both lists are used up. Because it is a do-while, one empty row is
	        // still advanced when both cursors are empty.
	        do
	        {
	       	 	// Page break when the row reaches 20 above the jump line. The new page reprints
	       	 	// the full header, and the detail row restarts below it.
	       	 	if(Linha>=m_printer.getJumpLine()-20) {
		       		m_printer.PNP();
		       		Linha=Cab_NotaServico(strVia,pIDObra,pNumNota);
	       	 	}
	       	 
	       	 	if(Conta<totalObras)
	       	 	{
		        	curObras.moveToPosition(Conta);
		        	strProduto=curObras.getString(curObras.getColumnIndex("Produto"));
		       	 	strDescricao=curObras.getString(curObras.getColumnIndex("DescricaoProduto"));
		       	 	strTipo=curObras.getString(curObras.getColumnIndex("TipoLancamento"));
		       	 	double fQuant=curObras.getDouble(curObras.getColumnIndex("Quantidade"));
		       
		       	 	m_printer.L(strProduto,Linha,1);
		       
		       	 	// Type "S" quantities print as stored; any other value prints negated.
		       	 	if(strTipo.equals("S")) {
		       		 	m_printer.R(Funcoes.string_FDNum(fQuant,MainMod.config_ParamGeral.CasaDecQuant),Linha,44);
		       	 	}	
		       	 	else {
		       		 	m_printer.R(Funcoes.string_FDNum(fQuant*-1,MainMod.config_ParamGeral.CasaDecQuant),Linha,44);
		       	 	}
		       	 	m_printer.L(strDescricao,Linha,46,80);
	       	 	}
	
	        
	       	 	if(ctAula<totalAcoes)
	       	 	{
			       	curAcoes.moveToPosition(ctAula);
			        strHoraIni=curAcoes.getString(curAcoes.getColumnIndex("HoraIni"));
			        strHoraFim=curAcoes.getString(curAcoes.getColumnIndex("HoraFim"));
			        double km=curAcoes.getDouble(curAcoes.getColumnIndex("KMTotal"));
			        double horas=curAcoes.getDouble(curAcoes.getColumnIndex("HorasTotal"));
			             
					// Values line up with the header sub-columns at MX-60 and MX-45. Hours are
					// right-aligned at MX-16; km prints only when above zero.
					m_printer.C(strHoraIni,Linha,m_printer.getMX()-60,m_printer.getMX()-60+15);
					m_printer.C(strHoraFim,Linha,m_printer.getMX()-45,m_printer.getMX()-45+15);
					m_printer.R(Funcoes.string_FDNum(horas,MainMod.config_ParamGeral.CasaDec),Linha,m_printer.getMX()-16);
					if(km>0) m_printer.R(Funcoes.string_FDNum(km,0)+" Km",Linha,m_printer.getMX()-1);
	       	 	}
	       	 	ctAula++;
	       	 	Conta++;
	        
	       	 	Linha+=5;
	        } while(Conta<totalObras || ctAula<totalAcoes);
        }
       	catch(Exception e) {
       		e.printStackTrace();
       		m_LastError=e.getMessage();
        }
       	finally {
          		// Close only while still open.
          		if (DBObras.Database().isOpen()) DBObras.close();
        }
      } catch (Throwable th) {
          throw rethrow$(th);
      }
    }
   
   
   public void Imprime_NS_e_FObra(String pIDObra,String pNumNota,String pNumRequisicao,
					   			  String pSerieFObra, String pNumFObra,
					   			  int Copias,boolean ImprimirNS,boolean ImprimirFObra) {
	   
    	String FicheiroPDF="";
    	
    	// With a requisição: NS_12_FO_R5_A_7.pdf for nota 12, requisição R5, série A, number 7;
    	// without one: NS_12_.pdf. The name does not depend on which parts are printed.
    	FicheiroPDF="NS_" + pNumNota + "_";
    	if(pNumRequisicao.trim().length()>0) FicheiroPDF+="FO_" + pNumRequisicao + "_" + pSerieFObra + "_" + pNumFObra + ".pdf";
    	else FicheiroPDF+=".pdf";

    	
    	if(ImprimirNS) ImprimeNotaServico0(pIDObra,pNumNota);
        m_printer.PFont("Helvetica", 10, true, false);
        
        
        if(ImprimirFObra) {
	    	// The folha de obra is printed only when requisição, série and number are all
	    	// non-blank, and it starts on a new page.
	    	if(pNumRequisicao.trim().length()>0 && pSerieFObra.trim().length()>0 && pNumFObra.trim().length()>0) {
	    		m_printer.PNP(true);
	    		ImprimeFObra0(pNumRequisicao,pSerieFObra,pNumFObra,Copias);		
	    	}
        }
    	
    	m_printer.EndDoc(FicheiroPDF);
		// m_LastError is reset only inside ImprimeNotaServico0, so with ImprimirNS false the
		// listener gets whatever value it held before.
		if(thisInstance.onImprimiu!=null) thisInstance.onImprimiu.onImprimiu(m_LastError,FicheiroPDF);
    }
}
