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
INSERT INTO TabPais (Codigo, Descricao) VALUES ('PT', 'Portugal'), ('ES', 'Espanha');
INSERT INTO TabUnidades (Codigo, Descricao) VALUES ('UN', 'Unidade'), ('CX', 'Caixa');
-- taxpayer numbers with a valid check digit, so choosing a customer shows no warning
UPDATE Clientes SET Contribuinte = '501234560' WHERE Codigo = '0000000001';
UPDATE Clientes SET Contribuinte = '502345675' WHERE Codigo = '0000000002';
UPDATE Clientes SET Contribuinte = '503456780' WHERE Codigo = '0000000003';
UPDATE Fornece SET Contribuinte = '504567896' WHERE Codigo = 'F001';
-- the pictures of the touch sale's buttons (Img, and ImgHi when pressed): a solid square with the name
UPDATE TabGrupoPro SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C544500897BFFFFFFA5116AA30000005249444154785E6360187980F10788E4676060E60031981918D818BF197FF8C1CCC0CCFCCF7B7B07CB9EFF4C0C1607C06A99181E403431412820E32F03830388C1CCF0E6484596D5A49D100E8A1A1863D80300CAA60FBD06B9E7740000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445005F56FFFFFFF1FC97B90000005249444154785E6360187980F10788E4676060E60031981918D818BF197FF8C1CCC0CCFCCF7B7B07CB9EFF4C0C1607C06A99181E403431412820E32F03830388C1CCF0E6484596D5A49D100E8A1A1863D80300CAA60FBD06B9E7740000000049454E44AE426082' WHERE Codigo = 'G1';
UPDATE TabFamPro SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54451E88E5FFFFFFFC32B66F0000006349444154785E636018418099B1E100030313FF010897E9EF0286FF0D4006234F6813DF3C1386BF2C0C4C0EDFEA1917ED62624E166060F8C3F08099F5DFB2C90ED2BEFE2C0CFF05C418586B199818FE02A518581818F93729F1CDB390B90B337E2402007C88161682B840B60000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445155FA0FFFFFF01EA4DEA0000006349444154785E636018418099B1E100030313FF010897E9EF0286FF0D4006234F6813DF3C1386BF2C0C4C0EDFEA1917ED62624E166060F8C3F08099F5DFB2C90ED2BEFE2C0CFF05C418586B199818FE02A518581818F93729F1CDB390B90B337E2402007C88161682B840B60000000049454E44AE426082' WHERE Codigo = 'BEB';
UPDATE TabFamPro SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445EF6C00FFFFFF1E09ACC60000004C49444154785E636018A9408281894D02C264625400512F1818D98DD66DBF5DF5829581EDB699C119690903260686030C060F180F30B289BED69A78AB419489E1DF87777B1280C2A380810100169012199F9DA7840000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445A74B00FFFFFF8EE3D7D30000004C49444154785E636018A9408281894D02C264625400512F1818D98DD66DBF5DF5829581EDB699C119690903260686030C060F180F30B289BED69A78AB419489E1DF87777B1280C2A380810100169012199F9DA7840000000049454E44AE426082' WHERE Codigo = 'MER';
UPDATE Produtos SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54450288D1FFFFFFF76F1B790000008649444154785E6360188A800F4231211832084928F801A198607C2646163411168607ECD3E7D9B037B230317124CC6368600449393030B43830316CE07FC0C0D0C0C0C4C208525A03D30514612800D28C4F189838803C1060E668B07DF17FFECFB72035071EFF976060E1FF62B2E07D03B32B485A0E4400A538600CF63D50C60FA81B87300000031E1A3F88E9135A0000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445015F92FFFFFFC38F3D4D0000008649444154785E6360188A800F4231211832084928F801A198607C2646163411168607ECD3E7D9B037B230317124CC6368600449393030B43830316CE07FC0C0D0C0C0C4C208525A03D30514612800D28C4F189838803C1060E668B07DF17FFECFB72035071EFF976060E1FF62B2E07D03B32B485A0E4400A538600CF63D50C60FA81B87300000031E1A3F88E9135A0000000049454E44AE426082' WHERE Codigo = 'P001';
UPDATE Produtos SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C5445C62828FFFFFFF65F81600000006E49444154785E6360183180FD03031FC3010606A6FF1E0C5C60113609060910CDC826A4C26410FA3680898141EB1613F3010626068558860F6C0718581877F083D532FD7738086130BC0051CC4006C34206865F0E40C697BB0C0C7F1DC0D24060009202021618E37F024C6AD80100C5D513BF5C60C9190000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54458A1C1CFFFFFFA52D3AC70000006E49444154785E6360183180FD03031FC3010606A6FF1E0C5C60113609060910CDC826A4C26410FA3680898141EB1613F3010626068558860F6C0718581877F083D532FD7738086130BC0051CC4006C34206865F0E40C697BB0C0C7F1DC0D24060009202021618E37F024C6AD80100C5D513BF5C60C9190000000049454E44AE426082' WHERE Codigo = 'P002';
UPDATE Produtos SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54456D4C41FFFFFFAF1809490000008449444154785E6360188E809D818941FE0003E30710434181818D818F819921B2E4030BEBAB274C0C150F806A4E3030313230FC9328F80354F3819191819119C86060E0C8987401C4F8CFC0C0B2A30124F28381A10224C208369B894180E90403436303D37FA86D4C0C1D0A1C0C7F1C818CE3FB0C18FED901190FEEFF60F80F53308C0100F19A1D6AEBC716BE0000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54454C352DFFFFFFE6DA15DF0000008449444154785E6360188E809D818941FE0003E30710434181818D818F819921B2E4030BEBAB274C0C150F806A4E3030313230FC9328F80354F3819191819119C86060E0C8987401C4F8CFC0C0B2A30124F28381A10224C208369B894180E90403436303D37FA86D4C0C1D0A1C0C7F1C818CE3FB0C18FED901190FEEFF60F80F53308C0100F19A1D6AEBC716BE0000000049454E44AE426082' WHERE Codigo = 'P003';
UPDATE Produtos SET Img = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54456A1B9AFFFFFFC97B14B20000005749444154785E6360184180B1818187818189FF0184CBF437002ACEA37A60DA1F2E1379461EF567F9761D22E798983730FC60DBF70FAC869F8181F90013501D2790E1006230FC720032390F949C96647DB51C62C8C8040076AC13B4FDB17FFE0000000049454E44AE426082', ImgHi = X'89504E470D0A1A0A0000000D494844520000004000000040010300000090A7E39D00000006504C54454A126BFFFFFFFD1D02370000005749444154785E6360184180B1818187818189FF0184CBF437002ACEA37A60DA1F2E1379461EF567F9761D22E798983730FC60DBF70FAC869F8181F90013501D2790E1006230FC720032390F949C96647DB51C62C8C8040076AC13B4FDB17FFE0000000049454E44AE426082' WHERE Codigo = 'P004';
-- the series' AT validation codes (also this year's), a bonus, another tax, a tabled discount, a lot's price
UPDATE TabTipoMovSeriesAT SET CodigoValidacao='AAJF' || Tipo || '24';
INSERT INTO TabTipoMovSeriesAT (Tipo, Ano, CodigoValidacao) SELECT Tipo, strftime('%Y', 'now'), 'BBJF' || Tipo || substr(strftime('%Y', 'now'), 3) FROM TabTipoMovSeriesAT
	WHERE Ano='2024' AND strftime('%Y', 'now')<>'2024';
UPDATE TabIva SET MotivoIseIva='M07' WHERE Codigo='ISE';
INSERT INTO TabBonus (Codigo, Produto, Cliente, DataInicial, DataFinal, ProdutoBonus, AplicaPercDeduz) VALUES ('B001', 'P001', '', '', '', 'P001', 0);
INSERT INTO TabBonusPatamares (Codigo, Quantidade, Bonus) VALUES ('B001', 12, 1), ('B001', 24, 3);
INSERT INTO ImpostosConfig (Codigo, Descricao, ExclusaoNoMov, ImpTotal, Incid_Iliquido, Incid_Desconto, ValorResulSujeitoIva, CalculaPrecoZero,
	ConvertePV1, ConvertePV2, ConvertePV3, ConvertePV4, MotivoIseIva, ActUPC) VALUES ('IABA', 'Imposto sobre bebidas açucaradas', 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, '', 0);
INSERT INTO ProdutosImpostos (Produto, Codigo, ValorUnitario, Factor1, Factor2, Factor3, UltValorComIVA) VALUES ('P002', 'IABA', 0.033, 0, 0, 0, 0);
INSERT INTO TabDescontosTabelados (Codigo, Descricao, Desconto1, Desconto2, Desconto3) VALUES ('DT1', 'Hotelaria', 5, 2, 0);
INSERT INTO TabProdutoLotePreco (Produto, Lote, Preco) VALUES ('P003', 'L2406', 3.10);
UPDATE Obras SET Maquina=(SELECT Maquina FROM ObrasServicos WHERE ObrasServicos.Codigo=Obras.NumObra);
UPDATE Produtos SET SAFT_SerialNumber='', SAFT_SerialNumberT='';
UPDATE TabEventos SET Executado=CASE Executado WHEN '1' THEN 'S' ELSE 'N' END, InibirMensagens='N';
UPDATE TabEventos SET UtilizadorAviso=UtilizadorAviso || ';' WHERE UtilizadorAviso NOT LIKE '%;';
INSERT INTO Utilizador (Codigo, Login) VALUES ('ADMIN', 'admin');
-- the default stock location is "0", as the app takes it when a product has no other (CTabProdutos.getUltimaLocalizacao)
UPDATE ProdutosExistencias SET Localizacao='0' WHERE Localizacao='';
-- sales take stock out (S+), credit notes bring it back (S-), as the app reads AfectaStk
UPDATE TabTipoMov SET AfectaStk=CASE AfectaStk WHEN 'S-' THEN 'S+' WHEN 'S+' THEN 'S-' ELSE AfectaStk END;
-- service notes are numbered <seller>nnnnnn (frmObrasMov_Encerra): the user's seller and the last note
UPDATE UtilConfGeral SET VendedorUtil='01';
UPDATE TabAcoes SET HoraFracoes=0.5, RegistaGPS=(Codigo='DES');
UPDATE ObrasMovSer SET UltNumNota='01000040';
-- tobacco traceability: on, reads checked against the invoiced quantities; the seller's and a customer's
-- economic operator and installation, the events, invoices read for the customer, a tobacco product and its pack code
UPDATE Tbc_Config SET ActivaTabaco=1, ValidaQuant=1;
INSERT INTO Tbc_EventType (Codigo, Descricao, DescricaoAbreviada, Facturacao, Prioridade) VALUES ('EIV', 'Emissão de fatura', 'Fatura', 1, 1),
	('ERP', 'Devolução de produtos', 'Devolução', 0, 2);
INSERT INTO Tbc_TabTipoMov (Tipo, Evento1, Evento2) VALUES ('FT', 'EIV', '');
INSERT INTO Tbc_RegistosEO (EO_Cliente, EO_ID, EO_Name1) VALUES ('', 'EOPT00000001', 'Distribuidora Demo, Lda'), ('0000000002', 'EOPT00000002', 'Mercearia Braga');
INSERT INTO Tbc_RegistosInst (EO_Cliente, F_ID, Identifica, F_Address, TipoRegisto, F_ClienteArm) VALUES
	('', 'FIPT00000001', 'Armazém central', 'Porto', 'Instalação', ''), ('0000000002', 'FIPT00000002', 'Loja', 'Braga', 'Instalação', '0000000002');
INSERT INTO Produtos (Codigo, Descricao, Situacao, Familia, Grupo, PrecoVenda1, PrecoVenda2, IvaTabVenda, IvaTaxaVenda, UnidadeVenda, Servico, Tabaco) VALUES
	('P005', 'Cigarros Demo, maço de 20', 'A', 'MER', 'G1', 5.20, 5.00, 'NOR', 23, 'UN', '0', '1');
INSERT INTO ProdutosCodigosBarras (CodigoBarras, ProdutoBase, Quantidade, ActivaQuantidade) VALUES ('05600000000509', 'P005', 1, 0);
INSERT INTO ProdutosExistencias (Armazem, Codigo, Localizacao, QuantIni, QuantExiste) VALUES ('V1', 'P005', '0', 50, 50);
-- Customers, receipts and events: valid VAT numbers, countries, customer groups and subfamilies, the seller's access
-- to the customer file and the receipts' assignment rule, the receipt's module and its early-payment discount type,
-- the document types' effects as the app reads them (D+, C+, NA), open invoices.
UPDATE Clientes SET Contribuinte = CASE Codigo WHEN '0000000001' THEN '501234560' WHEN '0000000002' THEN '502345675' ELSE '503456780' END
	WHERE Codigo IN ('0000000001', '0000000002', '0000000003');
UPDATE Clientes SET Email = 'geral@cafecentral.pt', Site = 'www.cafecentral.pt' WHERE Codigo = '0000000001';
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
UPDATE TabEventos SET UtilizadorAviso = CASE WHEN UtilizadorAviso LIKE '%;' THEN UtilizadorAviso ELSE UtilizadorAviso || ';' END, Executado = 'N', InibirMensagens = 'N', TempoPrevisto = 0, Produto = '', NumObra = '',
	ObservaEXE = '', DataRegisto = '2024-06-20';
UPDATE ConfigEventos SET ControloAgenda = 2;
-- sales documents: each type's effect on the client, the cash and the stock (D+ debit, D- credit note, S+ paid or out of stock, NA none),
-- a cash payment type for the VOLTA refunds, the fields the seller may edit on a line
UPDATE TabTipoMov SET AfectaCli = 'D+', AfectaCaixa = 'NA', AfectaStk = 'S+' WHERE Codigo = 'FT';
UPDATE TabTipoMov SET AfectaCli = 'S+', AfectaStk = 'S+' WHERE Codigo = 'FR';
UPDATE TabTipoMov SET AfectaCli = 'D-', AfectaCaixa = 'NA', AfectaStk = 'S-', Devolucao = 1 WHERE Codigo = 'NC';
UPDATE TabTipoMov SET AfectaCli = 'NA', AfectaCaixa = 'NA', AfectaStk = 'S+' WHERE Codigo = 'GT';
UPDATE TabTipoMov SET AfectaCli = 'NA', AfectaCaixa = 'NA', AfectaStk = 'NA', Modulo = 'EC' WHERE Codigo = 'EN';
INSERT INTO TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaCaixa, AfectaBan, AfectaStk, UltNumero, Situacao) VALUES
	('PV', 'Pagamento de VOLTA', 'CA', 'NA', 'P+', 'NA', 'NA', '0', 'A');
UPDATE ConfiguraExportVendedores SET TipoCaixa = 'PV' WHERE UtilAssoc = 'VEND1';
UPDATE UtilConfGeral SET ParaQuant = '1', ParaPreco = '1', ParaDesc1 = '1', ParaDesc2 = '1', ParaDesc3 = '1', ParaIva = '1',
	ParaUniVenda = '1', ParaObsLin = 1 WHERE Utilizador = 'VEND1';
INSERT INTO Localizacao (Codigo, Descricao) VALUES ('0', 'Geral');
UPDATE Clientes SET PagaComo = 'NU';
-- rounding (type 1 normal, 2 decimals) of the company's client and cash values, copied to each client as the back office does
UPDATE ParamGeral SET CliArreValor = 1, CliArreIva = 1, CliArreDesc = 1, CliArreMerLin = 1, CliArreDescLin = 1, CliArreIvaLin = 1, CliArreMerGeral = 1, CliArreDescGeral = 1, CliArreIvaGeral = 1, CliArreTotalGeral = 1,
	CliDecValor = 2, CliDecIva = 2, CliDecDesc = 2, CliDecMerLin = 2, CliDecDescLin = 2, CliDecIvaLin = 2, CliDecMerGeral = 2, CliDecDescGeral = 2, CliDecIvaGeral = 2, CliDecTotalGeral = 2,
	CaiArreMerLin = 1, CaiArreDescLin = 1, CaiArreIvaLin = 1, CaiArreMerGeral = 1, CaiArreDescGeral = 1, CaiArreIvaGeral = 1, CaiArreTotalGeral = 1, CaiDecMerLin = 2, CaiDecDescLin = 2, CaiDecIvaLin = 2, CaiDecMerGeral = 2, CaiDecDescGeral = 2, CaiDecIvaGeral = 2, CaiDecTotalGeral = 2;
UPDATE Clientes SET ArreValor = 1, ArreIva = 1, ArreDesc = 1, ArreMerLin = 1, ArreDescLin = 1, ArreIvaLin = 1, ArreMerGeral = 1, ArreDescGeral = 1, ArreIvaGeral = 1, ArreTotalGeral = 1,
	DecValor = 2, DecIva = 2, DecDesc = 2, DecMerLin = 2, DecDescLin = 2, DecIvaLin = 2, DecMerGeral = 2, DecDescGeral = 2, DecIvaGeral = 2, DecTotalGeral = 2;
UPDATE Armazens SET Carga_ArmazemDescricao = Descricao, Carga_Morada = 'Zona Industrial, Lote 4', Carga_Localidade = 'Porto', Carga_CodPostal = '4000-001',
	Carga_Pais = 'PT';
UPDATE TabTipoMov SET Vias = 1;
-- a client over its debit limit: Mercearia Braga's current account is controlled up to 50 and it owes an invoice of 80
UPDATE Clientes SET ControlaContaCorrente = 1, LimiteCredito = 50 WHERE Codigo = '0000000002';
INSERT INTO MovCliente (Tipo, Numero, Ano, Codigo, Descricao, Contribuinte, Data, DataVenc, Valor, Iva, TotalDoc, SaldoDoc, Afecta, Estado,
	Modulo, TipoMovClassifica, Vendedor, Utilizador, NumDocAT, RegistoServer) VALUES
	('FT', '12', '2024', '0000000002', 'Mercearia Braga', '502345675', '2024-05-25', '2024-06-24', 65.04, 14.96, 80, 80, 'D+', 'N', 'FC', 'FT', '01', 'VEND1', 'FT 2024/12', 1);
-- a picture of the touch sale (ImgAux): with pictures and "Importar imagens" the menu shows Faturação Touch
INSERT INTO ImgAux (Chave, Img, ImgHi) SELECT 'CLI', Img, ImgHi FROM TabFamPro WHERE Codigo = 'MER';
-- the products' flags the app reads as '0'/'1' (references, cubage, other units)
UPDATE Produtos SET Referencia = '0', Cubicagem = '0', OutUnidades = '0';
-- the company's taxpayer number, printed in the documents' QR code (field A)
UPDATE ParamGeral SET ContribuinteEmpresa = '500000000';
-- the products are goods, not carriage ("0"), so the stock map lists them
UPDATE Produtos SET Portes = '0';
-- the stock top-up's guide is loaded at the warehouse the stock leaves: the user's origin warehouse, the central one
UPDATE UtilConfGeral SET ArmazemOrigem = 'A1' WHERE Utilizador = 'VEND1';
-- the worksheet (Folha de Obra) a service note with materials issues: the seller's type, signed, with its series' AT codes
INSERT INTO TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaCaixa, AfectaBan, AfectaFor, AfectaStk, TipoMovClassifica, GuiaTransp, Recibo, ControloHash,
	UltNumero, Situacao, Vias) VALUES ('FO', 'Folha de obra', 'FC', 'NA', 'NA', 'NA', 'NA', 'NA', 'FO', 0, 0, 1, '0', 'A', 1);
INSERT INTO TabTipoMovSeriesAT (Tipo, Ano, CodigoValidacao) SELECT 'FO', Ano, replace(CodigoValidacao, 'GT', 'FO') FROM TabTipoMovSeriesAT WHERE Tipo = 'GT';
UPDATE UtilConfGeral SET VendedorFObra = 'FO' WHERE Utilizador = 'VEND1';
