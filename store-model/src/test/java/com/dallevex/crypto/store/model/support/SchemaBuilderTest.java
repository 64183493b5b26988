/*
 * Exports the DDL of every entity under the model package, then creates and drops each table in a
 * local MariaDB test database, which must be running for the test to pass.
 */
package com.dallevex.crypto.store.model.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaBuilderTest {

	@Test
	void exchangeTablesLoadIntoMariaDB(@TempDir Path dir) throws Exception {
		File ddl = dir.resolve("ex.sql").toFile();
		SchemaBuilder.export("com.dallevex.crypto.store.model", "ex", ddl, "utf8");
		// Creating the database and its users needs root, so only the tables are loaded, into the
		// test database.
		List<String> creates = Stream.of(Files.readString(ddl.toPath()).split(";\n")).map(String::trim)
				.filter(s -> s.startsWith("CREATE TABLE")).collect(Collectors.toList());
		// Statements are split on ';\n' because export ends each of them that way.
		assertTrue(creates.stream().anyMatch(s -> s.startsWith("CREATE TABLE order_sequences_31 ")));
		assertTrue(creates.stream().anyMatch(s -> s.startsWith("CREATE TABLE fee_dividend_records ")));
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "test", "test");
				Statement st = conn.createStatement()) {
			for (String create : creates) {
				// The third token of 'CREATE TABLE name (' is the table name.
				String table = create.split("\\s+")[2];
				// Dropping first clears a table left by an earlier failed run, which would make
				// the CREATE fail.
				st.execute("DROP TABLE IF EXISTS " + table);
				st.execute(create);
				st.execute("DROP TABLE " + table);
			}
		}
	}
}
