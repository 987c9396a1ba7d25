package pt.elsif.awvendedor;

import java.util.HashMap;

/**
 * The configuration QR code read by frmConfig: "<tag>;Chave=Valor;Chave=Valor;...", for example
 * "WEuroGest;WS_Address=servidor;WS_Port=8080;WS_SQLServer=srv\sql;...". A text that does not
 * start with the tag holds no values.
 */
public class QRCodeConfig {

	private String m_tag;
	private HashMap<String, String> m_valores = new HashMap<String, String>();

	public QRCodeConfig(String tag) {
		m_tag = tag;
	}

	/**
	 * Reads the text of the code. Returns false when it does not start with the tag.
	 */
	public boolean Init(String texto) {
		m_valores.clear();
		if (texto == null) return false;
		String[] partes = texto.split(";");
		if (!partes[0].trim().equals(m_tag)) return false;
		for (int i = 1; i < partes.length; i++) {
			int p = partes[i].indexOf('=');
			if (p > 0) m_valores.put(partes[i].substring(0, p).trim(), partes[i].substring(p + 1));
		}
		return true;
	}

	/**
	 * The value of a key. Throws when the code did not hold it.
	 */
	public String getValue(String chave) {
		String valor = m_valores.get(chave);
		if (valor == null) throw new IllegalArgumentException("QRCode sem o valor " + chave);
		return valor;
	}

}
