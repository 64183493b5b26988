/*
 * A standalone main that writes the DDL for entities in the hd model package, for database "hd",
 * to target/hd.sql in utf8.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.store.model.support.SchemaBuilder;

import java.io.File;
import java.io.IOException;

public class CryptoHDHotWalletSchemaBuilder {
	public static void main(String[] args) throws IOException {
		final String basePackage = "com.dallevex.crypto.hd.model";
		final String dbName = "hd";
		final File ddlFile = new File("target/hd.sql");
		SchemaBuilder.export(basePackage, dbName, ddlFile, "utf8");
	}
}
