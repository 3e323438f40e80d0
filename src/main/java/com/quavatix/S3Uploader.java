package com.quavatix;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;

public class S3Uploader
{
	public static String getAdvertisingId (Context context)
	{
		String advertisingId = null;
		try {
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (adInfo != null) {
					advertisingId = adInfo.getId();
				}
			}
		} catch (Exception e) {

		}
		// Any exception is swallowed, so null covers both "no id available" and "lookup failed".
		return advertisingId;
	}


	/**
	 * Uploads every entry of the directory at path, then deletes each one that was sent. Nothing
	 * happens if any of the five arguments is null, or if path is not a readable directory.
	 */
	public static void uploadFiles (String path, String accessKey, String secretKey,
									String bucketName, String keyPrefix)
	{
		if (path != null && accessKey != null && secretKey != null && bucketName != null && keyPrefix != null) {

			AmazonS3Client s3_client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));

			File dir = new File(path);
			final File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (final File file : files) {

				boolean isUploaded = true;
				try {
					// The bucket check runs once per file, not once per call.
					if (!s3_client.doesBucketExist(bucketName)) {
						s3_client.createBucket(bucketName);
					}
					// The object key is keyPrefix followed by the file name, e.g. "logs/" +
					// "a.txt" gives "logs/a.txt".
					s3_client.putObject(new PutObjectRequest(bucketName, keyPrefix + file.getName(), file));
				} catch (Exception e) {
					isUploaded = false;
				}

				// A file is deleted only when putObject returned without throwing. Failed files
				// stay in place for the next call.
				if (isUploaded) {
					file.delete();
				}
			}
		}
	}
}
