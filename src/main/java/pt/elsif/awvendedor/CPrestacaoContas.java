/*
 * Computes summary totals from the local company database on a background thread, for an optional
 * date range and optional client group, family and sub-family filters. The results are counts and
 * totals per movement type, client counts, totals per tax code, per-product totals split by
 * movement type, and paid and received amounts per payment method. The constructor stores the
 * filters, and doInBackground opens the database, runs five raw SQL queries in a fixed order and
 * fills the public collections. The listener must be set before execute() for onPreExecute and
 * onPostExecute to reach it. Nearly every query considers only rows whose RegistoServer is null or
 * 0; the first count in the client totals is the one exception.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Filters live in fields set once by the constructor, and results accumulate in public
 * collections, so one instance serves a single run; running it again would append to the same
 * lists and maps.
 */
public class CPrestacaoContas extends AsyncTask<Void, Void, Void> {
    private Context mctx;
    /**
     * Dates and client filters must be non-null because each is trimmed before use; a blank value
     * (empty or only spaces) drops that condition from every query instead of matching it.
     */
    private String mDataIni;
    private String mDataFim;
    private String mCliGrupo;
    private String mCliFam;
    private String mCliSubFam;

    private CPrestacaoContas thisInstance;
    /**
     * Set only when a SQLException is caught, and read by onPostExecute to pick the flag passed to
     * the listener.
     */
    private boolean mQueryFailed = false;

    /**
     * One row of the movement-type query; Afecta and Modulo are copied as returned from
     * TabTipoMov, and NumeroIni/NumeroFim hold the lowest and highest document number for the
     * type.
     */
    public class CTotTiposMov {
        public String TipoMov = "";
        public String TipoMovDesc = "";
        public int Contagem = 0;
        public String NumeroIni = "";
        public String NumeroFim = "";
        public String Afecta = "";
        public String Modulo = "";
        public double TotalMov = 0;
    }

    /**
     * Labelled client count; Chave is one of the four fixed keys set in doInBackground, so
     * consumers can find a count without relying on list position.
     */
    public class CCountClientes {
        public String Chave = "";
        public String ItemDesc = "";
        public String ItemDescAbrev = "";
        public int Count = 0;
    }

    /**
     * Running totals for one tax code; each amount is signed by the document's Afecta before it is
     * added, so documents that reduce the total lower these values.
     */
    public class CResIva {
        public String Codigo = "";
        public String Descricao = "";
        public double Taxa = 0;
        public double Incidencia = 0;
        public double Desconto = 0;
        public double Valor = 0;
    }

    /**
     * Per-product entry whose TiposMov map splits the product's amounts by movement type code, in
     * the order each type is first met for that product.
     */
    public class CResProd {
        String Codigo = "";
        String Descricao = "";
        public LinkedHashMap<String, CResProdTipoMov> TiposMov = new LinkedHashMap<>();
    }

    /**
     * Unsigned sums for one product and one movement type; Tot is built row by row as ValorIliq
     * minus TotalDesc plus ValIva.
     */
    public class CResProdTipoMov {
        String Codigo = "";
        String Descricao = "";
        double ValorIliq = 0;
        double TotalDesc = 0;
        double ValIva = 0;
        double Tot = 0;
    }

    /**
     * Amounts per payment method: Pag and Rec move independently according to the cash row's
     * Afecta code, and S+ or S- rows move both.
     */
    public class CResPagaComo {
        String Codigo = "";
        String Descricao = "";
        double Pag = 0;
        double Rec = 0;
    }


    /**
     * Filled in query order and left holding whatever was added before a failure, so the contents
     * are partial when the listener receives false.
     */
    public ArrayList<CTotTiposMov> TotaisTipoMov = new ArrayList<CTotTiposMov>();
    public ArrayList<CCountClientes> TotaisClientes = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, which follows each query's Order By, so iteration
     * yields tax codes by rate, products by code and payment methods by code.
     */
    public LinkedHashMap<String, CResIva> TotaisIva = new LinkedHashMap<>();
    public LinkedHashMap<String, CResProd> TotaisProd = new LinkedHashMap<>();
    public LinkedHashMap<String, CResPagaComo> TotaisPagaComo = new LinkedHashMap<>();

    private onPrestacaoContasListener mListener = null;


    public interface onPrestacaoContasListener {
        public void onPrestacaoContasFinished(boolean isOK);
    }

    /**
     * Replaces any earlier listener; only one listener is held.
     */
    public void setonPrestacaoContasListener(onPrestacaoContasListener listener) {
        this.mListener = listener;
    }

    /**
     * Stores the context and filter strings only; no database work happens until the task is
     * executed.
     */
    public CPrestacaoContas(Context ctx, String DataIni, String DataFim, String CliGrupo, String CliFam, String CliSubFam) {
        this.mctx = ctx;
        this.mDataIni = DataIni;
        this.mDataFim = DataFim;
        this.mCliGrupo = CliGrupo;
        this.mCliFam = CliFam;
        this.mCliSubFam = CliSubFam;

        thisInstance = this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before the queries start, so a registered listener first receives
        // false here and later receives the real outcome from onPostExecute.
        if (thisInstance.mListener != null)
            thisInstance.mListener.onPrestacaoContasFinished(false);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The database is opened inside the try and closed in the finally block, so it is released
        // whether the queries succeed or throw.
        DB_Empresa dbEmp = new DB_Empresa(this.mctx, MainMod.DB_EmpresaName);

        try {
            // Each placeholder's value is appended to sParams at the moment its text is appended
            // to the query, so the list order must match the order of the question marks;
            // reordering either one shifts every later binding.
            ArrayList<String> sParams = new ArrayList<>();

            dbEmp.open();

            //----------------------------------------------------------------------
            // TOTAIS POR TIPO DE MOVIMENTO
            //----------------------------------------------------------------------
            String _qTpMov = "Select distinct MovCliente.Tipo as Tipo, TabTipoMov.Descricao as Descricao, TabTipoMov.Modulo as Modulo, TabTipoMov.AfectaCli as Afecta, " +
                        " (Select count(MCli.NumRegisto) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0) as Contagem, " +
                        " (Select min(MCli.Numero) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0 ) as MinNumero, " +
                        " (Select max(MCli.Numero) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0 ) as MaxNumero, " +
                        " IfNull((Select Sum(MCli.TotalDoc) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo ";

            // Each date is bound twice in each Union branch: once in the TotalMov subquery and
            // once in the outer Where. With both dates set, the query takes 8 parameters: start
            // and end for the MovCliente subquery, then the MovCliente Where, then the same pair
            // twice for MovEnc.
            if (mDataIni.trim().length() > 0) {
                _qTpMov += " and MCli.Data >=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qTpMov += " and MCli.Data <=? ";
                sParams.add(mDataFim);
            }

            // Contagem, MinNumero and MaxNumero count every row of the type with RegistoServer
            // null or 0 and carry no date condition, while TotalMov sums TotalDoc only for rows in
            // the date range with Estado 'N'; IfNull turns a type with no matching rows into 0.
            _qTpMov += "and IfNull(MCli.RegistoServer,0)=0 and MCli.Estado='N' ),0) as TotalMov " +
                    "from MovCliente Inner Join TabTipoMov on TabTipoMov.Codigo = MovCliente.Tipo Where IfNull(MovCliente.RegistoServer,0) = 0 ";

            if (mDataIni.trim().length() > 0) {
                _qTpMov += "and MovCliente.Data >=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qTpMov += "and MovCliente.Data <=? ";
                sParams.add(mDataFim);
            }

            // The second branch repeats the same shape over MovEnc. Union joins both result sets,
            // removes identical rows and sorts the whole set by Tipo. A type code present in both
            // tables with differing counts yields two rows.
            _qTpMov += "\nUnion\n" +
                        "Select distinct MovEnc.Tipo as Tipo, TabTipoMov.Descricao as Descricao, TabTipoMov.Modulo as Modulo, TabTipoMov.AfectaCli as Afecta, " +
                        " (Select count(MEnc.NumRegisto) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0) as Contagem, " +
                        " (Select min(MEnc.Numero) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0 ) as MinNumero, " +
                        " (Select max(MEnc.Numero) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0 ) as MaxNumero, " +
                        " IfNull((Select Sum(MEnc.TotalDoc) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo ";

            if (mDataIni.trim().length() > 0) {
                _qTpMov += " and MEnc.Data >=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qTpMov += " and MEnc.Data <=? ";
                sParams.add(mDataFim);
            }

            _qTpMov += "and IfNull(MEnc.RegistoServer,0)=0 and MEnc.Estado='N' ),0) as TotalMov " +
                    "from MovEnc Inner Join TabTipoMov on TabTipoMov.Codigo = MovEnc.Tipo Where IfNull(MovEnc.RegistoServer,0) = 0 ";

            if (mDataIni.trim().length() > 0) {
                _qTpMov += "and MovEnc.Data >=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qTpMov += "and MovEnc.Data <=? ";
                sParams.add(mDataFim);
            }

            _qTpMov += "Order By Tipo";

            // toArray sizes the bind array from sParams, so an empty filter set gives an empty
            // array and the query runs without bindings.
            Cursor cTipos = dbEmp.Database().rawQuery(_qTpMov, sParams.toArray(new String[sParams.size()]));
            // Each cursor row becomes a new CTotTiposMov with no merging, so a type code appearing
            // in both tables produces two entries in TotaisTipoMov.
            while(cTipos.moveToNext()) {
                CTotTiposMov _item = new CTotTiposMov();
                _item.TipoMov = cTipos.getString(cTipos.getColumnIndex("Tipo"));
                _item.TipoMovDesc = cTipos.getString(cTipos.getColumnIndex("Descricao"));
                _item.Contagem = cTipos.getInt(cTipos.getColumnIndex("Contagem"));
                _item.NumeroIni = cTipos.getString(cTipos.getColumnIndex("MinNumero"));
                _item.NumeroFim = cTipos.getString(cTipos.getColumnIndex("MaxNumero"));
                _item.Afecta = cTipos.getString(cTipos.getColumnIndex("Afecta"));
                _item.Modulo = cTipos.getString(cTipos.getColumnIndex("Modulo"));
                _item.TotalMov = cTipos.getDouble(cTipos.getColumnIndex("TotalMov"));

                TotaisTipoMov.add(_item);
            }
            cTipos.close();

            //----------------------------------------------------------------------
            // TOTAIS CLIENTES
            //----------------------------------------------------------------------
            sParams = new ArrayList<>();

            // A single-row query made of four scalar subqueries; clients with Diversos other than
            // '0' are left out of every count.
            String _qCli = "Select (Select Count(NumRegisto) from Clientes Where Diversos='0') as TotClientes, " +
                    "(Select Count(NumRegisto) from Clientes Where Diversos='0' ";

            // The group, family and sub-family conditions are appended to three subqueries, so
            // each non-blank filter adds three parameters. With a group and both dates set, the
            // query takes 1 + 3 + 3 = 7 parameters.
            if (mCliGrupo.trim().length() != 0) {
                _qCli += " and Clientes.Grupo=? ";
                sParams.add(mCliGrupo);
            }
            if (mCliFam.trim().length() != 0) {
                _qCli += " and Clientes.Familia=? ";
                sParams.add(mCliFam);
            }
            if (mCliSubFam.trim().length() != 0) {
                _qCli += " and Clientes.SubFamilia=? ";
                sParams.add(mCliSubFam);
            }

            // Counts distinct client codes with at least one unsent document whose Estado is 'N'
            // or null; a null Estado counts as 'N' here.
            _qCli += ") as TotClientesFiltro, " +
                    "(Select Count(distinct MovCliente.Codigo) from MovCliente Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo Where IfNull(MovCliente.RegistoServer,0) = 0 and Clientes.Diversos='0' and IfNull(MovCliente.Estado,'N') = 'N' ";

            if (mCliGrupo.trim().length() != 0) {
                _qCli += " and Clientes.Grupo=? ";
                sParams.add(mCliGrupo);
            }
            if (mCliFam.trim().length() != 0) {
                _qCli += " and Clientes.Familia=? ";
                sParams.add(mCliFam);
            }
            if (mCliSubFam.trim().length() != 0) {
                _qCli += " and Clientes.SubFamilia=? ";
                sParams.add(mCliSubFam);
            }
            if (mDataIni.trim().length() > 0) {
                _qCli += " and MovCliente.Data>=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qCli += " and MovCliente.Data<=? ";
                sParams.add(mDataFim);
            }

            // Same count as above but over orders in MovEnc; both subqueries take the client
            // filters followed by the dates, in that order.
            _qCli += ") as TotCliMovCli, " +
                    "(Select Count(distinct MovEnc.Codigo) from MovEnc Inner Join Clientes on Clientes.Codigo = MovEnc.Codigo Where IfNull(MovEnc.RegistoServer,0) = 0 and Clientes.Diversos='0' and IfNull(MovEnc.Estado,'N') = 'N'";

            if (mCliGrupo.trim().length() != 0) {
                _qCli += " and Clientes.Grupo=? ";
                sParams.add(mCliGrupo);
            }
            if (mCliFam.trim().length() != 0) {
                _qCli += " and Clientes.Familia=? ";
                sParams.add(mCliFam);
            }
            if (mCliSubFam.trim().length() != 0) {
                _qCli += " and Clientes.SubFamilia=? ";
                sParams.add(mCliSubFam);
            }
            if (mDataIni.trim().length() > 0) {
                _qCli += " and MovEnc.Data>=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() > 0) {
                _qCli += " and MovEnc.Data<=? ";
                sParams.add(mDataFim);
            }

            _qCli += ") as TotCliMovEnc ";


            Cursor cCli = dbEmp.Database().rawQuery(_qCli, sParams.toArray(new String[sParams.size()]));
            // The query always yields one row, so this branch adds the four counts in a fixed
            // order: total, filtered, with documents, with orders.
            if(cCli.moveToNext()) {

                CCountClientes _countCliTot = new CCountClientes();
                _countCliTot.Chave = "TotCli";
                _countCliTot.ItemDesc = "Nº Tot. de Clientes";
                _countCliTot.ItemDescAbrev = "Tot. de Cli.";
                _countCliTot.Count = cCli.getInt(cCli.getColumnIndex("TotClientes"));
                TotaisClientes.add(_countCliTot);

                CCountClientes _countCliFiltro = new CCountClientes();
                _countCliFiltro.Chave = "TotCliFiltro";
                _countCliFiltro.ItemDesc = "Nº Tot. de Clientes do Filtro";
                _countCliFiltro.ItemDescAbrev = "Tot. Cli. do Filtro";
                _countCliFiltro.Count = cCli.getInt(cCli.getColumnIndex("TotClientesFiltro"));
                TotaisClientes.add(_countCliFiltro);

                CCountClientes _countCliMovCli = new CCountClientes();
                _countCliMovCli.Chave = "TotCliMovCli";
                _countCliMovCli.ItemDesc = "Nº Tot. de Clientes com Documentos Emitidos";
                _countCliMovCli.ItemDescAbrev = "Tot. Cli. c/ Doc. Emi";
                _countCliMovCli.Count = cCli.getInt(cCli.getColumnIndex("TotCliMovCli"));
                TotaisClientes.add(_countCliMovCli);

                CCountClientes _countCliMovEnc = new CCountClientes();
                _countCliMovEnc.Chave = "TotCliMovEnc";
                _countCliMovEnc.ItemDesc = "Nº Tot. de Clientes com Encomendas Efetuadas";
                _countCliMovEnc.ItemDescAbrev = "Tot. Cli. c/ Enc. Efet.";
                _countCliMovEnc.Count = cCli.getInt(cCli.getColumnIndex("TotCliMovEnc"));
                TotaisClientes.add(_countCliMovEnc);
            }
            cCli.close();

            //----------------------------------------------------------------------
            // TOTAIS IVA
            //----------------------------------------------------------------------
            sParams = new ArrayList<>();
            // Each document holds up to six tax slots (TabIvaN, TaxIvaN, ValorN, DescontoN,
            // ValIvaN), so six Selects, one per slot, are joined with Union. A slot with an empty
            // code is skipped, and the inner join also drops codes missing from TabIva. Incidencia
            // is ValorN minus DescontoN.
            String _qIva1 = "Select MovCliente.Afecta as Afecta, MovCliente.NumRegisto, MovCliente.TabIva1 as TabIva, MovCliente.TaxIva1 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor1-MovCliente.Desconto1  as Incidencia, MovCliente.Desconto1 as Desconto, MovCliente.ValIva1 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva1 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva1 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva1 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva1 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            // Every branch except the sixth ends with "\nUnion " so that the next branch's text
            // continues the compound Select; the sixth ends instead where the Order By is
            // appended.
            _qIva1 += "\nUnion ";




            String _qIva2 = "\nSelect MovCliente.Afecta as Afecta,MovCliente.NumRegisto, MovCliente.TabIva2 as TabIva, MovCliente.TaxIva2 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor2-MovCliente.Desconto2 as Incidencia, MovCliente.Desconto2 as Desconto, MovCliente.ValIva2 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva2 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva2 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva2 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva2 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            _qIva2 += "\nUnion ";



            String _qIva3 = "\nSelect MovCliente.Afecta as Afecta,MovCliente.NumRegisto, MovCliente.TabIva3 as TabIva, MovCliente.TaxIva3 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor3-MovCliente.Desconto3 as Incidencia, MovCliente.Desconto3 as Desconto, MovCliente.ValIva3 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva3 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva3 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva3 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva3 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            _qIva3 += "\nUnion ";



            String _qIva4 = "\nSelect MovCliente.Afecta as Afecta, MovCliente.NumRegisto, MovCliente.TabIva4 as TabIva, MovCliente.TaxIva4 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor4-MovCliente.Desconto4 as Incidencia, MovCliente.Desconto4 as Desconto, MovCliente.ValIva4 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva4 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva4 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva4 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva4 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            _qIva4 += "\nUnion ";



            String _qIva5 = "\nSelect MovCliente.Afecta as Afecta, MovCliente.NumRegisto, MovCliente.TabIva5 as TabIva, MovCliente.TaxIva5 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor5-MovCliente.Desconto5 as Incidencia, MovCliente.Desconto5 as Desconto, MovCliente.ValIva5 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva5 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva5 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva5 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva5 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            _qIva5 += "\nUnion ";


            String _qIva6 = "\nSelect MovCliente.Afecta as Afecta, MovCliente.NumRegisto, MovCliente.TabIva6 as TabIva, MovCliente.TaxIva6 as TaxIva, " +
                    "TabIva.Descricao as TabIvaDesc, MovCliente.Valor6-MovCliente.Desconto6 as Incidencia, MovCliente.Desconto6 as Desconto, MovCliente.ValIva6 as ValIva " +
                    "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva6 " +
                    "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva6 <> '' ";

            if (mDataIni.trim().length() != 0) {
                _qIva6 += " and MovCliente.Data >=?";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qIva6 += " and MovCliente.Data <=?";
                sParams.add(mDataFim);
            }

            // Order By applies to the whole union, sorting by rate and then by code, which fixes
            // the order in which TotaisIva first receives each key.
            String _qIva = _qIva1 +
                    _qIva2 +
                    _qIva3 +
                    _qIva4 +
                    _qIva5 +
                    _qIva6 +
                    "\nOrder By TaxIva, TabIva";

            // Each of the six branches adds its own date bindings, so with both dates set this
            // query takes 12 parameters.
            Cursor cIva = dbEmp.Database().rawQuery(_qIva, sParams.toArray(new String[sParams.size()]));
            while(cIva.moveToNext()) {
                // Unknown values count as positive; "NA" does not count
                double _sinal = 1.0D;

                String _tabIva = cIva.getString(cIva.getColumnIndex("TabIva"));
                String _afecta = cIva.getString(cIva.getColumnIndex("Afecta"));

                // The Afecta code decides the sign applied to every amount in the row. For
                // example, a row with Incidencia 100 and Afecta "C+" subtracts 100, "D+" adds 100,
                // and "NA" leaves the totals unchanged.
                if (_afecta.equals("S+") || _afecta.equals("D+") || _afecta.equals("C-"))
                    _sinal = 1.0D;
                else if (_afecta.equals("S-") || _afecta.equals("D-") || _afecta.equals("C+"))
                    _sinal = -1.0D;
                else if (_afecta.equals("NA"))
                    _sinal = 0.0D;

                CResIva _item = null;

                // Rows are grouped by tax code alone; the description and rate are taken from the
                // first row seen for a code, and later rows only add to the amounts.
                if (TotaisIva.containsKey(_tabIva))
                    _item = TotaisIva.get(_tabIva);
                else {
                    _item = new CResIva();

                    _item.Codigo = _tabIva;
                    _item.Descricao = cIva.getString(cIva.getColumnIndex("TabIvaDesc"));
                    _item.Taxa = cIva.getDouble(cIva.getColumnIndex("TaxIva"));

                    TotaisIva.put(_tabIva, _item);
                }

                // All three amounts of a row are multiplied by the same sign, so their signs stay
                // consistent within each tax code.
                _item.Incidencia += (cIva.getDouble(cIva.getColumnIndex("Incidencia")) * _sinal);
                _item.Desconto += (cIva.getDouble(cIva.getColumnIndex("Desconto")) * _sinal);
                _item.Valor += (cIva.getDouble(cIva.getColumnIndex("ValIva")) * _sinal);
            }
            cIva.close();


            //----------------------------------------------------------------------
            // TOTAIS PRODUTOS
            //----------------------------------------------------------------------
            sParams = new ArrayList<>();
            // Only product lines with Fechado 'S', with Estado 'N' or null and not yet sent are
            // read; a line is dropped if its product or movement type has no matching row in
            // Produtos or TabTipoMov.
            String _qProd = "Select MovProduto.Codigo, Produtos.Descricao, MovProduto.Tipo, TabTipoMov.Descricao as TipoDesc, MovProduto.ValorIliq, MovProduto.TotalDesconto, MovProduto.ValorIva " +
                    "From MovProduto Inner Join Produtos on Produtos.Codigo = MovProduto.Codigo Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo " +
                    "Where IfNull(MovProduto.RegistoServer,0) = 0 and IfNull(MovProduto.Estado,'N') = 'N' and MovProduto.Fechado='S' ";

            if (mDataIni.trim().length() != 0) {
                _qProd += " and MovProduto.Data >=? ";
                sParams.add(mDataIni);
            }
            if (mDataFim.trim().length() != 0) {
                _qProd += " and MovProduto.Data <=? ";
                sParams.add(mDataFim);
            }

            // Sorting by product code fixes the iteration order of TotaisProd; within a product,
            // movement types appear in the order of their first row.
            _qProd += "Order By Produtos.Codigo ";

            Cursor cProd = dbEmp.Database().rawQuery(_qProd, sParams.toArray(new String[sParams.size()]));
            while(cProd.moveToNext()) {
                String _codProd = cProd.getString(cProd.getColumnIndex("Codigo"));
                CResProd _item = null;

                // Two levels of lookup: the product entry is found or created, then the
                // movement-type entry inside it, and the row's amounts are added to that inner
                // entry.
                if (TotaisProd.containsKey(_codProd))
                    _item = TotaisProd.get(_codProd);
                else {
                    _item = new CResProd();
                    _item.Codigo = _codProd;
                    _item.Descricao = cProd.getString(cProd.getColumnIndex("Descricao"));

                    TotaisProd.put(_codProd, _item);
                }

                String _tipoProd = cProd.getString(cProd.getColumnIndex("Tipo"));
                CResProdTipoMov _itemTp = null;
                if (_item.TiposMov.containsKey(_tipoProd))
                    _itemTp = _item.TiposMov.get(_tipoProd);
                else {
                    _itemTp = new CResProdTipoMov();
                    _itemTp.Codigo = _tipoProd;
                    _itemTp.Descricao = cProd.getString(cProd.getColumnIndex("TipoDesc"));

                    _item.TiposMov.put(_tipoProd, _itemTp);
                }

                // No Afecta sign is applied here, so returns and sales of the same product add up
                // under their own movement types rather than cancelling out.
                _itemTp.ValorIliq += cProd.getDouble(cProd.getColumnIndex("ValorIliq"));
                _itemTp.TotalDesc += cProd.getDouble(cProd.getColumnIndex("TotalDesconto"));
                _itemTp.ValIva += cProd.getDouble(cProd.getColumnIndex("ValorIva"));
                // Tot is derived per row rather than from the running fields. For example,
                // ValorIliq 50, TotalDesconto 5 and ValorIva 10.35 add 55.35.
                _itemTp.Tot += (cProd.getDouble(cProd.getColumnIndex("ValorIliq")) - cProd.getDouble(cProd.getColumnIndex("TotalDesconto")) + cProd.getDouble(cProd.getColumnIndex("ValorIva")));
            }
            cProd.close();

            //----------------------------------------------------------------------
            // TOTAIS PAGA COMO
            //----------------------------------------------------------------------
            sParams = new ArrayList<>();
            // Cash rows with Estado 'N' or null and not yet sent, joined to PagaComo for the
            // description; a payment code missing from PagaComo drops the row.
            String _qPC = "Select MovCaixa.PagaComo as PagaComo, PagaComo.Descricao as Descricao, MovCaixa.ValorTotal, MovCaixa.Afecta from MovCaixa " +
                    "Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo Where IfNull(RegistoServer,0) = 0 and IfNull(MovCaixa.Estado,'N') = 'N' ";

            if (mDataIni.trim().length() > 0) {
                _qPC += " and MovCaixa.Data >=?";
                sParams.add(mDataIni);
            }

            if (mDataFim.trim().length() > 0) {
                _qPC += " and MovCaixa.Data <=?";
                sParams.add(mDataFim);
            }

            // Sorting by payment code fixes the iteration order of TotaisPagaComo.
            _qPC += " Order By PagaComo";

            Cursor cPC = dbEmp.Database().rawQuery(_qPC, sParams.toArray(new String[sParams.size()]));
            while(cPC.moveToNext()) {
                String _pagaComo = cPC.getString(cPC.getColumnIndex("PagaComo"));
                CResPagaComo _item = null;

                // The entry is created before Afecta is checked, so a payment method whose rows
                // all carry other codes still appears, with Pag and Rec at 0.
                if (TotaisPagaComo.containsKey(_pagaComo))
                    _item = TotaisPagaComo.get(_pagaComo);
                else {
                    _item = new CResPagaComo();
                    _item.Codigo = _pagaComo;
                    _item.Descricao = cPC.getString(cPC.getColumnIndex("Descricao"));

                    TotaisPagaComo.put(_pagaComo, _item);
                }

                String _pcAfecta = cPC.getString(cPC.getColumnIndex("Afecta"));
                double _valor = cPC.getDouble(cPC.getColumnIndex("ValorTotal"));

                // P codes change only Pag, R codes change only Rec, and S codes change both; any
                // other code is ignored. For example, an "S+" row of 20 adds 20 to both Pag and
                // Rec, and a "P-" row of 20 subtracts 20 from Pag only.
                if (_pcAfecta.equals("P+"))
                    _item.Pag = _item.Pag + _valor;
                else if (_pcAfecta.equals("P-"))
                    _item.Pag = _item.Pag - _valor;
                else if (_pcAfecta.equals("R+"))
                    _item.Rec = _item.Rec + _valor;
                else if (_pcAfecta.equals("R-"))
                    _item.Rec = _item.Rec - _valor;
                else if (_pcAfecta.equals("S+") ) {
                    _item.Pag = _item.Pag + _valor;
                    _item.Rec = _item.Rec + _valor;
                } else if (_pcAfecta.equals("S-") ) {
                    _item.Pag = _item.Pag - _valor;
                    _item.Rec = _item.Rec - _valor;
                }
            }
            cPC.close();
        } catch(SQLException sqlE) {
            // Only SQLException is caught; the flag makes onPostExecute report false, and any
            // collections filled by earlier queries keep their rows.
            mQueryFailed = true;
            sqlE.printStackTrace();
        } finally {
            // Runs on both the success and the failure path, closing the database only when it is
            // still open.
            if (dbEmp.Database().isOpen())
                dbEmp.close();
        }

        // Results travel through the instance's fields rather than the return value, so
        // onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // This call fires even when a SQLException was caught in doInBackground, and then passes
        // false. True means every query finished. The public totals are complete only from
        // this point.
        if (thisInstance.mListener != null)
            thisInstance.mListener.onPrestacaoContasFinished(!mQueryFailed);
    }
}
