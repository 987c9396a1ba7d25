-- Stand-in for the back office service: the sample data of a new store. One company (database EuroGestDemo),
-- one seller (user VEND1, seller 01, van warehouse V1), customers, products, taxes, document types,
-- stock, events, works and machines. Rows without BD belong to the company of ParamGeral.
INSERT INTO ServicoInfo (Versao) VALUES ('20240610');
INSERT INTO ParamGeral (BD, NomeEmpresa, CasaDec, CasaDecPreco, CasaDecQuant, ZerarClientes, Ano, Mes) VALUES ('EuroGestDemo', 'Distribuidora Demo, Lda', 2, 3, 2, 0, '2024', '06');
INSERT INTO ParamGeral_OutrosDados (ClassificaRGPD) VALUES (0);
INSERT INTO Actualiza (Versao) VALUES ('1.0');
INSERT INTO Utilizador (Codigo, Login) VALUES ('VEND1', 'vend1');
INSERT INTO UtilConfGeral (Utilizador, Armazem, DocAberto, ParaData, PedeConfirmaDoc, ClientesDiv) VALUES ('VEND1', 'V1', '1', '0', 1, '1');
INSERT INTO TabVendedor (Codigo, Descricao, Utilizador) VALUES ('01', 'João Silva', 'VEND1');
INSERT INTO ConfiguraExportVendedores (UtilAssoc, Vendedor, Armazem, VendaPronto, VendaCredito, DVendaCredito, GuiaRemessa, Encomenda, CredCli,
	LastGuiaTipo, LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID, BloqMovDepoisTransf, EliEncomendas, EliFacturas, EliRecibos)
	VALUES ('VEND1', '01', 'V1', 'FR', 'FT', 'NC', 'GT', 'EN', 'RC', '', '', '', '', 0, 1, 1, 1);
INSERT INTO Armazens (Codigo, Descricao) VALUES ('A1', 'Armazém central'), ('V1', 'Viatura 01');
INSERT INTO TabSituacao (Codigo, Descricao, Movimenta) VALUES ('A', 'Activo', 1), ('B', 'Bloqueado', 0);
INSERT INTO TabIva (Codigo, Descricao, Taxa, Incluido, Situacao) VALUES ('NOR', 'Taxa normal', 23, 0, 'A'), ('INT', 'Taxa intermédia', 13, 0, 'A'),
	('RED', 'Taxa reduzida', 6, 0, 'A'), ('ISE', 'Isento', 0, 0, 'A');
INSERT INTO TabMotivosIseIva (Codigo, Mencao) VALUES ('M07', 'Isento artigo 9.º do CIVA');
INSERT INTO TabPostal (Codigo, Descricao, RegistoServer) VALUES ('4000-001', 'PORTO', 1), ('4700-001', 'BRAGA', 1), ('1000-001', 'LISBOA', 1);
INSERT INTO TabFamCli (Codigo, Descricao) VALUES ('RET', 'Retalho'), ('HOR', 'Hotelaria');
INSERT INTO TabFamPro (Codigo, Descricao) VALUES ('BEB', 'Bebidas'), ('MER', 'Mercearia');
INSERT INTO TabGrupoPro (Codigo, Descricao) VALUES ('G1', 'Grupo 1');
INSERT INTO Clientes (Codigo, Descricao, Contribuinte, Morada, Local, CodPost, Pais, Telefone, Situacao, Familia, Vendedor, CondPag, Diversos, RegistoServer) VALUES
	('0000000001', 'Café Central', '501234567', 'Rua Direita, 10', 'Porto', '4000-001', 'PT', '222000001', 'A', 'HOR', '01', 30, '0', 1),
	('0000000002', 'Mercearia Braga', '502345678', 'Av. da Liberdade, 5', 'Braga', '4700-001', 'PT', '253000002', 'A', 'RET', '01', 0, '0', 1),
	('0000000003', 'Restaurante Lisboa', '503456789', 'Praça do Comércio, 1', 'Lisboa', '1000-001', 'PT', '213000003', 'A', 'HOR', '01', 60, '0', 1),
	('0000000009', 'Consumidor final', '999999990', '', 'Porto', '4000-001', 'PT', '', 'A', 'RET', '01', 0, '1', 1);
INSERT INTO Fornece (Codigo, Descricao, Contribuinte, Situacao) VALUES ('F001', 'Fornecedor Geral, SA', '504567890', 'A');
INSERT INTO Produtos (Codigo, Descricao, Situacao, Familia, Grupo, PrecoVenda1, PrecoVenda2, IvaTabVenda, IvaTaxaVenda, UnidadeVenda, Servico) VALUES
	('P001', 'Água mineral 1,5 L', 'A', 'BEB', 'G1', 0.45, 0.40, 'RED', 6, 'UN', '0'),
	('P002', 'Refrigerante lata 33 cl', 'A', 'BEB', 'G1', 0.80, 0.75, 'NOR', 23, 'UN', '0'),
	('P003', 'Café moído 250 g', 'A', 'MER', 'G1', 3.20, 3.00, 'RED', 6, 'UN', '0'),
	('P004', 'Bolacha sortida 500 g', 'A', 'MER', 'G1', 2.10, 1.95, 'INT', 13, 'UN', '0');
INSERT INTO ProdutosCodigosBarras (CodigoBarras, ProdutoBase, Quantidade, ActivaQuantidade) VALUES ('5600000000011', 'P001', 1, 0), ('5600000000028', 'P002', 1, 0);
INSERT INTO ProdutosExistencias (Armazem, Codigo, Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, QuantIni, QuantExiste) VALUES
	('V1', 'P001', '', '', '', '', '', '', '', '', '', '', 120, 120), ('V1', 'P002', '', '', '', '', '', '', '', '', '', '', 96, 96),
	('V1', 'P003', '', '', '', '', '', '', '', '', '', '', 40, 40), ('V1', 'P004', '', '', '', '', '', '', '', '', '', '', 30, 30),
	('A1', 'P001', '', '', '', '', '', '', '', '', '', '', 2000, 2000), ('A1', 'P002', '', '', '', '', '', '', '', '', '', '', 1500, 1500),
	('A1', 'P003', '', '', '', '', '', '', '', '', '', '', 600, 600), ('A1', 'P004', '', '', '', '', '', '', '', '', '', '', 400, 400);
INSERT INTO TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaCaixa, AfectaStk, TipoMovClassifica, GuiaTransp, Recibo, ControloHash, UltNumero, Situacao) VALUES
	('FT', 'Fatura', 'FC', 'D', '', 'S-', 'FT', 0, 0, 1, '0', 'A'),
	('FR', 'Fatura-recibo', 'FC', '', 'R+', 'S-', 'FR', 0, 0, 1, '0', 'A'),
	('NC', 'Nota de crédito', 'FC', 'C', '', 'S+', 'NC', 0, 0, 1, '0', 'A'),
	('GT', 'Guia de transporte', 'FC', '', '', 'S-', 'GT', 1, 0, 1, '0', 'A'),
	('EN', 'Encomenda de cliente', 'EN', '', '', '', 'NE', 0, 0, 0, '0', 'A'),
	('RC', 'Recibo', 'RC', 'C', 'R+', '', 'RC', 0, 1, 1, '0', 'A');
INSERT INTO TabTipoMovSeriesAT (Tipo, Ano) VALUES ('FT', '2024'), ('FR', '2024'), ('NC', '2024'), ('GT', '2024'), ('RC', '2024');
INSERT INTO PagaComo (Codigo, Descricao) VALUES ('NU', 'Numerário'), ('MB', 'Multibanco'), ('MBW', 'MB WAY');
INSERT INTO ECU4_EPagamentos_Configura (Chave, Provider, Payment_Timeout_Secs_SIBS, Payment_Timeout_Secs_IFTP, Lista_PagaComo, Lista_TipoMov, DevolucaoNaEliminacao)
	VALUES ('', 1, 60, 60, 'MBW', 'FR;RC', 0);
INSERT INTO ConfigSIBS (Entidade, SubEntidade) VALUES ('12345', '001');
INSERT INTO TabCAE (Codigo, Descricao, CAEPrinc) VALUES ('46390', 'Comércio por grosso não especializado de produtos alimentares', 1);
INSERT INTO Tbc_Config (ActivaTabaco, ValidaQuant) VALUES (0, 0);
INSERT INTO ConfigObras (MaquinaObrigatorio) VALUES (0);
INSERT INTO ObrasMovSer (UltNumNota) VALUES ('0');
INSERT INTO TabTipoObra (Codigo, Descricao) VALUES ('MAN', 'Manutenção'), ('REP', 'Reparação');
INSERT INTO TabFasesObra (Codigo, Descricao) VALUES ('F1', 'Diagnóstico'), ('F2', 'Execução');
INSERT INTO TabAutos (Codigo, Descricao) VALUES ('AU1', 'Auto 1');
INSERT INTO TabSeccoesObra (Codigo, Descricao, Facturavel) VALUES ('S1', 'Oficina', '1');
INSERT INTO TabEstadosObras (Codigo, Descricao, Aplicacao) VALUES ('AB', 'Aberta', ''), ('FE', 'Fechada', '');
INSERT INTO TabResponsaveis (Codigo, Descricao) VALUES ('R1', 'Carlos Técnico');
INSERT INTO TabAcoes (Codigo, Descricao, KmRegista, RegistaGPS, ProcEncerra) VALUES ('DES', 'Deslocação', 1, 0, 0), ('INT', 'Intervenção', 0, 0, 1);
INSERT INTO TabZonas (Codigo, Descricao) VALUES ('Z1', 'Norte');
INSERT INTO TabMaquinas (Codigo, Descricao, Marca, Modelo, Motor, Ano, RegistoLocal) VALUES
	('000101', 'Máquina de café 2 grupos', 'Expresso', 'E2', 'MT-2201', '2019', 0), ('000102', 'Arca congeladora', 'Frio', 'AC400', 'CP-400', '2021', 0);
INSERT INTO ObrasServicos (id, Codigo, Descricao, Cliente, DesCliente, DataInicio, Vendedor, TipoObra, Maquina, Estado, Zona, RegistoLocal) VALUES
	('000501', '000501', 'Manutenção anual', '0000000001', 'Café Central', '2024-05-02', '01', 'MAN', '000101', 'AB', 'Z1', 0),
	('000502', '000502', 'Reparação do compressor', '0000000003', 'Restaurante Lisboa', '2024-05-20', '01', 'REP', '000102', 'AB', 'Z1', 0);
INSERT INTO MovObras (id, Obra, Data, Armazem, Produto, DescricaoProduto, Quantidade, TipoLancamento, Enviado) VALUES
	('000501', '000501', '2024-05-02', 'V1', 'P003', 'Café moído 250 g', 2, 'S', 1),
	('000502', '000502', '2024-05-21', 'V1', 'P002', 'Refrigerante lata 33 cl', 6, 'S', 1);
INSERT INTO Obras (NumObra, Descricao, Cliente) VALUES ('000501', 'Manutenção anual', '0000000001'), ('000502', 'Reparação do compressor', '0000000003');
INSERT INTO ConfigEventos (ControloAgenda, HoraIniAlmoco, HoraFimAlmoco) VALUES (0, '12:30', '14:00');
INSERT INTO TabEventos (Codigo, Assunto, Descricao, CliFor, Entidade, DataEvento, HoraEvento, DataAviso, HoraAviso, Utilizador, UtilizadorAviso, UtilizadorCriacao, Executado, Avisou) VALUES
	('EV0001', 'Visita', 'Apresentar a nova tabela de preços', 'C', '0000000001', '2024-07-01', '10:00', '2024-07-01', '09:30', 'VEND1', 'VEND1', 'ADMIN', 0, 0),
	('EV0002', 'Cobrança', 'Recolher o pagamento da fatura em atraso', 'C', '0000000003', '2024-07-03', '15:00', '2024-07-03', '14:30', 'VEND1', 'VEND1', 'ADMIN', 0, 0);
-- Customers, receipts and events: valid VAT numbers, countries, customer groups and subfamilies, the seller's access
-- to the customer file and the receipts' assignment rule, the receipt's module and its early-payment discount type,
-- the document types' effects as the app reads them (D+, C+, NA), open invoices.
UPDATE Clientes SET Contribuinte = CASE Codigo WHEN '0000000001' THEN '501234560' WHEN '0000000002' THEN '502345675' ELSE '503456780' END
	WHERE Codigo IN ('0000000001', '0000000002', '0000000003');
UPDATE Clientes SET Email = 'geral@cafecentral.pt', Site = 'www.cafecentral.pt' WHERE Codigo = '0000000001';
INSERT INTO TabPais (Codigo, Descricao) VALUES ('PT', 'Portugal'), ('ES', 'Espanha');
INSERT INTO TabGrupoCli (Codigo, Descricao) VALUES ('G1', 'Clientes nacionais');
INSERT INTO TabSubFamCli (Codigo, Descricao) VALUES ('S1', 'Geral');
UPDATE UtilConfGeral SET AcessoFichaCliente = 1, ObrigaAtribuir = 1 WHERE Utilizador = 'VEND1';
INSERT INTO TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaCaixa, AfectaStk, TipoMovClassifica, GuiaTransp, Recibo, ControloHash, UltNumero, Situacao, MotivoIseIVA) VALUES
	('DPP', 'Desconto de pronto pagamento', 'FC', 'C', '', '', 'NC', 0, 0, 1, '0', 'A', '');
UPDATE TabTipoMov SET TipoDesconto = 'DPP', Modulo = 'CL' WHERE Codigo = 'RC';
UPDATE TabTipoMov SET AfectaCli = CASE AfectaCli WHEN 'D' THEN 'D+' WHEN 'C' THEN 'C+' ELSE 'NA' END, AfectaCaixa = CASE AfectaCaixa WHEN '' THEN 'NA' ELSE AfectaCaixa END,
	AfectaStk = CASE AfectaStk WHEN '' THEN 'NA' ELSE AfectaStk END, AfectaBan = 'NA', AfectaFor = 'NA';
INSERT INTO TabTipoMovSeriesAT (Tipo, Ano) VALUES ('DPP', '2024');
INSERT INTO MovCliente (Tipo, Numero, Ano, Codigo, Descricao, Contribuinte, Data, DataVenc, Valor, Iva, TotalDoc, SaldoDoc, Afecta, Estado, DescontoPP,
	Modulo, TipoMovClassifica, Vendedor, Utilizador, NumDocAT, RegistoServer) VALUES
	('FT', '7', '2024', '0000000001', 'Café Central', '501234560', '2024-05-10', '2024-06-09', 100, 23, 123, 123, 'D+', 'N', 2, 'FC', 'FT', '01', 'VEND1', 'FT 2024/7', 1),
	('FT', '9', '2024', '0000000001', 'Café Central', '501234560', '2024-05-20', '2024-06-19', 50, 11.5, 61.5, 61.5, 'D+', 'N', 2, 'FC', 'FT', '01', 'VEND1', 'FT 2024/9', 1),
	('FT', '8', '2024', '0000000003', 'Restaurante Lisboa', '503456780', '2024-05-15', '2024-07-14', 200, 46, 246, 146, 'D+', 'N', 0, 'FC', 'FT', '01', 'VEND1', 'FT 2024/8', 1);
-- Events as the app writes them: users to notify as a list ending in ';', S/N flags; the agenda refuses collisions.
UPDATE TabEventos SET UtilizadorAviso = UtilizadorAviso || ';', Executado = 'N', InibirMensagens = 'N', TempoPrevisto = 0, Produto = '', NumObra = '',
	ObservaEXE = '', DataRegisto = '2024-06-20';
UPDATE ConfigEventos SET ControloAgenda = 2;
