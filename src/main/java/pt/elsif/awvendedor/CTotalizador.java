/*
 * Adds up double values per code and per characteristic, keeping one description for each code.
 * TreeMap keeps codes and characteristics in sorted key order. getTotals sums one characteristic
 * across every code.
 */
package pt.elsif.awvendedor;

import java.util.Map;
import java.util.TreeMap;

public class CTotalizador {
	//####################################
	//Variaveis membros
	//####################################
	Map<String,Map<String, Double>> m_values=new TreeMap<String, Map<String, Double>>();
	Map<String,String> m_desc=new TreeMap<String, String>();
	
	public void setValue(String codigo,String descricao,double valor,String caracteristica){
		// Only the first description given for a code is kept; later ones are ignored.
		if (m_desc.get(codigo)==null){
			m_desc.put(codigo, descricao);
		}
		
		Map<String, Double> vals = m_values.get(codigo);
		if (vals==null){
			vals = new TreeMap<String,Double>();
			vals.put(caracteristica,valor);
			m_values.put(codigo, vals);
		}else{
			Double val = vals.get(caracteristica);
			if (val==null){
				vals.put(caracteristica,valor);
			}else{
				// Repeated (codigo, caracteristica) pairs accumulate, so adding 2.5 and then 1.5
				// stores 4.0.
				vals.put(caracteristica,val + valor);
			}
		}
		
	}//setvalue

	public String getDesc(String codigo){
		String desc= m_desc.get(codigo);
		return desc==null?"":desc;
	}
	
	public double getValue(String codigo,String caracteristica){
		Map<String, Double> vals = m_values.get(codigo);
		if (vals==null){
			// A missing code, or a missing characteristic under a code, both read as 0.0.
			return 0.0;
		}
		
		Double ret = vals.get(caracteristica);
		if (ret==null){
			return 0.0;
		}
		return ret.doubleValue();
		
	}
	
	public Map<String,Map<String, Double>> values(){
		// This returns the internal map itself, so changes made through it change the totals.
		return m_values;
	}
	
	public double getTotals(String caracteristica){
		double ret=0.0;
		// Codes lacking the characteristic are skipped. For example A:{q=2}, B:{q=3}, C:{} gives
		// 5.0 for q.
		for(Map.Entry e : m_values.entrySet()) {
			Map<String,Double> vals = (Map<String,Double>)e.getValue();
			Double val = vals.get(caracteristica);
			if (val!=null){  ret = ret + val.doubleValue();  }
		}
		return ret;
	}
	
	
}
