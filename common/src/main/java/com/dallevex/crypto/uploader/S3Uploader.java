/*
 * Stores uploaded bytes as objects in one S3 bucket and hands out presigned URLs to read them. One
 * client, built in the constructor with static credentials, serves every call. Upload returns the
 * object path that getUrl later turns into a link.
 */
package com.dallevex.crypto.uploader;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

public class S3Uploader extends Uploader {

	final String region;
	final String bucket;
	final String awsApiKey;
	final String awsApiSecret;
	final int requestTimeout;
	final AmazonS3 s3client;

	public S3Uploader(String region, String bucket, String awsApiKey, String awsApiSecret, int requestTimeout) {
		this.region = region;
		this.bucket = bucket;
		this.awsApiKey = awsApiKey;
		this.awsApiSecret = awsApiSecret;
		this.requestTimeout = requestTimeout;
		// Each request carries an X-Upload-Via header and times out after requestTimeout
		// milliseconds.
		this.s3client = AmazonS3ClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsApiKey, awsApiSecret)))
				.withClientConfiguration(
						new ClientConfiguration().withHeader("X-Upload-Via", "CryptoExchange").withRequestTimeout(requestTimeout))
				.build();
	}

	@Override
	public String getUrl(String path) {
		// The link expires 3,600,000 ms, one hour, after this call.
		return s3client.generatePresignedUrl(this.bucket, path, new Date(System.currentTimeMillis() + 3600000L))
				.toString();
	}

	@Override
	public String getAuthUrl(String path) {
		// Returns the same presigned link as getUrl; nothing extra is added here.
		return getUrl(path);
	}

	@Override
	public String upload(String ext, byte[] input) throws IOException {
		String path = pathFromExtension(ext);
		ObjectMetadata meta = new ObjectMetadata();
		// The content type comes from the extension, so S3 serves the object with it.
		meta.setContentType(guessContentType(ext));
		s3client.putObject(this.bucket, path, new ByteArrayInputStream(input), meta);
		return path;
	}

}
