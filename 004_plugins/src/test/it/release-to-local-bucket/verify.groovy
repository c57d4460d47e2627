def sql = new File(basedir, "localdev-it-bucket/releases/com/example/it/sql-release/1.0.0/sql-release-1.0.0/sql")
assert new File(sql, "create.sql").text.contains("create table item")
assert new File(sql, "migrations/002.sql").text.contains("alter table item")
