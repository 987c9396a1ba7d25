package pt.elsif.awvendedor;

/**
 * Plain holder grouping a success flag, an integer value and a message.
 */
public class FuncoesWEuroGest_Val_Msg_RET {
	
	boolean blnRet=false;
	int Val=0;
	String Msg="";
	
}
