/*
 * Orders DocIva objects lexicographically by Codigo, and throws if either Codigo is null.
 */
package pt.elsif.awvendedor;

import java.util.Comparator;

public class DocIvaComparator implements Comparator<DocIva> {
	@Override
	public int compare(DocIva paramT1, DocIva paramT2) {
		return paramT1.Codigo.compareTo(paramT2.Codigo);
	}
}
