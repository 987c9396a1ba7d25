/*
 * Shows one service note, chosen by the id passed in the intent, and serves as a hub that opens
 * the screens for logging times and products, viewing their history, machine data, photos,
 * printing and closing the note. onCreate reads the id, wires each button to a child activity
 * started for result, then calls CarregaObra. CarregaObra clears the header fields, queries the
 * note with its salesperson and machine on a background thread, and posts the values back to the
 * views on the main looper. The machine, photo and print buttons first run quick synchronous
 * checks for actions or products not yet tied to a note number. Closing runs its checks on a
 * worker thread and hands the outcome to ERunnable on the main thread. onActivityResult reloads
 * the note after the machine screen and finishes this activity when the close screen returns
 * RESULT_OK.
 */
package pt.elsif.awvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The handlers share m_id and m_obraServicos: m_id is set once in onCreate, while m_obraServicos
 * is replaced by each CarregaObra call and is also assigned from its worker thread.
 */
public class frmObrasMov extends Activity {
	EButton m_butLancaTempos;
	EButton m_butLancaProdutos;
	EButton m_butConsultaTempos;
	EButton m_butDadosMaquinas;
	EButton m_butConsultaProdutosLancados;
	EButton m_butEncerraNota;
	EButton m_butImprimeNota;
	EButton m_butFotos;
	String m_id="";
	Context mctx;
	boolean bigscr;
	TextView m_txtCodigo;
	TextView m_txtDescricao;
	TextView m_txtCodigoMaq;
	TextView m_txtDescricaoMaq;
	TextView m_txtObservacoes;
	/**
	 * Its fields are filled asynchronously by CarregaObra, so a read made right after a reload may
	 * see fields that are not set yet.
	 */
	ObraServicos m_obraServicos;
	ProgressDialog m_pgDialog;
	EGPS gps=null;
	Handler handler;

	/**
	 * The id travels under the extra key "Id", which onCreate reads back into m_id.
	 */
	public static Intent GetBaseIntent(Context contx, String id){
		Intent it=new Intent(contx, frmObrasMov.class);
		Bundle stuff=new Bundle();
		stuff.putString("Id", id);
		it.putExtras(stuff);
		return it;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==MainMod.FRMOBRASMOV_MAQ_HIS)
			m_obraServicos=CarregaObra(); //Vai atualizar a máquina que está associada à obra.
		
		// Only RESULT_OK from the close screen ends this activity; any other result leaves it open
		// without reloading the note.
		if(requestCode==MainMod.FRMOBRASMOV_ENCERRA)
			if(resultCode==RESULT_OK){
				finish();
				return;
			}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		setTitle("Nota de Serviço");
		bigscr=Funcoes.boolean_IsBigDisplay();

		// Layout conforme o tamanho do ecrã (2=pequeno, 0=médio, 1=grande)
		if(MainMod.displaySize==2)
			setContentView(R.layout.frmobras_mov_peq);
		else if(MainMod.displaySize==0)
			setContentView(R.layout.frmobras_mov_med);
		else if(MainMod.displaySize==1)
			setContentView(R.layout.frmobras_mov_gra);
		
		gps=new EGPS(mctx);
		if(gps.checkPermissions() ==false){
			gps.requestPermissions();
		}
		
		// Without extras m_id stays at its initial value; with extras it takes the "Id" string,
		// which every query below binds as its parameter.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			m_id=extras.getString("Id");
		}

		new ObraServicos().LoadDBObra(mctx,m_id);
		
		// Each button starts a child screen with its own request code so onActivityResult can tell
		// which one returned; only FRMOBRASMOV_MAQ_HIS and FRMOBRASMOV_ENCERRA get handling there.
		m_butLancaTempos=(EButton) findViewById(R.id.frmobras_mov_butLancaTempos);
		m_butLancaTempos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it=frmObrasMov_Acoes_Ins.GetBaseIntent(mctx, m_id, 0, false);
				startActivityForResult(it,MainMod.FRMOBRASMOV_ACOES_INS);
			}
		});
		
		m_butLancaProdutos=(EButton) findViewById(R.id.frmobras_mov_butLancaProdutos);
		m_butLancaProdutos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it=frmObrasMov_Ins.GetBaseIntent(mctx, 0, "N", m_id);
				startActivityForResult(it, MainMod.FRMOBRASMOVINS);
			}
		});
		
		m_butConsultaTempos=(EButton) findViewById(R.id.frmobras_mov_butConsultaTempos);
		m_butConsultaTempos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it=frmObrasMov_Acoes_His.GetBaseIntent(mctx, m_id);
				startActivityForResult(it, MainMod.FRMOBRASMOV_ACOES_HIS);
			}
		});
		
		m_butDadosMaquinas=(EButton) findViewById(R.id.frmobras_mov_butDadosMaquina);
		m_butDadosMaquinas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Machine data needs at least one action or product still without a note number;
				// otherwise the failure sound plays and an alert explains why.
				if(TemAcoesOuProdutosLancados()==true){
					Intent it=frmObrasMov_Maquinas_His.GetBaseIntent(mctx, m_id);
					startActivityForResult(it, MainMod.FRMOBRASMOV_MAQ_HIS);
				}else{
					VibraSounds.Play_Fail(mctx);
					Alert alr=new Alert(mctx);
					alr.ShowInfoAlert("Atenção", "Para recolher máquinas tem que ter uma ação e/ou um produto lançado!", "Ok").show();
				}
			}
		});
		
		m_butFotos=(EButton) findViewById(R.id.frmobras_mov_butFotos);
		m_butFotos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(TemAcoesOuProdutosLancados()==true){
					Intent it=frmObrasMov_Fot.GetBaseIntent(mctx, m_id);
					// FRMOBRASMOV_MAQ_CRIAR has no branch in onActivityResult, so returning from
					// the photo screen does not reload the note.
					startActivityForResult(it, MainMod.FRMOBRASMOV_MAQ_CRIAR);
				}else{
					VibraSounds.Play_Fail(mctx);
					Alert alr=new Alert(mctx);
					alr.ShowInfoAlert("Atenção", "Para recolher fotos tem que ter uma ação ou um produto lançado!", "Ok").show();
				}
			}
		});
		
		m_butConsultaProdutosLancados=(EButton) findViewById(R.id.frmobras_mov_butConsultaProdutosLancados);
		m_butConsultaProdutosLancados.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it=frmObrasMov_His.GetBaseIntent(mctx, m_id);
				startActivityForResult(it, MainMod.FRMOBRASMOVHIS);
			}
		});

		m_butEncerraNota=(EButton) findViewById(R.id.frmobras_mov_butFecharNota);
		m_butEncerraNota.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VerificaEncerrar();
			}
		});

		m_butImprimeNota=(EButton) findViewById(R.id.frmobras_mov_butImprimeNota);
		m_butImprimeNota.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Printing is offered only when an action or product still lacks a note number.
				if(Existe_Nota_em_Aberto()==true){
					VibraSounds.Play_Fail(mctx);
					final Alert alr2=new Alert(mctx);
					alr2.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int nralert, String key, String txtinfo, String tabela) {
							// Acts only when nralert is 1; key "1" is the PDF entry in the option
							// list below and passes true, any other key, such as "2", passes
							// false.
							if(nralert==1){
								if(key.equals("1")){
									MainMod.ImprimeNotaServico(mctx, m_pgDialog,m_obraServicos.id, "",true);
								}else{
									MainMod.ImprimeNotaServico(mctx, m_pgDialog,m_obraServicos.id, "",false);
								}
							}
						}
					});
					// Options are written as key:label pairs split by semicolons, and the keys are
					// what RetAlert compares.
					alr2.ShowSingleSelDialog("Nota de Serviço", "Continuar", "Cancelar", "1:PDF;2:Impressora;", "1");
				}else{
					VibraSounds.Play_Fail(mctx);
					Alert alr=new Alert(mctx);
					alr.ShowInfoAlert("Atenção", "Não tem lançamentos efetuados para imprimir!", "Ok").show();
				}
			}
		});

		// The text views must be bound before CarregaObra runs, because it clears them straight
		// away.
		m_txtCodigo=(TextView) findViewById(R.id.frmobras_mov_txtCodigo);
		m_txtCodigoMaq=(TextView) findViewById(R.id.frmobras_mov_txtCodigoMaq);
		m_txtDescricaoMaq=(TextView) findViewById(R.id.frmobras_mov_txtDescricaoMaq);
		m_txtDescricao=(TextView) findViewById(R.id.frmobras_mov_txtDescricao);
		m_txtObservacoes=(TextView) findViewById(R.id.frmobras_mov_txtObservacoes);
		
		m_obraServicos=CarregaObra();
	}
	
	/**
	 * Returns a new ObraServicos at once and fills it later on a single-use worker thread, so the
	 * caller gets the object before its fields are read. The views are cleared first on the
	 * calling thread, which must be the main thread because it touches views, and are refilled by
	 * a Runnable posted to the main looper after the query.
	 */
	private ObraServicos CarregaObra(){
		ObraServicos obr=new ObraServicos();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		
		m_txtCodigo.setText("");
		m_txtDescricao.setText("");
		m_txtDescricaoMaq.setText("");
		m_txtCodigoMaq.setText("");
		m_txtObservacoes.setText("");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try{
					DB_Obras db_obras=new DB_Obras(mctx, MainMod.DB_ObrasName);
					db_obras.open();
					MainMod.Attach_Empresa(mctx,db_obras);
					// Points m_obraServicos at the returned object, which the query fills below.
					m_obraServicos=obr;
					String[] param={m_id};
					// The left outer joins keep the note row even when its salesperson or machine
					// code has no match, leaving the joined columns null. The aliases keep the
					// joined names apart from ObrasServicos columns, so
					// getColumnIndex("Descricao") reads the note's own description.
					String sqlobr="Select ObrasServicos.*, TabVendedor.Descricao as DescVend, TabMaquinas.Ano as Maquina_Ano, TabMaquinas.Motor as Maquina_Motor, TabMaquinas.Descricao as Maquina_Descricao " +
					"from ObrasServicos " +
					" left outer join TabVendedor on ObrasServicos.Vendedor=TabVendedor.Codigo " +
					" left outer join TabMaquinas on ObrasServicos.Maquina=TabMaquinas.Codigo " +
					" where ObrasServicos.id=? ";
					Cursor CrsObras=db_obras.Database().rawQuery(sqlobr, param);
					if(CrsObras!=null){
						// Only the first row is read; an id with no row leaves obr unfilled.
						if(CrsObras.getCount()>0){
					      	if (CrsObras.moveToFirst()){
								obr.Codigo=CrsObras.getString(CrsObras.getColumnIndex("Codigo"));
								obr.id=CrsObras.getString(CrsObras.getColumnIndex("id"));
								obr.Descricao=CrsObras.getString(CrsObras.getColumnIndex("Descricao"));
								obr.Cliente=CrsObras.getString(CrsObras.getColumnIndex("Cliente"));
								obr.DesCliente=CrsObras.getString(CrsObras.getColumnIndex("DesCliente"));
								obr.TipoObra=CrsObras.getString(CrsObras.getColumnIndex("TipoObra"));
								obr.DataInicio=CrsObras.getString(CrsObras.getColumnIndex("DataInicio"));
								obr.DataPrevista=CrsObras.getString(CrsObras.getColumnIndex("DataPrevista"));
								obr.Maquina=CrsObras.getString(CrsObras.getColumnIndex("Maquina"));
								obr.MaquinaAno=CrsObras.getString(CrsObras.getColumnIndex("Maquina_Ano"));
								obr.MaquinaDescricao=CrsObras.getString(CrsObras.getColumnIndex("Maquina_Descricao"));
								obr.MaquinaMotor=CrsObras.getString(CrsObras.getColumnIndex("Maquina_Motor"));
								obr.Observacoes=CrsObras.getString(CrsObras.getColumnIndex("Observacoes"));
								obr.NumRequisicao=CrsObras.getString(CrsObras.getColumnIndex("NumRequisicao"));
								obr.AguardarRequisicao=CrsObras.getInt(CrsObras.getColumnIndex("AguardarRequisicao"));
								obr.Estado=CrsObras.getString(CrsObras.getColumnIndex("Estado"));
								obr.Responsavel=CrsObras.getString(CrsObras.getColumnIndex("Responsavel"));
								obr.Vendedor=CrsObras.getString(CrsObras.getColumnIndex("Vendedor"));
								obr.NomeVendedor=CrsObras.getString(CrsObras.getColumnIndex("DescVend"));
								m_obraServicos=obr;
							}
						}
						CrsObras.close();
						CrsObras=null;
					}
					db_obras.close();
				} catch(Exception ex){
					ex.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						//Editar dados Obra
						m_txtCodigo.setText(obr.Codigo);
						m_txtDescricao.setText(obr.Descricao);
						m_txtObservacoes.setText(obr.Observacoes);
						// Codes longer than 12 characters after trimming show the literal "S/COD"
						// in place of the code: a 13-character code shows "S/COD", while a
						// 12-character one is shown as is.
						if(obr.Maquina.trim().length()>12){
							m_txtCodigoMaq.setText("S/COD");
						}else{
							m_txtCodigoMaq.setText(obr.Maquina);
						}
						m_txtDescricaoMaq.setText(obr.MaquinaDescricao);
					}
				});
			}
		});
		// shutdown accepts no further tasks but lets the one queued task finish, after which the
		// thread ends; each call builds its own executor.
		executor.shutdown();
		// obr is usually returned before the worker has filled it; the posted view update reads
		// the same object.
		return(obr);
	}

	/**
	 * Runs on the calling thread and answers true when this id has an action in MovAcoes or a
	 * product in MovObras whose NumNota is null or empty. length(ifnull(NumNota,''))=0 treats NULL
	 * and '' alike, while a NumNota of ' ' has length 1 and counts as assigned. Both queries run
	 * even when the first one matches, and an exception keeps whatever result was set before it.
	 */
	private boolean TemAcoesOuProdutosLancados(){
		boolean RetVal=false;
		DB_Obras db_obras=new DB_Obras(mctx, MainMod.DB_ObrasName);
		try{
			db_obras.open();
			//Variável que tem em MEM o ID
			String[] param={m_id};
			Cursor CrsMovAcoes=db_obras.Database().rawQuery("Select * from MovAcoes where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", param);
			if(CrsMovAcoes!=null){
				RetVal=CrsMovAcoes.moveToFirst(); // Tem alguma ação lançada.
				CrsMovAcoes.close();
			}
			CrsMovAcoes=null;
			Cursor CrsMovObras=db_obras.Database().rawQuery("Select * from MovObras where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", param);
			if(CrsMovObras!=null){
				if(CrsMovObras.moveToFirst()==true){
					RetVal=true; //Tem algum produto lançado
				}
				CrsMovObras.close();
			}
			CrsMovObras=null;
		} catch(Exception ex){
		} finally {
			db_obras.close();
			db_obras=null;
		}
		return(RetVal);
	}
	
	/**
	 * For the same data it gives the same answer as TemAcoesOuProdutosLancados, but it skips the
	 * product query once an open action is found.
	 */
	private boolean Existe_Nota_em_Aberto(){
		//Esta função verifica se tem ações ou produtos lançados que ainda não tenham sido associados a nota de serviço.
		boolean RetVal=false;
		DB_Obras db_obras=new DB_Obras(mctx, MainMod.DB_ObrasName);
		try{
			db_obras.open();
			//Variável que tem em MEM o ID
			String[] param={m_id};
			Cursor CrsMovAcoes=db_obras.Database().rawQuery("Select * from MovAcoes where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", param);
			if(CrsMovAcoes!=null){
				RetVal=CrsMovAcoes.moveToFirst(); // Tem alguma ação lançada.
				CrsMovAcoes.close();
			}
			CrsMovAcoes=null;
			if(RetVal==false){
				// só verifica se não tiver nenhuma ação
				Cursor CrsMovObras=db_obras.Database().rawQuery("Select * from MovObras where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", param);
				if(CrsMovObras!=null){
					if((CrsMovObras.moveToFirst()==true)||(RetVal==true)){
						RetVal=true; //Tem algum produto lançado
					}
					CrsMovObras.close();
				}
				CrsMovObras=null;
			}
		} catch(Exception ex){
		} finally {
			db_obras.close();
			db_obras=null;
		}
		return(RetVal);
	}

	/**
	 * Decides on a worker thread whether the note can close and posts the outcome to the main
	 * looper as an ERunnable. Incomplete actions (completo null or 0) block closing before
	 * anything else is queried; otherwise closing needs at least one action or product without a
	 * note number. Example: one complete open action and no products give temacoes true,
	 * temprodutos false and podeencerrar true.
	 */
	private void VerificaEncerrar(){
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		executor.execute(new Runnable() {
			public void run() {
				String erros="";
				boolean podeencerrar=true;
				boolean temacoes=false;
				boolean temprodutos=false;
				boolean temincompletos=false;
				DB_Obras db_obras=new DB_Obras(mctx, MainMod.DB_ObrasName);
				try{
					db_obras.open();
					Cursor CrsMovAcoes=db_obras.Database().rawQuery("Select * from MovAcoes where id=? and ifnull(completo,0)=0 LIMIT 1", new String[]{m_id});
					if(CrsMovAcoes!=null){
						temincompletos=CrsMovAcoes.moveToFirst();
						podeencerrar=(temincompletos==false);
						CrsMovAcoes.close();
					}
					CrsMovAcoes=null;
					if(temincompletos==false){
						CrsMovAcoes=db_obras.Database().rawQuery("Select * from MovAcoes where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", new String[]{m_id});
						if(CrsMovAcoes!=null){
							temacoes=CrsMovAcoes.moveToFirst(); // Tem alguma ação lançada.
							CrsMovAcoes.close();
						}
						CrsMovAcoes=null;
						Cursor CrsMovObras=db_obras.Database().rawQuery("Select * from MovObras where id=? and length(ifnull(NumNota,''))=0 LIMIT 1", new String[]{m_id});
						if(CrsMovObras!=null){
							temprodutos=CrsMovObras.moveToFirst();
							CrsMovObras.close();
						}
						CrsMovObras=null;
						podeencerrar= (temacoes||temprodutos)&&(!temincompletos);
					}
				} catch(Exception ex){
					// getMessage can return null; ERunnable checks for null before showing it.
					erros=ex.getMessage();
					podeencerrar=false;
				} finally {
					db_obras.close();
				}
				ERunnable valid=new ERunnable(erros,podeencerrar,temacoes,temprodutos,temincompletos);
				handler.post(valid);
			}
		});
		executor.shutdown();
	}
	/**
	 * Carries the flags computed on the worker thread into the Runnable that runs on the main
	 * thread, where alerts and activities can be started.
	 */
	private class ERunnable implements Runnable {
		String merrors;
		boolean mpodeencerrar;
		boolean mtemacoes;
		boolean mtemprodutos;
		boolean mtemincompletos;
		
		public ERunnable(String errors, boolean podeencerrar, boolean temacoes, boolean temprodutos, boolean temincompletos){
			mtemacoes=temacoes;
			mtemprodutos=temprodutos;
			merrors=errors;
			mpodeencerrar=podeencerrar;
			mtemincompletos=temincompletos;
		}
		@Override
		public void run() {
			// Messages are checked in order: a read error first, then incomplete actions, then
			// missing products, then missing actions.
			if(mpodeencerrar==false){
				VibraSounds.Play_Fail(mctx);
				Alert alr2=new Alert(mctx);
				if(merrors!=null && merrors.length()>0){
					alr2.ShowInfoAlert("Atenção", merrors, "Ok").show();
				} else if(mtemincompletos==true){
					alr2.ShowInfoAlert("Atenção", "Não pode encerrar a nota porque existem ações incompletas!", "Ok").show();
				} else if(mtemprodutos==false){
					alr2.ShowInfoAlert("Atenção", "Não pode encerrar a nota porque não tem produtos lançados!", "Ok").show();
				} else if(mtemacoes==false){
					alr2.ShowInfoAlert("Atenção", "Não pode encerrar a nota porque não tem ações lançadas ou estão incompletas!", "Ok").show();
				}
			}else{
				// Passes the loaded note along; a RESULT_OK from that screen finishes this one in
				// onActivityResult.
				Intent it=frmObrasMov_Encerra.GetBaseIntent(mctx, m_id, m_obraServicos);
				startActivityForResult(it, MainMod.FRMOBRASMOV_ENCERRA);
			}
		}
	}
}
