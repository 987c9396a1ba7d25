/*
 * Checks how CTotalizador sums values: amounts add up per code and characteristic, the first
 * description given for a code is kept, totals add across codes, and an unknown code reads zero.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CTotalizadorTest {
	@Test
	public void valuesAddUpPerCodeAndTotalsPerCharacteristic() {
		CTotalizador t = new CTotalizador();
		t.setValue("P1", "Agua", 2, "Qt");
		t.setValue("P1", "Outra", 2, "Qt");
		t.setValue("P2", "Pao", 3, "Qt");
		t.setValue("P2", "Pao", 1.5, "Val");
		assertEquals(4.0, t.getValue("P1", "Qt"), 0.0001);
		assertEquals("Agua", t.getDesc("P1"));
		// Seven is P1's 2 + 2 plus P2's 3; P2's 1.5 is stored under Val, so it stays out of the Qt
		// total.
		assertEquals(7.0, t.getTotals("Qt"), 0.0001);
		assertEquals(0.0, t.getValue("P3", "Qt"), 0.0001);
	}
}
