/*
 * Picks the Uploader bean from crypto.storage.type: "static" gives a local-file uploader and "s3"
 * a bucket uploader. Any other value, or none, registers neither here.
 */
package com.dallevex.crypto.uploader;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UploaderConfiguration {

	@Bean
	@ConditionalOnProperty(name = "crypto.storage.type", havingValue = "static")
	Uploader createStaticUploader(@Value("${crypto.storage.static.dir:/srv/cyberbitex/static/upload/}") String dir) {
		return new StaticUploader(dir);
	}

	@Bean
	@ConditionalOnProperty(name = "crypto.storage.type", havingValue = "s3")
	Uploader createS3Uploader(@Value("${crypto.storage.s3.region}") String region,
			@Value("${crypto.storage.s3.bucket}") String bucket,
			@Value("${crypto.storage.s3.aws-api-key}") String awsApiKey,
			@Value("${crypto.storage.s3.aws-api-secret}") String awsApiSecret,
			@Value("${crypto.storage.s3.request-timeout:10000}") int requestTimeout) {
		return new S3Uploader(region, bucket, awsApiKey, awsApiSecret, requestTimeout);
	}

}
