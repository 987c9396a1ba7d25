/*
 * Keeps a local SQLCipher database of works and services, their stock and action movements, notes
 * and lookup tables, and gives the rest of the app thin wrappers to read and write it. The nested
 * DatabaseHelper builds the schema, and the same CreateAlterTables routine runs both on first
 * creation and on every version upgrade. Each statement in that routine is written so that running
 * it again against an existing database changes nothing. The database name is passed through a
 * static field, so open() must set that field just before it builds the helper. Call open() first,
 * because every wrapper uses mDb or mDbHelper and both stay null until open() sets them; close()
 * releases the helper.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Each instance stands for one named database file, and a single instance serves both as the
 * schema owner and as the data-access object for that file.
 */
public class DB_Obras {

    /**
     * Static, so it is shared by every instance. open() sets it from this instance's own name
     * just before building a DatabaseHelper, the only place that reads it.
     */
    private static String DATABASE_NAME = "";

    /**
     * Passed to the helper as the schema version. When a stored database has a lower number, the
     * open helper calls onUpgrade instead of onCreate, so raising this value makes
     * CreateAlterTables run again on existing installs.
     */
    private static final int DATABASE_VERSION = 61;

    /**
     * Context handed to the helper. It locates the database file.
     */
    private final Context mCtx;
    /**
     * Name kept per instance. open() copies it back into the shared static field, so this instance
     * opens its own file even if another DB_Obras was constructed after it.
     */
    private final String mDatabaseName;
    /**
     * Built anew by each open(). It is null until then, so Database() and close() need open() to
     * have run first.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Writable handle cached by open(). AddField, Conta, Insert, Update, ExecSQL, Query and
     * GetTabela all go through it.
     */
    private SQLiteDatabase mDb;

    /**
     * Static nested class, so it cannot read the outer instance's fields. It takes the file name
     * from the static DATABASE_NAME at the moment it is constructed.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) { // Constructor
            // Passes a null cursor factory, so queries return the library's default cursors. The
            // name is read only here, which is why open() sets DATABASE_NAME right before calling
            // this constructor.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //// ****************************  Criar tabelas
        @Override
        // Esta api trata de criar a tabela se NAO existir
        public void onCreate(SQLiteDatabase db) {

            // Runs only when the database file does not exist yet. In that case none of the CREATE
            // statements fail, and every table and index is built from scratch.
            CreateAlterTables(db);

        } // onCreate

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Ignores oldVersion and newVersion and replays the whole schema routine. Objects that
            // already exist make their statements fail harmlessly, and only the missing pieces get
            // added, whatever version the device is upgrading from.
            CreateAlterTables(db);

        }

        /**
         * Every raw CREATE statement sits in its own try block. On an upgraded database, "already
         * exists" errors therefore skip just that one statement, and the later tables, indexes and
         * column additions still run. Order matters here: each table must be created before the
         * FuncoesDB column additions and updates that target it, further down.
         */
        private void CreateAlterTables(SQLiteDatabase db) {


            // Base columns of ObrasServicos. Newer columns are not in this statement; they arrive
            // through the AlterTable calls further down, so old and new databases end up with the
            // same shape.
            try {
                db.execSQL("CREATE TABLE ObrasServicos (NumRegisto integer primary key autoincrement, id text null COLLATE NOCASE, Codigo text null COLLATE NOCASE, NumeroDoc text null COLLATE NOCASE, AnoDoc text null COLLATE NOCASE, Descricao text null COLLATE NOCASE, Cliente text null COLLATE NOCASE, DesCliente text null COLLATE NOCASE, DataInicio text null COLLATE NOCASE, Vendedor text null COLLATE NOCASE, TipoObra text null COLLATE NOCASE, Maquina text null COLLATE NOCASE, MaquinaAno text null COLLATE NOCASE, Observacoes text null COLLATE NOCASE, DataPrevista text null COLLATE NOCASE, NumRequisicao text null COLLATE NOCASE, AguardarRequisicao integer null, SyncStatus text null COLLATE NOCASE, Extra text null COLLATE NOCASE, Estado text null COLLATE NOCASE, DataFim text null COLLATE NOCASE, Responsavel text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX ObrasServicos1 ON ObrasServicos (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE INDEX ObrasServicos2 ON ObrasServicos (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The unique index inherits the NOCASE collation of the id column, so ids such as
                // "a1" and "A1" collide. SQLite unique indexes still allow any number of rows
                // whose id is NULL.
                db.execSQL("CREATE UNIQUE INDEX ObrasServicos3 ON ObrasServicos (Id);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Base definition of the movement lines table. Several later columns, such as
                // DescricaoProduto, NumNota, BLOQUEADO and FO, are appended below through
                // AlterTable.
                db.execSQL("CREATE TABLE MovObras (NumRegisto integer primary key autoincrement, id text null COLLATE NOCASE, Obra text null COLLATE NOCASE, Armazem text null COLLATE NOCASE, Localizacao text null COLLATE NOCASE, TipoLancamento text null COLLATE NOCASE, Data text null COLLATE NOCASE, Produto text null COLLATE NOCASE, Lote text null COLLATE NOCASE, Estacao text null COLLATE NOCASE, Sexo text null COLLATE NOCASE, Referencia text null COLLATE NOCASE, Modelo text null COLLATE NOCASE, Cor text null COLLATE NOCASE, Tamanho text null COLLATE NOCASE, Comprimento text null COLLATE NOCASE, Fornecedor text null COLLATE NOCASE, Quantidade real null , Fase text null COLLATE NOCASE, Auto text null COLLATE NOCASE, Seccao text null COLLATE NOCASE, Observacoes text null COLLATE NOCASE, AutoFechado integer , Vendedor text null COLLATE NOCASE, Utilizador text null COLLATE NOCASE, SyncStatus text null COLLATE NOCASE, recid text null COLLATE NOCASE, RComposicao integer , TipoPrecoAplicar text null COLLATE NOCASE, Preco real null , OutUniCod text null COLLATE NOCASE, OutUniQuant real null , UPCompra real null , UPCusto real null , PVendaDiv real null , ActualizaCustosDiversos integer , PDiversos integer , PRequisitado integer , POutUni integer , SAFT_SerialNumber text null COLLATE NOCASE, Extra text null COLLATE NOCASE, Enviado integer , pbase_recid text null COLLATE NOCASE, RegistoLocal integer );");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX MovObras1 ON MovObras (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Budget product quantities keyed by document number and year. Only its NumRegisto
            // index is created.
            try {
                //na Obras
                db.execSQL("CREATE TABLE MovOrcamentoProdutos (NumRegisto integer primary key autoincrement, NumeroDoc text null COLLATE NOCASE, AnoDoc text null COLLATE NOCASE, Produto text null COLLATE NOCASE, Quantidade real null COLLATE NOCASE, CtrlQty integer null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX MovOrcamentoProdutos1 ON MovOrcamentoProdutos (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE TABLE TabTipoObra (NumRegisto integer primary key autoincrement, Codigo text null COLLATE NOCASE, Descricao text null COLLATE NOCASE, Precario text null COLLATE NOCASE, TipoSaida text null COLLATE NOCASE, TipoDev text null COLLATE NOCASE, TipoPrevisto text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE UNIQUE INDEX TabTipoObra1 ON TabTipoObra (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Codigo uniqueness is case-insensitive because of the column collation. Inserting
                // "T1" when "t1" already exists raises a constraint error in the caller's Insert
                // or Update.
                db.execSQL("CREATE UNIQUE INDEX TabTipoObra2 ON TabTipoObra (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Base vehicle and machine table. RegistoLocal, CodigoIntroduzido, NumObra,
                // NumNota and Enviado are added later.
                db.execSQL("CREATE TABLE TabMaquinas (NumRegisto integer primary key autoincrement, Codigo text null COLLATE NOCASE, Descricao text null COLLATE NOCASE, Ano text null COLLATE NOCASE, Motor text null COLLATE NOCASE, Carrocaria text null COLLATE NOCASE, Peso text null COLLATE NOCASE, Pneumaticos text null COLLATE NOCASE, Cilindrada text null COLLATE NOCASE, Marca text null COLLATE NOCASE, Modelo text null COLLATE NOCASE, Cor text null COLLATE NOCASE, Situacao text null COLLATE NOCASE, SituacaoObserva text null COLLATE NOCASE, TipoMaquina text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabMaquinas1 ON TabMaquinas (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabMaquinas2 ON TabMaquinas (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                db.execSQL("CREATE TABLE TabFasesObra (NumRegisto integer primary key autoincrement, Codigo text null COLLATE NOCASE, Descricao text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE UNIQUE INDEX TabFasesObra1 ON TabFasesObra (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabFasesObra2 ON TabFasesObra (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                db.execSQL("CREATE TABLE TabAutos (NumRegisto integer primary key autoincrement, Codigo text null COLLATE NOCASE, Descricao text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabAutos1 ON TabAutos (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabAutos2 ON TabAutos (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Sections of a work, with a Facturavel flag stored as text. Codigo is made unique
                // below.
                db.execSQL("CREATE TABLE TabSeccoesObra (NumRegisto integer primary key autoincrement, Codigo text null COLLATE NOCASE, Descricao text null COLLATE NOCASE, Facturavel text null COLLATE NOCASE);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabSeccoesObra1 ON TabSeccoesObra (NumRegisto);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabSeccoesObra2 ON TabSeccoesObra (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // The statement is built from concatenated string pieces. Each piece ends with a
                // comma or the closing parenthesis, so a column added here needs its own trailing
                // separator.
                db.execSQL("CREATE TABLE TabEstadosObras (  NumRegisto integer primary key autoincrement," +
                        "Codigo text null COLLATE NOCASE ," +
                        "Descricao text null COLLATE NOCASE ," +
                        "Aplicacao text null COLLATE NOCASE );");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE UNIQUE INDEX TabEstadosObras1 ON TabEstadosObras (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("CREATE UNIQUE INDEX TabEstadosObras2 ON TabEstadosObras (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Responsible people table. Its only index is the unique one on Codigo that
                // follows.
                db.execSQL("CREATE TABLE TabResponsaveis( NumRegisto  integer primary key autoincrement ," +
                        "Codigo text null COLLATE NOCASE ," +
                        "Descricao text null COLLATE NOCASE ," +
                        "Categoria text null COLLATE NOCASE ," +
                        "Contactos text null COLLATE NOCASE ," +
                        "Observacao text null COLLATE NOCASE " +
                        ");");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("CREATE UNIQUE INDEX TabResponsaveis1  ON TabResponsaveis (Codigo);");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Actions table with just Codigo and Descricao here. Its time, kilometre, GPS and
                // closing settings are all added as columns further down.
                db.execSQL("CREATE TABLE TabAcoes( NumRegisto  integer primary key autoincrement ," +
                        "Codigo text null COLLATE NOCASE ," +
                        "Descricao text null COLLATE NOCASE  " +
                        ");");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Created with only the key column. Every data column of MovAcoes comes from the
                // AlterTable calls below, so those calls must stay after this statement.
                db.execSQL("CREATE TABLE MovAcoes( NumRegisto  integer primary key autoincrement );");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Holds id, ret, origem and session text values with no indexes.
                db.execSQL("CREATE TABLE AndroidImportIDCtrl (NumRegisto integer primary key autoincrement, " +
                        "id text null COLLATE NOCASE , " +
                        "ret text null COLLATE NOCASE , " +
                        "origem text null COLLATE NOCASE , " +
                        "session text null COLLATE NOCASE );");
            } catch (Exception e) {
                e.printStackTrace();
            }


            // From here on, tables and columns go through FuncoesDB helpers, which take the
            // database, the table name and, for columns, the name and SQL type. CreateTable
            // precedes the column additions for the same table.
            FuncoesDB.CreateTable(db, "TabZonas");
            FuncoesDB.AlterTable(db, "TabZonas", "Codigo", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabZonas", "Descricao", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabZonas", "Utilizador", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabZonas", "DataSys", "datetime null");

            // Columns appended to an existing ObrasServicos table. On a fresh install they follow
            // the CREATE above; on an upgrade they are the only way these columns appear.
            FuncoesDB.AlterTable(db, "ObrasServicos", "Zona", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ObrasServicos", "ClienteTransp", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ObrasServicos", "RegistoLocal", "integer null");  // 1: Este registo foi gerado neste telemovel
            FuncoesDB.AlterTable(db, "ObrasServicos", "BLOQUEADO", "integer null");
            FuncoesDB.AlterTable(db, "ObrasServicos", "RELATINC", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ObrasServicos", "Enviado", "integer null");  // 1: Este registo foi ENVIADO PARA AW1

            FuncoesDB.AlterTable(db, "ObrasServicos", "HoraInicio", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ObrasServicos", "HoraPrevista", "text null COLLATE NOCASE");


            // Backfills the columns added just above. It must run after the AlterTable calls or
            // the column would not exist. Because only NULL values are replaced, rerunning it on
            // every upgrade leaves times already set untouched; older rows simply get '00:00'.
            FuncoesDB.ExecStatement(db, "Update ObrasServicos set HoraPrevista = '00:00' where HoraPrevista is null");
            FuncoesDB.ExecStatement(db, "Update ObrasServicos set HoraInicio = '00:00' where HoraInicio is null");


            FuncoesDB.AlterTable(db, "MovObras", "DescricaoProduto", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObras", "NumNota", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObras", "BLOQUEADO", "integer null");
            FuncoesDB.AlterTable(db, "MovObras", "FO", "integer null");
            // FO: 0 – movimento iniciado na app por utilizar
            //     1 – movimento iniciado na máquina

            FuncoesDB.CreateTable(db, "MovObrasFotos");
            // Photo records for movements, linked by id and NumNota, with Enviado and BLOQUEADO
            // status flags like the other movement tables.
            FuncoesDB.AlterTable(db, "MovObrasFotos", "id", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "id_foto", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "Foto", "image null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "Obs", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "Ori", "integer null");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "NumNota", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "DataSys", "datetime");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "Enviado", "integer null");
            FuncoesDB.AlterTable(db, "MovObrasFotos", "BLOQUEADO", "integer null");


            // Vehicle columns that track codes entered on this device as opposed to received ones;
            // see the comments on each column.
            FuncoesDB.AlterTable(db, "TabMaquinas", "RegistoLocal", "integer null");  // Registo e de maquinas (veículos) novas desta base de dados (mesmo telemovel) (sao codigos digitados na ronda entregas)
            FuncoesDB.AlterTable(db, "TabMaquinas", "CodigoIntroduzido", "integer null"); // 0: recebido no texto "Maquinas.txt" 1: Este registo foi gerado neste telemovel (ID do movimento de Obra)
            FuncoesDB.AlterTable(db, "TabMaquinas", "NumObra", "text null COLLATE NOCASE"); // Codigo Introduzido pode ser maquina à obra NumObra ou nota de transporte NumNota
            FuncoesDB.AlterTable(db, "TabMaquinas", "NumNota", "text null COLLATE NOCASE"); // Codigo Introduzido pode ser maquina à obra NumObra ou nota de transporte NumNota
            FuncoesDB.AlterTable(db, "TabMaquinas", "Enviado", "integer null");


            // Per-action settings that control how hour and kilometre entries are turned into work
            // movements.
            FuncoesDB.AlterTable(db, "TabAcoes", "HoraQuantMinima", "real null");  // Tempo minimo por regisyo de hora na linha da nota. Por ex: se for 0.25 o minimo sera um quarto de hora por registo
            FuncoesDB.AlterTable(db, "TabAcoes", "HoraProduto", "text null COLLATE NOCASE");  // Codigo produto
            FuncoesDB.AlterTable(db, "TabAcoes", "HoraIntegraObra", "integer null ");  // 1: Movimentos desta acao integrada na obra (AW)
            FuncoesDB.AlterTable(db, "TabAcoes", "KmRegista", "integer null ");  // Regista quilomrtros -> totais uteis no total de produção
            FuncoesDB.AlterTable(db, "TabAcoes", "KmProduto", "text null COLLATE NOCASE");  // Codigo produto
            FuncoesDB.AlterTable(db, "TabAcoes", "KmIntegraObra", "integer null ");  // 1: Movimentos com quilometros ( QUANT. = KM) desta acao integrada na obra (AW)
            FuncoesDB.AlterTable(db, "TabAcoes", "RegistaGPS", "integer null ");  // 1: Regista latitude,logitude durante o tempo que a acao estiver aberta.
            FuncoesDB.AlterTable(db, "TabAcoes", "ProcEncerra", "integer null ");  // 1: Procedimento de encerrar acoes
            FuncoesDB.AlterTable(db, "TabAcoes", "Utilizador", "text null COLLATE NOCASE");  // E utilizado no procedimento de encerramento
            FuncoesDB.AlterTable(db, "TabAcoes", "DataSys", "text null COLLATE NOCASE");  // E utilizado no procedimento de encerramento -> retirado da base central antes de processar a acao
            FuncoesDB.AlterTable(db, "TabAcoes", "HoraFracoes", "real null ");  // As horas do minimoTempo da base central passa a ser uma percentagem (0-100) do valor das fracoes definidos na Tabela Acoes  (0.25 * HoraFracoes)
            FuncoesDB.AlterTable(db, "TabAcoes", "HoraSeccao", "text null COLLATE NOCASE");  // Seccao para integrar na obra
            FuncoesDB.AlterTable(db, "TabAcoes", "KmSeccao", "text null COLLATE NOCASE");  // Seccao para integrar na obra - quantidade em Kms


            // Columns for timed action records. Start and end hours and kilometres feed the stored
            // totals, and the Completo and Enviado flags mark progress toward sending.
            FuncoesDB.AlterTable(db, "MovAcoes", "id", "text null COLLATE NOCASE");// criado em Fundo sem login sera "ID" + Data String (aaaammdd) + NumRegisto (6) + Login do Utilizador
            FuncoesDB.AlterTable(db, "MovAcoes", "NumNota", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovAcoes", "Acao", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovAcoes", "Data", "text null COLLATE NOCASE"); // Data Criacao do Registo
            FuncoesDB.AlterTable(db, "MovAcoes", "HoraIni", "text null COLLATE NOCASE"); //Hora de Inicio do Registo
            FuncoesDB.AlterTable(db, "MovAcoes", "HoraFim", "text null COLLATE NOCASE"); //Hora de Fim do Registo
            FuncoesDB.AlterTable(db, "MovAcoes", "HorasTotal", "real null"); //Horas entre Hora Inicio e Hora Fim
            FuncoesDB.AlterTable(db, "MovAcoes", "KMIni", "real null"); //KM atual no inicio do registo
            FuncoesDB.AlterTable(db, "MovAcoes", "KMFim", "real null"); //KM no fim do registo
            FuncoesDB.AlterTable(db, "MovAcoes", "KMTotal", "real null"); //Diferensa entre KM Fim e KM Inicio
            FuncoesDB.AlterTable(db, "MovAcoes", "Latitude", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovAcoes", "Longitude", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "MovAcoes", "Completo", "integer null");// 1:ano,dia,hora de inicio, fim, total e KM preenchidos para ser enviado para a base central
            FuncoesDB.AlterTable(db, "MovAcoes", "Enviado", "integer null");// 1:enviado para a base central
            FuncoesDB.AlterTable(db, "MovAcoes", "DataSys", "datetime null "); //Data sistema da criacao do registo, usada para ordenacao dos registos

            FuncoesDB.AlterTable(db, "MovAcoes", "BLOQUEADO", "integer null");

            // Notes table built from scratch through FuncoesDB, like TabZonas and MovObrasFotos.
            // All its columns come from the calls that follow.
            FuncoesDB.CreateTable(db, "MovNotas");
            FuncoesDB.AlterTable(db, "MovNotas", "NumNota", "text null COLLATE NOCASE");//Aaaammdd + numregisto (6) + loginuser
            FuncoesDB.AlterTable(db, "MovNotas", "Tipo", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Numero", "text null COLLATE NOCASE");// AW: #aaaammdd0000
            FuncoesDB.AlterTable(db, "MovNotas", "Data", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Cliente", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TotalDoc", "real null");

            // Certification, hash, ATCUD and AT document number fields stored as text alongside
            // each note.
            FuncoesDB.AlterTable(db, "MovNotas", "NotaCertificacao", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Hash", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "ATCUD", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "NumDocAT", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "MovNotas", "NumObra", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "MovNotas", "Enviado", "integer null"); // 1 : Enviado -> Exportado para lado do AW1
            FuncoesDB.AlterTable(db, "MovNotas", "Assinatura", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Observacoes", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "QRCode", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "MovNotas", "Vendedor", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Armazem", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "DataSys", "datetime null");

            // Tax data is stored in six numbered column sets: TabIvaN, TabIvaNMotivoIse, TaxIvaN,
            // ValorN, DescontoN and ValIvaN for N from 1 to 6.
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva1", "text null COLLATE NOCASE");// '' ou ISE
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva2", "text null COLLATE NOCASE");// '' ou ISE
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva3", "text null COLLATE NOCASE");// '' ou ISE
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva4", "text null COLLATE NOCASE");// '' ou ISE
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva5", "text null COLLATE NOCASE");// '' ou ISE
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva6", "text null COLLATE NOCASE");// '' ou ISE

            FuncoesDB.AlterTable(db, "MovNotas", "TabIva1MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva2MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva3MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva4MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva5MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "TabIva6MotivoIse", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva1", "real null ");//Taxas -> Taxa 0,0
            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva2", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva3", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva4", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva5", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "TaxIva6", "real null ");

            FuncoesDB.AlterTable(db, "MovNotas", "Valor1", "real null ");//TotalSIVA -> TotalSIVA 0,0
            FuncoesDB.AlterTable(db, "MovNotas", "Valor2", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Valor3", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Valor4", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Valor5", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Valor6", "real null ");

            FuncoesDB.AlterTable(db, "MovNotas", "Desconto1", "real null ");// Desconto em %-> Desconto% com 0,0
            FuncoesDB.AlterTable(db, "MovNotas", "Desconto2", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Desconto3", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Desconto4", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Desconto5", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "Desconto6", "real null ");

            FuncoesDB.AlterTable(db, "MovNotas", "ValIva1", "real null ");//TotalIva -> TotalIva, com 0,0
            FuncoesDB.AlterTable(db, "MovNotas", "ValIva2", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "ValIva3", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "ValIva4", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "ValIva5", "real null ");
            FuncoesDB.AlterTable(db, "MovNotas", "ValIva6", "real null ");

            FuncoesDB.AlterTable(db, "MovNotas", "Estado", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Ano", "text null COLLATE NOCASE");


            FuncoesDB.AlterTable(db, "MovNotas", "Contribuinte", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Pais", "text null COLLATE NOCASE");


            FuncoesDB.AlterTable(db, "MovNotas", "TipoMovClassifica", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "MaquinaObra", "text null COLLATE NOCASE");


            // Dados de carga e descarga do documento
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_Armazem", "text null COLLATE NOCASE");
            // Loading and unloading address, date and time fields of the note, stored as text.
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_CodPostal", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_Policia", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_Morada", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_Localidade", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Carga_Pais", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Data_Inicio", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Hora_Inicio", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Descarga_CodPostal", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Descarga_Morada", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Descarga_Localidade", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Descarga_Pais", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Data_Fim", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovNotas", "Hora_Fim", "text null COLLATE NOCASE");

            // Appended at the end, so upgraded databases get this column after every earlier
            // addition. A new column can simply follow this line.
            FuncoesDB.AlterTable(db, "ObrasServicos", "Utilizadores", "text null COLLATE NOCASE");


        } // Alter Table

    } // Database Helper

    /**
     * Constructor - takes the context and DATABASE_NAME to allow the database to
     * be opened/created
     *
     * @param ctx the Context within which to work
     */
    public DB_Obras(Context ctx, String DatabaseName) {
        // Also writes the shared static name. Constructing a second DB_Obras with another name
        // overwrites the field, which is why open() sets it again.
        this.mCtx = ctx;
        this.mDatabaseName = DatabaseName;
        DATABASE_NAME = DatabaseName;
    }

    /**
     * Restores the static name from this instance, builds a fresh helper and asks it for a
     * writable database. That request triggers onCreate or onUpgrade when needed. Returning this
     * allows chaining, as in new DB_Obras(ctx, name).open().
     */
    public DB_Obras open() throws SQLException {
        DATABASE_NAME = mDatabaseName;
        mDbHelper = new DatabaseHelper(mCtx);
        // Cached so the wrapper methods below do not go back to the helper on each call.
        mDb = mDbHelper.getWritableDatabase("");
        return this;
    }

    public SQLiteDatabase Database() {
        // Asks the helper again rather than returning mDb. It throws a NullPointerException if
        // open() has not run.
        return mDbHelper.getWritableDatabase("");
    }

    public void close() {
        // Closes through the helper. To use this object again, call open(), which builds a new
        // helper and refreshes mDb.
        mDbHelper.close();
    }


    public void AddField(String Tabela, String Campo, String Tipo) {
        // Builds the statement by plain concatenation. For example, AddField("TabZonas", "Cor",
        // "text null") runs "ALTER TABLE TabZonas ADD COLUMN Cor text null;". If the column
        // already exists, the SQLite error reaches the caller, since nothing here catches it.
        mDb.execSQL("ALTER TABLE " + Tabela + " ADD COLUMN " + Campo + " " + Tipo + ";");
    } // Add field

    public long Conta(String Tabela) {
        // Counts by selecting numregisto from every row and reading the cursor's row count, so the
        // whole table is read. An empty table gives 0. The cursor is closed before returning.
        Cursor C = mDb.rawQuery("Select numregisto from " + Tabela, null);
        long regs = C.getCount();
        C.close();
        return regs;
    }


    /**
     * An empty where string leaves out the WHERE clause; a null one throws on where.length().
     * parametros fill the ? placeholders in order, e.g. Conta("MovNotas", "Enviado=?", new
     * String[]{"0"}) counts notes whose Enviado is "0".
     */
    public long Conta(String Tabela, String where, String[] parametros) {
        String query = "Select numregisto from " + Tabela;
        if (where.length() > 0)
            query += " WHERE " + where;
        Cursor C = mDb.rawQuery(query, parametros);
        long regs = C.getCount();
        C.close();
        return regs;
    }


    public long Insert(String Tabela, ContentValues initialValues) {
        // Returns the new row id, or -1 when the insert fails. In these tables NumRegisto is the
        // integer primary key, so the returned id equals the new row's NumRegisto.
        return mDb.insert(Tabela, null, initialValues);
    }

    public void Update(String Tabela, ContentValues initialValues, int numregisto) {
        // Matches one row by its NumRegisto, passed as a bound string argument. If no row matches,
        // nothing changes; the affected-row count is discarded.
        mDb.update(Tabela, initialValues, "NumRegisto=?", new String[]{String.valueOf(numregisto)});
    }

    public void Update(String Tabela, ContentValues initialValues, String where, String... ArgWhere) {
        // where uses ? placeholders bound in order from ArgWhere. For example, Update("MovNotas",
        // values, "NumNota=? and Ano=?", nota, ano) updates the matching notes.
        mDb.update(Tabela, initialValues, where, ArgWhere);
    }


    public void ExecSQL(String sql) {
        // For statements that return no rows. Errors propagate to the caller, unlike the schema
        // statements, which catch and print them.
        mDb.execSQL(sql);
    }

    public android.database.Cursor Query(String sql) {
        // Runs the query with no bound arguments. The caller owns the returned cursor and must
        // close it.
        return mDb.rawQuery(sql, null);
    }

    public android.database.Cursor GetTabela(String Tabela, String[] aCampos, String Condicao) {
        // The first argument asks for distinct rows, so duplicate result rows are merged. A null
        // aCampos selects every column. Condicao goes in as the WHERE text with no bound
        // arguments.
        android.database.Cursor mCursor = mDb.query(true, Tabela, aCampos, Condicao, null, null, null, null, null);
        if (mCursor != null) {

            // Positions the cursor on the first row so the caller can read it straight away. On an
            // empty result there is no row to read, so the caller should check getCount() before
            // reading.
            mCursor.moveToFirst();
        } // if
        return mCursor;
    }


} // Minha classe
