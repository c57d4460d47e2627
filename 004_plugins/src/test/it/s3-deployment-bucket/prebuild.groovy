// starts the AWS stand-in with the bucket sql-artifacts and points this build's JVM at it (.mvn/jvm.config)
def folder = new File(basedir, "stand-in")
def java = new File(System.getProperty("java.home"), "bin/java").path
def process = new ProcessBuilder(java, "-cp", standInClasspath, "com.obnero.stubs.AwsStandIn", folder.path, "sql-artifacts")
        .redirectErrorStream(true).redirectOutput(new File(basedir, "stand-in.log")).start()
new File(basedir, "stand-in.pid").text = process.pid()
def settings = new File(folder, "jvm.config")
for (int i = 0; i < 120 && !settings.exists(); i++) {
    Thread.sleep(500)
}
new File(basedir, ".mvn").mkdirs()
new File(basedir, ".mvn/jvm.config").text = settings.text
return settings.exists()
