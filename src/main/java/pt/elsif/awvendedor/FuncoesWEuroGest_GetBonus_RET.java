package pt.elsif.awvendedor;

/**
 * Plain holder for a bonus amount and two related strings.
 */
public class FuncoesWEuroGest_GetBonus_RET {
	
	double GetBonus_RET=0.00;
	String strProduto_RET="";
	String strComDeducao_RET="";
	
}
