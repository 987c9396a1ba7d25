package pt.elsif.awvendedor;
import android.content.Context;
import android.os.AsyncTask;

import crl.android.pdfwriter.CPrinter;

public class ImprimePDF {

	private CPrinter m_printer;
	private String m_LastError;
	private Context m_ctx;

	public interface onImprimiuListener {
		void onImprimiu(String s, String filename);
	}

	private onImprimiuListener onImprimiu = null;

	ImprimePDF thisInstance = this;

	private class AT_ImpRelAtrib extends AsyncTask<Void, Void, Boolean> {
		String relatribbuf = "";
		String datarelatrib = "";
		/**
		 * The name is fixed when the task is created, so EndDoc and the listener get the same file
		 * name.
		 */
		String filename = "RelAtrib" + DataParaFicheiro() + ".pdf";

		public AT_ImpRelAtrib(String aRelatrib, String aDataRelAtrib) {
			relatribbuf = aRelatrib;
			datarelatrib = aDataRelAtrib;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return ImpRelAtrib0(relatribbuf, datarelatrib);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result reports no records with an empty file name. A true result passes
			// m_LastError and the file name.
			if (thisInstance.onImprimiu != null) {
				if (result)
					thisInstance.onImprimiu.onImprimiu(m_LastError, filename);
				else
					thisInstance.onImprimiu.onImprimiu("Não tem registos para imprimir!", "");
			}
			super.onPostExecute(result);
		}

		/**
		 * Draws the page header and footer and returns the y offset where rows start: 22 past the
		 * titles plus 6 past the rule, so 28.
		 */
		private float Cab_RelAtrib() {
			float result = 0;
			String datahora = Funcoes.string_getCurrentDateDMA() + " " + Funcoes.string_getCurrentTime();
			m_printer.PFont("Helvetica", 14, true, false);
			m_printer.L(MainMod.config_Armazem.Linha1, 0, result);
			m_printer.PFont("Helvetica", 10, true, true);

			CTabVendedor tabvendedor = new CTabVendedor();
			tabvendedor.LoadDB(m_ctx, MainMod.config_ExportVendedores.Vendedor);

			m_printer.L("Relatório de Transferência de Atribuições Incompletas", result + 10, 0);
			m_printer.L("De " + datarelatrib, result + 17, 0);
			result += 22;

			m_printer.PFont("Helvetica", 9, true, true);
			m_printer.pLine(result, 0, result, m_printer.getMX(), 1);
			result = result + 6;

			m_printer.PFont("Helvetica", 8, true, false);
			RodapeMapa(datahora, false);

			return result;
		}
		
		private boolean ImpRelAtrib0(String relatribbuf, String datarelatrib) {

			boolean result = false;
			m_LastError = "";

			DB_Empresa localDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			localDB.open();

			m_printer.setMargens(10, 10, 17, 6);
			try {
				float lineno = Cab_RelAtrib();
				m_printer.setJumpLine(258);

				// Each ";"-separated entry is printed as one row, 4 units below the previous one.
				String[] linhasatribuicoes = this.relatribbuf.split(";");
				for (String linha : linhasatribuicoes) {
					lineno = lineno + 4;
					// A row that would reach the jump line (258) starts a new page. The header is
					// redrawn and that row printed below it, so no row is lost at a break.
					if (lineno >= m_printer.getJumpLine()) {
						m_printer.PNP();
						lineno = Cab_RelAtrib();
						// print the line that did not fit on the previous page
						lineno = lineno + 4;
						m_printer.L(linha, lineno, 0);
						lineno = lineno + 4;
						result = true;
					} else {
						m_printer.L(linha, lineno, 0);
						lineno = lineno + 4;
						result = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				m_LastError = e.getMessage();
			} finally {
				if (localDB.Database().isOpen())
					localDB.close();
			}

			// This runs even after an exception, so the document is always written.
			m_printer.PFont("Helvetica", 7, false, false);
			m_printer.EndDoc(filename);

			return result;
			
		}
		
	}

}
