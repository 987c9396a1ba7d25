/*
 * Runs the agenda screens and the CEventosNotify reminder service on the imported events, reading
 * results back from TabEventos through evento. Each test starts from menuComDados. The reminder
 * test finds the service start the menu recorded and adds a row for another user. It then runs the
 * service itself and waits for its notification before opening the agenda from it.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The seller's agenda (the events database) from the main menu: the events imported for VEND1 are
 * EV0001 "Visita" on 2024-07-01 at 10:00 and EV0002 "Cobrança", both past their notice time;
 * ConfigEventos refuses collisions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventosTest {

	/**
	 * Like cliente in ClientesTest, the field is pasted into the SQL and the subject is bound; an
	 * empty string means no event with that subject was saved.
	 */
	private static String evento(String campo, String assunto) {
		return AppDriver.valor(MainMod.DB_EventosName, "Select " + campo + " from TabEventos Where Assunto=?", assunto);
	}

	@Test
	public void agendaDoVendedor() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Eventos");
		app.activity(frmEventos.class);
		// The list shows the date as dd-MM-yyyy, two spaces, the time, then the subject and
		// description on their own lines.
		assertTrue(app.texts(), app.texts().contains("01-07-2024  10:00\nVisita\nApresentar a nova tabela de preços"));
		assertTrue(app.texts(), app.texts().contains("Cobrança"));
	}

	@Test
	public void criaEvento() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Eventos").click("Novo Evento");
		// Checking VEND1 picks the user to be warned, which is stored as 'VEND1;'.
		app.type(R.id.txtAssunto, "Entrega de amostras").check("VEND1");
		// Both date fields read Não Definida until set, so clicking that label twice reaches the
		// first and then the second.
		app.click("Não Definida").escolhe(2024, 7, 2).click("OK");
		app.click("Não Definida").escolhe(2024, 7, 2).click("OK");
		app.click("00:00").escolhe(11, 0, 0).click("OK");
		app.click("Gravar").activity(frmEventos.class);
		assertTrue(app.texts(), app.texts().contains("02-07-2024  11:00\nEntrega de amostras"));
		// The joined columns give the event date and time, the warned users, Executado N and the
		// creating user VEND1.
		assertEquals("2024-07-02 11:00 VEND1; N VEND1", evento("DataEvento || ' ' || HoraEvento || ' ' || UtilizadorAviso || ' ' || Executado"
				+ " || ' ' || UtilizadorCriacao", "Entrega de amostras"));
	}

	@Test
	public void alteraEvento() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Eventos").click("Visita");
		// Clicking an event opens it for alteration under its code; changing the subject keeps
		// code EV0001 and date 2024-07-01.
		assertTrue(app.texts(), app.texts().contains("Eventos - Alteração\nCódigo\nEV0001"));
		app.type(R.id.txtAssunto, "Visita de apresentação").click("Gravar").activity(frmEventos.class);
		assertTrue(app.texts(), app.texts().contains("Visita de apresentação"));
		assertEquals("EV0001 2024-07-01", evento("Codigo || ' ' || DataEvento", "Visita de apresentação"));
	}

	/** The save's checks in their order: the notice date, the subject, a collision in the agenda. */
	@Test
	public void recusaSemDatasSemAssuntoOuEmColisao() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Eventos").click("Novo Evento").click("Gravar");
		assertTrue(app.texts(), app.texts().contains("Não pode gravar sem indicar a data de aviso!"));
		app.click("Ok").check("VEND1");
		// Both dates set to 2024-07-01 put the new event on Visita's day.
		app.click("Não Definida").escolhe(2024, 7, 1).click("OK");
		app.click("Não Definida").escolhe(2024, 7, 1).click("OK");
		app.click("Gravar");
		assertTrue(app.texts(), app.texts().contains("Não pode gravar sem indicar o Assunto!"));
		app.click("Ok").type(R.id.txtAssunto, "Entrega");
		// 09:30 with evalTempoPrevisto 1 runs into EV0001's 10:00 for the same user, so the
		// collision check refuses and no row is written.
		app.click("00:00").escolhe(9, 30, 0).click("OK");
		app.touch(R.id.evalTempoPrevisto).type(R.id.evalTempoPrevisto, "1").click("Gravar");
		assertTrue(app.texts(), app.texts().contains("Já existe um evento para esta data / hora / utlizador(es).") && app.texts().contains("Colisão com o evento EV0001"));
		assertEquals("", evento("Codigo", "Entrega"));
	}

	/**
	 * The reminder service WMenu starts: a notification for the events due, which are marked warned;
	 * it opens the agenda. An event for XVEND1, whose code ends with VEND1's, is not this user's. Its
	 * timer has no stop: the flag it checks before each pass (set at the end) keeps it away from the
	 * next tests.
	 */
	@Test
	public void lembreteDosEventosVencidos() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		Application a = RuntimeEnvironment.getApplication();
		Intent servico;
		// Started services are taken from the shadow's queue until CEventosNotify's, skipping any
		// other service the menu started.
		do servico = shadowOf(a).getNextStartedService();
		while (!servico.getComponent().getClassName().equals(CEventosNotify.class.getName()));
		DB_Eventos ev = new DB_Eventos(a, MainMod.DB_EventosName).open();
		// EV0003 copies Visita's notice date, time and state with Avisou 0 but for 'XVEND1;', so
		// it is due yet must not count as VEND1's.
		ev.Database().execSQL("Insert into TabEventos (Codigo, Assunto, DataAviso, HoraAviso, UtilizadorAviso, Executado, Avisou, InibirMensagens)"
				+ " Select 'EV0003', 'Reunião', DataAviso, HoraAviso, 'XVEND1;', Executado, 0, InibirMensagens from TabEventos Where Assunto='Visita'");
		ev.close();
		// The flag is written in the finally block, so even a failed assertion stops the service's
		// later passes.
		Field emCurso = CEventosNotify.class.getDeclaredField("mOnSync");
		emCurso.setAccessible(true);
		try {
			Robolectric.buildService(CEventosNotify.class, servico).create().startCommand(0, 1);
			NotificationManager nm = a.getSystemService(NotificationManager.class);
			// The notification comes from the service's timer rather than from startCommand
			// returning, so the test polls every 200 ms for up to 60 seconds.
			for (long fim = System.currentTimeMillis() + 60000; shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < fim;)
				Thread.sleep(200);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("Existem novos eventos\nClique para consultar", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Visita and Cobrança are marked warned with 1, while Reunião stays 0 because its user
			// XVEND1 is not VEND1.
			assertEquals("1 1 0", evento("Avisou", "Visita") + " " + evento("Avisou", "Cobrança") + " " + evento("Avisou", "Reunião"));
			// Starting the notification's saved intent opens frmEventos, which lists VEND1's
			// Cobrança and not Reunião.
			app.start(shadowOf(n.contentIntent).getSavedIntent()).activity(frmEventos.class);
			assertTrue(app.texts(), app.texts().contains("Cobrança") && !app.texts().contains("Reunião"));
		} finally {
			emCurso.set(null, true);
		}
	}
}
