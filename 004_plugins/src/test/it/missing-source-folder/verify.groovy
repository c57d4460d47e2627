assert new File(basedir, "build.log").text.contains("Error uploading the file from")
assert !new File(basedir, "localdev-it-bucket").exists()
