// Calls STFC_CONNECTION through the destination that SapConnectActionCodeI bound as "sap".
var f = sap.getRepository().getFunction('STFC_CONNECTION');
f.getImportParameterList().setValue('REQUTEXT', 'hello from JavaScript');
f.execute(sap);
f.getExportParameterList().getString('ECHOTEXT');
