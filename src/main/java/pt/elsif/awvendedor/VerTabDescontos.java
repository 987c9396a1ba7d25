package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Looks up the TabDescontos row that applies to a client and product at a given date and time, and
 * exposes the resulting price or discounts as public fields.
 */
public class VerTabDescontos {

	/**
	 * Encontrou starts as "N" and becomes "S" when a rule supplies a price or discount; DataPromo
	 * is then appended to it, so only its first character is the flag.
	 */
	public String Encontrou="N",DataPromo="";
	public double Preco=0,Desc1=0,Desc2=0,Desc3=0;
	public String PrecoValor="",Precario="";

	// Armazem is accepted but not used by the lookup
	public VerTabDescontos(Context ctx, String Empresa, CTabClientes Cliente,
						   CTabProdutos Produto, String Armazem, String DataDocumento,String Familia,String Time) {
		// This constructor owns the connection it opens and closes it in finally, even when the
		// lookup throws.
		DB_Empresa mDbEmpr = null;
		try {
			mDbEmpr = new DB_Empresa(ctx, Empresa);
			InitTabDescontos(mDbEmpr, Cliente, Produto, DataDocumento,Familia,Time);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mDbEmpr!=null && mDbEmpr.Database().isOpen()) {
				mDbEmpr.close();
			}
		}
	}

	// Armazem is accepted but not used by the lookup
	public VerTabDescontos(DB_Empresa mDbEmpr, CTabClientes Cliente,
			CTabProdutos Produto, String Armazem, String DataDocumento,String Familia,String Time) {

		// The caller owns mDbEmpr here and must close it.
		InitTabDescontos(mDbEmpr, Cliente, Produto, DataDocumento,Familia,Time);

	}
	 
	/**
	 * Familia, DataDocumento and TimeDoctos must not be null, since they are read before the try.
	 */
	private void InitTabDescontos(DB_Empresa mDbEmpr, CTabClientes Cliente, CTabProdutos Produto, String DataDocumento,String Familia,String TimeDoctos) {
		Encontrou ="N";
		Preco = 0;
		Desc1 = 0;
		Desc2 = 0;
		Desc3 = 0;
		PrecoValor ="";
		Precario = "";
		DataPromo = "";

		// A family code longer than three characters is ignored, so no Tipo filter is applied.
		String _Familia = Familia;
		if (Familia.length()>3)
			_Familia ="";

		String Qry = "";
		Cursor cr = null;
		int Contador = 0;

		double _ExistenciaTotal= Produto.get_ExistenciaTotal();

		// Dates are compared as strings, so stored dates must use the same zero-padded
		// year-month-day form for the order to be chronological.
		if (DataDocumento.equals(""))
			DataDocumento =Funcoes.string_getCurrentDateAMD();

		String HoraAgora = "";
		// Hours are compared as "HH:MM" strings; a passed time must match that form.
		if (TimeDoctos.equals("")){
			//Hora local atual no formato HH:MM
			HoraAgora =Funcoes.string_getCurrentTime().substring(0,5);
		}else{
			HoraAgora =TimeDoctos;
		}


		try {
            ArrayList<String> params = new ArrayList();

			Qry = "Select Count(NumRegisto) as Contagem from TabDescontos Where Cliente=? and Produto=? and Armazem Like ? ";

			params.add(Cliente.Codigo);
            params.add(Produto.Codigo);
            // The warehouse comes from the exported configuration, not the constructor argument;
            // the stored Armazem is a list of codes each ending in ';'.
            params.add("%" + MainMod.config_ExportVendedores.Armazem + ";%" );

			if (_Familia.trim().length()!=0)
			{
				Qry = "Select Count(NumRegisto) as Contagem from TabDescontos Where Cliente=? and Produto=? and Armazem Like ?  and (Tipo='' or Tipo Like ?)";
                params.add("%"+ _Familia +"%");
			}

			cr=	mDbEmpr.Database().rawQuery(Qry, params.toArray(new String[params.size()]));


			if (cr.moveToNext()) {
				Contador=cr.getInt(cr.getColumnIndex("Contagem"));
			}

			cr.close();

			// This early return also skips the DataPromo append at the end, leaving Encontrou as
			// "N".
			if (Contador==0)
				return;

			String Ordem = "";
			int DifDias,DifDias1 ;
			ArrayList<TabDescontosArray> DescontosResp = new ArrayList<TabDescontosArray>();


			if (_Familia.trim().length()!=0){
				Qry = "Select NumRegisto, DataInicial, DataFinal, ControloQuant, HoraIni, HoraFim  From TabDescontos Where Cliente=?  and Produto=? " +
						"and Armazem Like ?  and (Tipo='' or Tipo Like ?)";
			}else{
				Qry = "Select NumRegisto, DataInicial, DataFinal, ControloQuant, HoraIni, HoraFim  From TabDescontos Where Cliente=?  and Produto=? and Armazem Like ? ";
			}

			Ordem = Qry + " Order By DataInicial Desc ";


			// Reuses params, so its placeholders must stay in the same order as the count query.
			cr=	mDbEmpr.Database().rawQuery(Ordem,  params.toArray(new String[params.size()]));

			while (cr.moveToNext()) {
				// The MIN_VALUE sentinels mark fields not set; a row whose date and time window
				// does not contain the document is never added. A window with HoraIni later than
				// HoraFim never matches.
				TabDescontosArray Disconto = new TabDescontosArray(Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE);

				//primeiro verifica se  o preço está para a data que o documento esta a ser lançado

				//Se data do documento está no intervalo das datas
				
					if (DataDocumento.compareTo(cr.getString(cr.getColumnIndex("DataInicial")))>=0 && DataDocumento.compareTo(cr.getString(cr.getColumnIndex("DataFinal")))<=0)	{
						//Se hora maior que a inicial e menor que a final
						if(HoraAgora.compareTo(cr.getString(cr.getColumnIndex("HoraIni")))>=0 && HoraAgora.compareTo(cr.getString(cr.getColumnIndex("HoraFim")))<=0)
						{
							// The day count is inclusive: a range ten days apart gives zero = 11.
							DifDias =  Funcoes.int_DateDiff("d", cr.getString(cr.getColumnIndex("DataInicial")), cr.getString(cr.getColumnIndex("DataFinal"))  );

							//Diferença em horas entre a hora inicial e a hora final
							GregorianCalendar time1 =Funcoes.gregoriancalendar_FromTime(cr.getString(cr.getColumnIndex("HoraIni")));
							GregorianCalendar time2=Funcoes.gregoriancalendar_FromTime(cr.getString(cr.getColumnIndex("HoraFim")));

							// Whole hours, rounded down: 09:00 to 17:30 is 510 minutes, giving 8.
							DifDias1 =Funcoes.int_DateDiff("n", time1, time2) /60;

							Disconto.zero = DifDias+1; //posição 1 do array possui o numero de dias
							Disconto.um = cr.getInt(cr.getColumnIndex("NumRegisto"));// Numero Registo
							Disconto.dois = DifDias1; //posição 2 Numero de horas
						}
						//Se a Hora inicial e final forem sempre 00:00 então não tenho necessidade de contar horas
						if (cr.getString(cr.getColumnIndex("HoraIni")).equals("00:00") && cr.getString(cr.getColumnIndex("HoraFim")).equals("00:00"))
						{
							// "00:00" to "00:00" means all day; MAX_VALUE hours overrides any hour
							// count set above.
							Disconto.zero = Funcoes.int_DateDiff("d", cr.getString(cr.getColumnIndex("DataInicial")), cr.getString(cr.getColumnIndex("DataFinal")) )+1; //posição 1 do array possui o numero de dias
							Disconto.um = cr.getInt(cr.getColumnIndex("NumRegisto"));// Numero Registo
							Disconto.dois = 2147483647; //posição 2 Numero de horas, coloquei o maximo int 
						}
					}
					
					//Se data inicial e final forem em branco não tem promoção,mas quero o NumeroRegisto
					if (cr.getString(cr.getColumnIndex("DataInicial")).equals("") && cr.getString(cr.getColumnIndex("DataFinal")).equals("") && cr.getString(cr.getColumnIndex("HoraIni")).equals("00:00")  && cr.getString(cr.getColumnIndex("HoraFim")).equals("00:00"))
					{
						// -1 marks a row without dates; it is kept only as a fallback NumRegisto.
						Disconto.zero = -1;
						Disconto.dois = 2147483647; //posição 2 Numero de horas, coloquei o maximo int
						Disconto.um = cr.getInt(cr.getColumnIndex("NumRegisto"));//Numero Registo
					}

					double ControloQuant = cr.getDouble(cr.getColumnIndex("ControloQuant"));

					if ( (ControloQuant>0) && (_ExistenciaTotal<ControloQuant) )
					{
						// When stock is below ControloQuant the row is disqualified: zero = 0 is
						// never chosen, even if the dates did not match.
						Disconto.zero = 0; //posição 1 do array possui o numero de dias
						Disconto.um = 0;// Numero Registo
						Disconto.dois = 2147483647; //posição 2 Numero de horas, coloquei o maximo int
					}
				

				if (Disconto.zero>Integer.MIN_VALUE && Disconto.um>Integer.MIN_VALUE && Disconto.dois>Integer.MIN_VALUE)
				{
					DescontosResp.add(Disconto);
				}

			}

			cr.close();

			//Percorre a lista DescontoResp para saber qual o registo responsável por aplicar o desconto

			 int DValori = Integer.MAX_VALUE, Zvali = Integer.MAX_VALUE, NRegVali = 0;

			 // A dated row wins when it has strictly fewer days and no more hours than the current
			 // pick; on equal days the earlier row, with the later DataInicial, stays. An undated
			 // row is taken only while nothing is chosen yet, so a dated row still replaces it.
			 for (TabDescontosArray DResp : DescontosResp) {
				//Se a promoção tem datas, prioridade tem o menor intervalo de dias
				if (DResp.zero != -1) {
					if (DResp.zero > 0 &&  DResp.zero < Zvali)
					{
						if (DResp.dois <= DValori)
						{
							DValori = DResp.dois;
							Zvali = DResp.zero;
							NRegVali = DResp.um;
						}
					}
				}
				 	//para quando tem o numero de registo e a promoção não tem datas
				if (DResp.zero == -1 && NRegVali == 0) {
					NRegVali = DResp.um;

				}
			 }

		// If nothing qualified, NRegVali is still 0 and the lookup runs with 0.
		cr= mDbEmpr.Database().rawQuery("select PrecoDesc,PrecoDigit,PrecoPro,Desc1Digit,Desc2Digit,Desc3Digit,DescCli,DescPro,DataInicial,DataFinal,Modelo,DescontoValor from tabdescontos where numregisto=?", new String[]{String.valueOf(NRegVali)});

		if (cr.moveToNext())
		{
			if (cr.getString(cr.getColumnIndex("DataInicial")).trim().length()>0) {
				DataPromo = Funcoes.string_gData(cr.getString(cr.getColumnIndex("DataInicial")));
				DataPromo += " a " + Funcoes.string_gData(cr.getString(cr.getColumnIndex("DataFinal")));
			}
			// "P" sets only a price, "D" only discounts, "T" both.
			if (cr.getString(cr.getColumnIndex("PrecoDesc")).equals("P")) {
				PrecoValor = "P";
				//PrecoDigit tem prioridade sobre o Preço do produto

				if (cr.getDouble(cr.getColumnIndex("PrecoDigit")) != 0) {
					Preco = cr.getDouble(cr.getColumnIndex("PrecoDigit"));
					Encontrou = "S";
				} else {
					// PrecoPro names price list 1 to 7; any other value leaves Preco at 0 while
					// Encontrou is still "S".
					if (!cr.getString(cr.getColumnIndex("PrecoPro")).equals("")) {
						Precario = cr.getString(cr.getColumnIndex("PrecoPro"));
						Encontrou = "S";
						if (Precario.equals("1")) {
							Preco = Produto.PrecoVenda1;
						} else if (Precario.equals("2")) {
							Preco = Produto.PrecoVenda2;
						} else if (Precario.equals("3")) {
							Preco = Produto.PrecoVenda3;
						} else if (Precario.equals("4")) {
							Preco = Produto.PrecoVenda4;
						} else if (Precario.equals("5")) {
							Preco = Produto.PrecoVenda5;
						} else if (Precario.equals("6")) {
							Preco = Produto.PrecoVenda6;
						} else if (Precario.equals("7")) {
							Preco = Produto.PrecoVenda7;
						}
					}
				}
			} else if (cr.getString(cr.getColumnIndex("PrecoDesc")).equals("D")) {
				PrecoValor = "D";
				Desc1 = 0;
				Desc2 = 0;
				Desc3 = 0;

				// Typed discounts apply only when both flags are empty; a client flag takes
				// precedence over a product flag.
				if (cr.getString(cr.getColumnIndex("DescCli")).equals("") && cr.getString(cr.getColumnIndex("DescPro")).equals("")) {
					Encontrou = "S";
					Desc1 = cr.getDouble(cr.getColumnIndex("Desc1Digit"));
					Desc2 = cr.getDouble(cr.getColumnIndex("Desc2Digit"));
					Desc3 = cr.getDouble(cr.getColumnIndex("Desc3Digit"));
				} else {
					if (!cr.getString(cr.getColumnIndex("DescCli")).equals("")) {
						Encontrou = "S";
						Desc1 = Cliente.Desconto1;
						Desc2 = Cliente.Desconto2;
						Desc3 = Cliente.Desconto3;
					} else {
						if (!cr.getString(cr.getColumnIndex("DescPro")).equals("")) {
							Encontrou = "S";
							Desc1 = Produto.DescontoVenda1;
							Desc2 = Produto.DescontoVenda2;
							Desc3 = Produto.DescontoVenda3;
						}
					}
				}
			} else if (cr.getString(cr.getColumnIndex("PrecoDesc")).equals("T")) {
				PrecoValor = "T";

				if (cr.getDouble(cr.getColumnIndex("PrecoDigit")) != 0) {
					Preco = cr.getDouble(cr.getColumnIndex("PrecoDigit"));
					Encontrou = "S";
				} else {
					if (!cr.getString(cr.getColumnIndex("PrecoPro")).equals("")) {
						Precario = cr.getString(cr.getColumnIndex("PrecoPro"));
						Encontrou = "S";
						if (Precario.equals("1")) {
							Preco = Produto.PrecoVenda1;
						} else if (Precario.equals("2")) {
							Preco = Produto.PrecoVenda2;
						} else if (Precario.equals("3")) {
							Preco = Produto.PrecoVenda3;
						} else if (Precario.equals("4")) {
							Preco = Produto.PrecoVenda4;
						} else if (Precario.equals("5")) {
							Preco = Produto.PrecoVenda5;
						} else if (Precario.equals("6")) {
							Preco = Produto.PrecoVenda6;
						} else if (Precario.equals("7")) {
							Preco = Produto.PrecoVenda7;
						}
					}
				}
				// For "T" the discounts are resolved independently, so Encontrou can be "S" from
				// discounts alone.
				Desc1 = 0;
				Desc2 = 0;
				Desc3 = 0;

				if (cr.getString(cr.getColumnIndex("DescCli")).equals("") && cr.getString(cr.getColumnIndex("DescPro")).equals("")) {
					Encontrou = "S";
					Desc1 = cr.getDouble(cr.getColumnIndex("Desc1Digit"));
					Desc2 = cr.getDouble(cr.getColumnIndex("Desc2Digit"));
					Desc3 = cr.getDouble(cr.getColumnIndex("Desc3Digit"));
				} else {
					if (!cr.getString(cr.getColumnIndex("DescCli")).equals("")) {
						Encontrou = "S";
						Desc1 = Cliente.Desconto1;
						Desc2 = Cliente.Desconto2;
						Desc3 = Cliente.Desconto3;
					} else {
						if (!cr.getString(cr.getColumnIndex("DescPro")).equals("")) {
							Encontrou = "S";
							Desc1 = Produto.DescontoVenda1;
							Desc2 = Produto.DescontoVenda2;
							Desc3 = Produto.DescontoVenda3;
						}
					}
				}
			}
		}
		cr.close();

	} catch (Exception ex) {
			System.out.println(ex.getMessage());
			Encontrou = "N"; Preco = 0; Desc1 = 0; Desc2 = 0; Desc3 = 0;
			PrecoValor = ""; Precario = ""; DataPromo = "";
	}

		// Runs after a caught exception too, once the fields have been reset to the not-found
		// state.
		Encontrou += DataPromo;
	}

	/**
	 * zero is the day count, -1 for an undated row or 0 for a disqualified one; um is NumRegisto;
	 * dois is the hour span, or MAX_VALUE for all day.
	 */
	public class TabDescontosArray {
		public int zero=0, um=0, dois=0;

		public TabDescontosArray() {

		}
		public TabDescontosArray(int _zero,int _um,int _dois) {
			zero =_zero;
			um =_um;
			dois=_dois;
		}

	}

}
