/*
 * Splits a scanned code that carries an embedded value into the product code and that value,
 * following the cutting rules in MainMod.config_ParamGeral. The specific rule cuts at a fixed
 * position and treats the tail as a quantity. The official rule reads a two-character prefix and
 * treats the tail as a price or a quantity. Nothing is cut unless Corte1 is non-zero and the code
 * is longer than Corte1, and this holds for the official rule too.
 */
package pt.elsif.awvendedor;

public class CortesCodigoProduto {

    public class CortesCodigoProdutoRet
    {
        public boolean Cortou = false;
        public String  CodigoProduto = "";
        public String  tipoCorteQ_P = ""; //se foi um corte de Preço ou de Quantidade
        public double  Corte1 = 0.0 ;
        public double  Corte2 = 0.0;
    }


    public CortesCodigoProduto() {

    }

    public CortesCodigoProdutoRet CheckCorte(String Produto) {

        String codprod = "";
        String foPreco = "";

        CortesCodigoProdutoRet retorno = new CortesCodigoProdutoRet();


        retorno.CodigoProduto = Produto;
        if (MainMod.config_ParamGeral.ControlEspecifico == 0 && MainMod.config_ParamGeral.ControlOficial == 0) return retorno;

        if (MainMod.config_ParamGeral.Corte1 != 0 && Produto.length() > MainMod.config_ParamGeral.Corte1)
        {
            try {
                //############# Controlo Especifico ###################
                if (MainMod.config_ParamGeral.ControlEspecifico == 1) {
                    // Example with Corte1 7 and Divisao 100: 123456701250 gives code 1234567,
                    // Corte1 1234567.0 and Corte2 1250/100 = 12.5.
                    codprod = Funcoes.string_cSubString(Produto, 0, MainMod.config_ParamGeral.Corte1, false);
                    foPreco = Produto.substring(MainMod.config_ParamGeral.Corte1);
                    int valorCorte = Integer.parseInt(foPreco);
                    retorno.Cortou = true;
                    retorno.CodigoProduto = codprod;
                    retorno.Corte1 = Double.parseDouble(codprod);
                    retorno.Corte2 = (double) valorCorte / MainMod.config_ParamGeral.Divisao;
                    retorno.tipoCorteQ_P = "Q";

                }


                //############# Controlo Oficial ###################
                if (MainMod.config_ParamGeral.ControlOficial == 1) {
                    codprod = Funcoes.string_cSubString(Produto, 0, 2, false);
                    String prefixo = codprod;


                    // Verificar se o codigo é Preço
                    if (prefixo.equals(String.valueOf(MainMod.config_ParamGeral.Prefixo1Preco)) || prefixo.equals(String.valueOf(MainMod.config_ParamGeral.Prefixo2Preco))) {
                        codprod = Funcoes.string_cSubString(Produto, 2, MainMod.config_ParamGeral.PrefixoPrecoCorte1, false);
                        // The value starts after the two prefix characters plus PrefixoPrecoCorte1
                        // more; the quantity branch does the same with PrefixoQuantCorte1.
                        String o = Produto.substring(MainMod.config_ParamGeral.PrefixoPrecoCorte1+2);
                        retorno.Cortou = true;
                        retorno.Corte1 = Double.parseDouble(codprod);
                        retorno.Corte2 = (double) Integer.parseInt(o) / MainMod.config_ParamGeral.PrefixoPrecoDivisor;
                        retorno.CodigoProduto = codprod;
                        retorno.tipoCorteQ_P = "P";
                    }


                    //############ Verificar se o codigo é Quantidade ####################
                    if (prefixo.equals((String.valueOf(MainMod.config_ParamGeral.Prefixo1Quant))) || prefixo.equals((String.valueOf(MainMod.config_ParamGeral.Prefixo2Quant)))) {
                        codprod = Funcoes.string_cSubString(Produto, 2, MainMod.config_ParamGeral.PrefixoQuantCorte1, false);
                        String o = Produto.substring(MainMod.config_ParamGeral.PrefixoQuantCorte1+2);
                        retorno.Cortou = true;
                        retorno.Corte1 = Double.parseDouble(codprod);
                        retorno.Corte2 = (double) Integer.parseInt(o) / (double)MainMod.config_ParamGeral.PrefixoQuantDivisor;
                        retorno.CodigoProduto = codprod;
                        retorno.tipoCorteQ_P = "Q";
                    }
                }
            } catch (Exception er){
                retorno.Cortou = false;
                retorno.CodigoProduto =Produto;

            }
        }
        return retorno;
    }




}
