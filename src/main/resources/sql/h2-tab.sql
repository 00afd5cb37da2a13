-- For H2 standing in for Oracle only: Oracle's TAB view of the user's tables, which Xtrans reads
-- to find out whether a table exists. Run after the schema; not part of the Oracle schema.
CREATE VIEW tab AS SELECT table_name tname FROM information_schema.tables WHERE table_schema='PUBLIC';
