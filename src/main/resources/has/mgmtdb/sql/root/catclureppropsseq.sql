-- The sequence that numbers the PDBs of the cluster repositories.
CREATE SEQUENCE PDB_ID_SEQ START WITH 1 INCREMENT BY 1;
