/*
 * Holds one cash movement record as plain package-private fields with no behaviour; the only code
 * is a constructor that gives each field a neutral default.
 */
package pt.elsif.awvendedor;

import java.util.GregorianCalendar;

public class CMovCaixa {
		String Caixa;
		String Data;
		String Tipo;
		String Numero;
		String Ano;
		String PagaComo;
		String Cambio;
		String Observa;
		/**
		 * Valor, Desconto, ValIva, TaxIva, Tabiva and IvaIntra each come as six numbered fields, 1
		 * to 6, with no array behind them, so code that reads them must name every slot.
		 */
		double Valor1;
		double Valor2;
		double Valor3;
		double Valor4;
		double Valor5;
		double Valor6;
		double Desconto1;
		double Desconto2;
		double Desconto3;
		double Desconto4;
		double Desconto5;
		double Desconto6;
		double ValIva1;
		double ValIva2;
		double ValIva3;
		double ValIva4;
		double ValIva5;
		double ValIva6;
		double TaxIva1;
		double TaxIva2;
		double TaxIva3;
		double TaxIva4;
		double TaxIva5;
		double TaxIva6;	
		String Afecta;
		double ValorTotal;
		String Integrou;
		String Utilizador;
		/**
		 * DataSys and Estado_DataSys stay null after construction, unlike the other fields, so
		 * readers must check them before use.
		 */
		GregorianCalendar DataSys;
		String Tabiva1;
		String Tabiva2;
		String Tabiva3;
		String Tabiva4;
		String Tabiva5;
		String Tabiva6;	
		int ConfPassa;
		String Armazem;
		double ValCambio;
		String NomeEntidade;
		double IvaIntra1;
		double IvaIntra2;
		double IvaIntra3;
		double IvaIntra4;
		double IvaIntra5;
		double IvaIntra6;
		String Hora;
		String Estado;
		GregorianCalendar Estado_DataSys;
		String Estado_Motivo;
		String Estado_Utilizador;
		String IdentificaMovBanco;
		//Construtores
		public CMovCaixa(){
			// Every String starts empty and every number starts at zero; the 0f float literals
			// widen to exactly 0.0 in the double fields.
			Caixa = "";
			Data = "";
			Tipo = "";
			Numero = "";
			Ano = "";
			PagaComo = "";
			Cambio = "";
			Observa = "";
			Valor1 = 0f;
			Valor2 = 0f;
			Valor3 = 0f;
			Valor4 = 0f;
			Valor5 = 0f;
			Valor6 = 0f;
			Desconto1 = 0f;
			Desconto2 = 0f;
			Desconto3 = 0f;
			Desconto4 = 0f;
			Desconto5 = 0f;
			Desconto6 = 0f;
			ValIva1 = 0f;
			ValIva2 = 0f;
			ValIva3 = 0f;
			ValIva4 = 0f;
			ValIva5 = 0f;
			ValIva6 = 0f;
			TaxIva1 = 0f;
			TaxIva2 = 0f;
			TaxIva3 = 0f;
			TaxIva4 = 0f;
			TaxIva5 = 0f;
			TaxIva6 = 0f;
			Afecta = "";
			ValorTotal = 0f;
			Integrou = "";
			Utilizador = "";
			DataSys = null;
			Tabiva1 = "";
			Tabiva2 = "";
			Tabiva3 = "";
			Tabiva4 = "";
			Tabiva5 = "";
			Tabiva6 = "";
			ConfPassa = 0;
			Armazem = "";
			ValCambio = 0f;
			NomeEntidade = "";
			IvaIntra1 = 0f;
			IvaIntra2 = 0f;
			IvaIntra3 = 0f;
			IvaIntra4 = 0f;
			IvaIntra5 = 0f;
			IvaIntra6 = 0f;
			Hora = "";
			Estado = "";
			Estado_DataSys = null;
			Estado_Motivo = "";
			Estado_Utilizador = "";
			IdentificaMovBanco = "";
		}
}
