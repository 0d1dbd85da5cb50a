-- Seeds a PDB of the management database: the parameters of its cluster repository.
CREATE TABLE GIMR_PDB_PARAMS_TBL (
  PARAM_NAME  VARCHAR2(128) PRIMARY KEY,
  PARAM_VALUE VARCHAR2(4000),
  PARAM_TYPE  VARCHAR2(30));
