ProcessHandle.of(Long.parseLong(new File(basedir, "stand-in.pid").text)).ifPresent { it.destroy() }
def sql = new File(basedir, "stand-in/buckets/sql-artifacts/releases/com/example/it/sql-s3/2.0.0/sql-s3-2.0.0/sql/s3.sql")
assert sql.text.contains("create table s3_item")
