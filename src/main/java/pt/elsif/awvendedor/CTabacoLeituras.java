/*
 * Splits one barcode reading into pallet, EAN, product code, serial number and lot, all during
 * construction; the getters only return what ProcessaLeitura set. Readings whose characters at
 * indices 3 and 4 are "00" or "01" are treated as aggregated ("A") and split on separators by
 * their leading identifier. All other readings are treated as unitary ("U") and cut by position
 * around apostrophe separators.
 */
package pt.elsif.awvendedor;

import android.content.Context;

public class CTabacoLeituras {

	//###################
	//var membro
	//###################
	Context m_ctx;
	String m_leitura;
	String m_palete;
	String m_ean;
	String m_cproduto;
	String m_numserie;
	String m_lote;
	String m_produtoweurogest;
	String m_tipoui;
	
	String m_chrGS1="<FNC1>";

	//########################
	//construtor
	//########################
	public CTabacoLeituras(Context ctx, String xLeitura){
		m_ctx=ctx;
		m_palete="";
		m_ean="";
		m_cproduto="";
		m_numserie="";
		m_lote="";
		m_produtoweurogest="";
		m_leitura=xLeitura;
		
		ProcessaLeitura();
	}

//##########################
	public String Leitura(){return m_leitura;}
	public String Palete(){return m_palete;}
	public String EAN(){return m_ean;}
	public String CProduto(){return m_cproduto;}
	public String NumSerie(){return m_numserie;}
	public String Lote(){return m_lote;}
	public String TipoUI(){return m_tipoui;}
	

	//#######################
	//Método privado
	//######################
	private void ProcessaLeitura(){
		//leitura a partir duma única linha
		//Identificador 00 ou 01 nas posicoes 3-4: agregada; caso contrario: unitaria
		String suid=""; //Tipo de Unique identifier
		// Separators written as "<|>" are turned into "<@>", so both forms split the same way
		// below.
		String leitura=m_leitura.replace("<|>","<@>");
		
		// These are the characters at indices 3 and 4. A reading shorter than 5 characters throws
		// StringIndexOutOfBoundsException here.
		suid=leitura.substring(3, 5);
		
		if(suid.equals("00") || suid.equals("01")){
			//Agregadas pak 
			m_tipoui="A";
			
			String[] valores;
			valores=leitura.split("<@>");
			for(String s:valores){
				if(s.trim().length()>0 ){
					if(s.startsWith("00")) {
						// In a "00" segment, indices 2 to 19 give the pallet. Only a segment
						// longer than 22 characters also yields a lot, taken from index 22 on,
						// which skips the two characters at indices 20 and 21.
						if(s.length() > 22){ 
							m_palete=s.substring(2,20);
							m_lote=s.substring(22);
						}else{
							m_palete=s.substring(2);
						}
					}
					else if (s.startsWith("01")){
						// In a "01" segment, the EAN is indices 2 to 15 and the serial runs from
						// index 18, skipping indices 16 and 17. Segments shorter than 18
						// characters throw.
						m_ean=s.substring(2,16);
						m_numserie=s.substring(18);
					}
					else if (s.startsWith("240")){
						m_cproduto=s.substring(3);
					}
					else if (s.startsWith("10")){
						m_lote=s.substring(2);
					}
				}
			}//for
		}
		else{
			//Unitaries
			m_tipoui="U";
			
			String suid1; //EAN extraido da leitura
			String s=leitura;
			
			//Separadores passam a plica; retira a plica do inicio
			s=s.replace("<@>", "'");
			if(s.startsWith("'")) { s=s.substring(1);}

			
			m_numserie=Funcoes.string_cSubString(s, 3, s.indexOf("'",3)-3, false);
			
			suid1=Funcoes.string_cSubString(s, s.indexOf("'") + 1, s.length()-(s.indexOf("'")+8)-1, false);
			m_ean=suid1;
			
			if(m_ean.startsWith("01") && m_ean.length() > 8) {
				m_ean=Funcoes.string_cSubString(m_ean, 2, m_ean.length()-6,false);
				// Integer.valueOf drops leading zeros, so "0012345" becomes "12345". It throws
				// NumberFormatException on non-digit text or on values beyond the int range.
				m_ean=Integer.valueOf(m_ean).toString();
			}
			// For unitary readings, the product code is simply the EAN.
			m_cproduto=m_ean;
		} //else
	}//ProcessaLeitura
	
}
