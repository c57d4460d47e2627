def sql = new File(basedir, "localdev-deployments/snapshots/com/example/it/sql-snapshot/1.0-SNAPSHOT/sql-snapshot-1.0-SNAPSHOT/sql")
assert new File(sql, "note.sql").text.contains("create table note")
