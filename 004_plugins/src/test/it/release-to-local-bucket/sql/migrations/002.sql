alter table item add column name text;
