/*
 * Routes object reads and writes either to a folder on disk or to S3, chosen on each call by
 * isLocalBucket from the bucket name. A local bucket becomes a directory named after the bucket,
 * relative to the working directory, and each key becomes a path under it. Remote calls all go
 * through one client, built on first use and then shared. Local IO failures are thrown as
 * RuntimeException, except in upload, which logs them and returns false. A missing remote object
 * in getStreamForPath becomes FileNotFoundException, so callers handle both kinds of bucket alike.
 */
package com.obnero.aws.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.obnero.aws.configuration.ConfigurationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the objects of a bucket. A local bucket (its name starts with
 * {@link ConfigurationContext#LOCAL_DEV_PREFIX}) is the folder of that name in the working directory,
 * any other bucket is read and written through S3.
 */
public class S3FileHelper {

  private static final Logger logger = LogManager.getLogger(S3FileHelper.class);
  /**
   * Built on first use by getS3Client and reused after that; it is read only through that
   * synchronized method, so concurrent first calls still create a single client.
   */
  private static AmazonS3 s3Client;

  public static boolean isLocalBucket(String bucket) {
    // A null bucket counts as remote and is passed on to the S3 client.
    return bucket != null && bucket.startsWith(ConfigurationContext.LOCAL_DEV_PREFIX);
  }

  private static synchronized AmazonS3 getS3Client() {
    if (s3Client == null) {
      // defaultClient takes the region and credentials from the SDK's default provider chains.
      s3Client = AmazonS3ClientBuilder.defaultClient();
    }
    return s3Client;
  }

  private static File getLocalFile(String bucket, String path) {
    // The bucket name is used as a relative directory, so bucket B and path a/b.json resolve to
    // ./B/a/b.json under the process's working directory.
    return new File(bucket, path);
  }

  public static void putContentForPath(String bucket, String path, String content) {
    if (isLocalBucket(bucket)) {
      try {
        // writeStringToFile creates missing parent folders and replaces any existing file.
        FileUtils.writeStringToFile(getLocalFile(bucket, path), content, StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      getS3Client().putObject(bucket, path, content);
    }
  }

  public static boolean doesObjectExist(String bucket, String path) {
    if (isLocalBucket(bucket)) {
      // isFile is false both for a missing file and for a directory at that path.
      return getLocalFile(bucket, path).isFile();
    }
    return getS3Client().doesObjectExist(bucket, path);
  }

  /**
   * @throws FileNotFoundException when the object does not exist
   */
  public static InputStream getStreamForPath(String bucket, String path) throws FileNotFoundException {
    if (isLocalBucket(bucket)) {
      // FileInputStream throws FileNotFoundException for a missing file, matching the 404 mapping
      // of the remote branch; the caller owns and must close the returned stream.
      return new FileInputStream(getLocalFile(bucket, path));
    }
    try {
      return getS3Client().getObject(bucket, path).getObjectContent();
    } catch (AmazonS3Exception e) {
      // Only a 404 becomes FileNotFoundException; access errors and every other status are
      // rethrown unchanged.
      if (e.getStatusCode() == 404) {
        throw new FileNotFoundException(String.format("s3://%s/%s", bucket, path));
      }
      throw e;
    }
  }

  public static void moveFile(String bucket, String fromPath, String toPath) {
    if (isLocalBucket(bucket)) {
      try {
        File toFile = getLocalFile(bucket, toPath);
        // Files.move does not create missing directories, so the destination's parent folders are
        // made first; REPLACE_EXISTING overwrites a file already at the target.
        toFile.getParentFile().mkdirs();
        Files.move(getLocalFile(bucket, fromPath).toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      // S3 has no move, so the object is copied and then deleted. If the copy throws, nothing is
      // deleted; if the delete throws, the object exists under both keys.
      getS3Client().copyObject(bucket, fromPath, bucket, toPath);
      getS3Client().deleteObject(bucket, fromPath);
    }
  }

  /**
   * Uploads the files of a folder under the key prefix
   * @return true when every file was uploaded
   */
  public static boolean upload(String bucket, String keyPrefix, boolean includeSubdirectories, File folder) {
    if (!folder.isDirectory()) {
      logger.error(String.format("%s is not a folder", folder));
      return false;
    }
    if (isLocalBucket(bucket)) {
      try {
        // A null directory filter makes listFiles stay in the top folder, while TrueFileFilter
        // descends into every subfolder.
        for (File file : FileUtils.listFiles(folder, TrueFileFilter.INSTANCE, includeSubdirectories ? TrueFileFilter.INSTANCE : null)) {
          // The relative path uses / as its separator whatever the OS, so folder/a/b.txt with key
          // prefix p is copied to <bucket>/p/a/b.txt.
          String relativePath = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
          FileUtils.copyFile(file, getLocalFile(bucket, keyPrefix + "/" + relativePath));
        }
        return true;
      } catch (IOException e) {
        logger.error("Error while copying to a local bucket", e);
        return false;
      }
    }
    // A new transfer manager is built on each call, on top of the shared client.
    TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(getS3Client()).build();
    try {
      MultipleFileUpload upload = transferManager.uploadDirectory(bucket, keyPrefix, folder, includeSubdirectories);
      upload.waitForCompletion();
      return true;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that callers further up still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    } finally {
      // shutdownNow(false) stops the manager's threads but leaves the shared S3 client open for
      // later calls.
      transferManager.shutdownNow(false);
    }
  }
}
