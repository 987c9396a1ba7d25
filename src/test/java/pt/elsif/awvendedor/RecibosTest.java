/*
 * Drives the receipt screens from the main menu of a shared back-office fixture and then reads the
 * company database to check the results. Each test starts a new receipt for the same customer
 * through novo, sets the total through total, picks a way to pay and a way to assign the money to
 * the open invoices, and saves. recebe150 bundles the common cash case of 150. The assertions
 * compare what is on screen, the receipt row, and each invoice's remaining balance read through
 * mov with SALDO. Every test expects its first receipt to be numbered 00000001.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Receipts from the main menu on Café Central's open invoices FT 2024/7 (123,00, 2 % early-payment
 * discount) and FT 2024/9 (61,50).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecibosTest {
	/**
	 * First four characters of the current date string. The tests expect this text as the
	 * receipt's series, both in the list and on the printout.
	 */
	private static final String ANO = Funcoes.string_getCurrentDateAMD().substring(0, 4);
	/**
	 * SQLite expression that formats the balance with two decimals, so a fully paid invoice reads
	 * "0.00" rather than a bare float.
	 */
	private static final String SALDO = "printf('%.2f', SaldoDoc)";

	/**
	 * Reads one column or expression of the MovCliente row with the given type and number. The
	 * tests expect an empty string when no such row exists.
	 */
	private static String mov(String campo, String tipo, String numero) {
		return AppDriver.valor(MainMod.DB_EmpresaName, "Select " + campo + " from MovCliente Where Tipo=? and Numero=?", tipo, numero);
	}

	/** A new receipt for Café Central, picked in the customer search. */
	private static AppDriver novo() throws Exception {
		// The fixture is shared across tests. chaveAssinatura wraps the menu, and the receipt
		// screen is then reached through its menu buttons.
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.chaveAssinatura(bo.menuComDados()).click("Recibos").click("Novo recibo");
		// The customer search is narrowed letter by letter, first "C" and then "CA", before the
		// customer row can be clicked.
		return app.click("Clientes - Clique para selecionar").click("C").click("CA").click("Café Central");
	}

	/**
	 * The total field is filled by view id rather than by its label.
	 */
	private static AppDriver total(AppDriver app, String valor) {
		return app.enterValue(R.id.frmRecibos_Ins_evalTotalRecibo, valor);
	}

	/** 150,00 in cash spread over the invoices by the automatic assignment. */
	private static AppDriver recebe150() throws Exception {
		// Automatic assignment settles the oldest open amounts first. With 150, invoice 7 (123,00)
		// is paid in full and the remaining 27 goes to invoice 9 (61,50), leaving 34,50.
		return total(novo(), "150").click("Numerário").click("Atribuição automática").click("Gravar");
	}

	@Test
	public void atribuicaoAutomatica() throws Exception {
		AppDriver app = recebe150();
		app.activity(frmRecibos.class);
		// The receipt list shows the number and the series on consecutive lines.
		assertTrue(app.texts(), app.texts().contains("00000001\n" + ANO + "\n"));
		// The "NU" code records the cash payment, and the total is stored as a real number, so it
		// reads "150.0".
		assertEquals("150.0 NU", mov("TotalDoc || ' ' || PagaComo", "RC", "00000001"));
		assertEquals("0.00", mov(SALDO, "FT", "7"));
		assertEquals("34.50", mov(SALDO, "FT", "9"));
	}

	@Test
	public void atribuicaoManualComDescontoPP() throws Exception {
		// A long click on the invoice's amount opens the manual assignment for that invoice.
		AppDriver app = novo().longClick("123,00");
		app.enterValue(R.id.frmRecibos_Ins_Atrib_evalPerDescPP, "2");
		// A 2 % discount on 123,00 leaves 123 × 0.98 = 120.54 to assign, shown with four decimals.
		assertTrue(app.texts(), app.texts().contains("A atribuir\n120.5400\n"));
		app.click("Gravar").click("Multibanco").click("Gravar");
		// Saving asks for a VAT exemption reason, which goes on the discount document.
		app.click("Motivo de Isenção de Iva - Clique para selecionar").click("M07").click("OK");
		app.activity(frmRecibos.class);
		assertEquals("120.54 MB", mov("TotalDoc || ' ' || PagaComo", "RC", "00000001"));
		// The discount of 123 − 120.54 = 2.46 is saved as its own DPP document carrying the chosen
		// exemption reason M07.
		assertEquals("2.46 M07", mov("TotalDoc || ' ' || TabIva1MotivoIse", "DPP", "00000001"));
		assertEquals("0.00", mov(SALDO, "FT", "7"));
		// Only invoice 7 was assigned, so invoice 9 keeps its full 61,50.
		assertEquals("61.50", mov(SALDO, "FT", "9"));
	}

	@Test
	public void variasFormasDePagamento() throws Exception {
		// The total is first assigned automatically and then split over several payment methods.
		AppDriver app = total(novo(), "150").click("Atribuição automática").click("Várias Formas");
		View numerario = app.view("Numerário");
		ViewGroup linha = (ViewGroup) numerario.getParent();
		// The amount field sits right after the cash label in the same row, so it is found by the
		// label's index plus one. Typing 100 leaves the other 50 of the 150 for the card.
		app.touch(linha.getChildAt(linha.indexOfChild(numerario) + 1)).type("100").click("Ok");
		app.click("Multibanco").click("Gravar").activity(frmRecibos.class);
		// Cash-box rows are ordered by payment code, so the card row ("MB") comes before cash
		// ("NU") no matter what order they were saved in.
		assertEquals("MB 50.0;NU 100.0", AppDriver.valor(MainMod.DB_EmpresaName,
				"Select group_concat(PagaComo || ' ' || ValorTotal, ';') from (Select * from MovCaixa Where Tipo='RC' Order by PagaComo)"));
		assertEquals("34.50", mov(SALDO, "FT", "9"));
	}

	@Test
	public void semAtribuicaoRecusado() throws Exception {
		AppDriver app = total(novo(), "50").click("Numerário").click("Gravar");
		// Saving 50 in cash with no assignment is refused with this message, and no receipt is
		// created.
		assertTrue(app.texts(), app.texts().contains("Não definiu qualquer atribuição!"));
		assertEquals("", mov("Numero", "RC", "00000001"));
	}

	@Test
	public void mbwayNaoPago() throws Exception {
		// The mobile payment needs a phone number before it can continue.
		AppDriver app = total(novo(), "50").click("MB WAY").click("Atribuição automática").click("Gravar");
		app.type(R.id.frmmbwaypag_txtTelemovel, "912345678").click("Continuar");
		// This screen reports that the payment was not completed. Cancelling then leaves the user
		// on the receipt entry screen with nothing saved.
		assertTrue(app.texts(), app.texts().contains("Pagamento MB WAY não efetuado"));
		app.click("OK").click("Cancelar");
		app.activity(frmRecibos_Ins.class);
		assertEquals("", mov("Numero", "RC", "00000001"));
		// The invoice keeps its full 123,00, which shows that the failed payment assigned nothing.
		assertEquals("123.00", mov(SALDO, "FT", "7"));
	}

	@Test
	public void anulaRecibo() throws Exception {
		// Cancelling the receipt is started from its 150,00 row in the list and needs a reason.
		AppDriver app = recebe150().click("150,00").click("Eliminar");
		app.type(R.id.dlgalertdelete_txtMotivoDel, "Valor errado").click("Confirmar");
		// The receipt stays in the database with state "A" and the typed reason. Both invoices go
		// back to their full balances.
		assertEquals("A Valor errado", mov("Estado || ' ' || Estado_Motivo", "RC", "00000001"));
		assertEquals("123.00", mov(SALDO, "FT", "7"));
		assertEquals("61.50", mov(SALDO, "FT", "9"));
	}

	@Test
	public void anulaReciboMantemAtribuicaoDeOutroRecibo() throws Exception {
		// The first receipt, of 50, is assigned automatically to invoice 7 (123 → 73). back
		// returns to the list before a second receipt, of 30, is recorded.
		AppDriver app = total(novo(), "50").click("Numerário").click("Atribuição automática").click("Gravar").back();
		Documentos.recibo(app, "Café Central", "30");
		app.click("50,00").click("Eliminar").type(R.id.dlgalertdelete_txtMotivoDel, "Valor errado").click("Confirmar");
		// IfNull maps an empty state to "N", so the second receipt's assignment must still be
		// active after the first receipt is cancelled.
		assertEquals("N", AppDriver.valor(MainMod.DB_EmpresaName, "Select IfNull(Estado, 'N') from Atribui Where Tipo0='RC' and Num0='00000002'"));
		// Only the cancelled 50 goes back onto invoice 7: 123 − 30 = 93.
		assertEquals("93.00", mov(SALDO, "FT", "7"));
	}

	@Test
	public void notaDeCreditoSemFaturaRecusada() throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = bo.chaveAssinatura(bo.menuComDados());
		// A credit note is saved first, and its number is used to find its row in the receipt's
		// open documents.
		String nc = Documentos.grava(app, "F", "NC", "0000000001", "P002", 1);
		app.click("Recibos").click("Novo recibo").click("Clientes - Clique para selecionar").click("C").click("CA").click("Café Central");
		app.clickRow(nc).click("Numerário").click("Gravar");
		// Assigning a credit note that has no invoice beside it is refused with this message.
		assertTrue(app.texts(), app.texts().contains("só é possível atribuid D- a D+"));
		assertEquals("", mov("Numero", "RC", "00000001"));
	}

	@Test
	public void reimprimeRecibo() throws Exception {
		AppDriver app = recebe150();
		// The Robolectric Bluetooth adapter is enabled so that the print path goes ahead.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.click("150,00").click("Imprimir").click("2ª Via").click("Continuar");
		// The printout is read back from printer-output.txt in the app's files directory.
		String talao = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer-output.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(talao, talao.contains("Segunda Via"));
		assertTrue(talao, talao.contains("RC " + ANO + "/00000001"));
		// The printout lists both invoices the receipt paid, in order and separated by ';'.
		assertTrue(talao, talao.contains("Referente a:FT 2024/7;FT 2024/9"));
	}
}
