/*
 * Tests WarpDb against a live database whose tables are dropped and recreated before each test, so
 * every test starts empty. It covers inserts with generated or assigned ids, and lookups that
 * return null or throw. It covers updates that skip a non-updatable column, and chained where,
 * order, limit and count queries. It also covers partial selects, raw SQL updates and sums, and a
 * nested transaction rolled back inside an outer one.
 */
package com.dallevex.warpdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.warpdb.model.Item;
import com.dallevex.warpdb.model.sub.Tag;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs against the MariaDB test database (jdbc:mariadb://127.0.0.1:3306/test, user test).
 */
public class WarpDbTest {

	DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/test", "test",
			"test");
	WarpDb db = new WarpDb();

	@BeforeEach
	void setUp() {
		db.setJdbcTemplate(new JdbcTemplate(dataSource));
		db.setBasePackages(List.of("com.dallevex.warpdb.model"));
		// update(sql) without arguments must run the SQL, not treat it as an entity:
		db.update("DROP TABLE IF EXISTS wt_items, wt_tags");
		db.update("CREATE TABLE wt_items (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, createdAt BIGINT NOT NULL, "
				+ "updatedAt BIGINT NOT NULL, version BIGINT NOT NULL, name VARCHAR(50) NOT NULL, "
				+ "status VARCHAR(32) NOT NULL, amount DECIMAL(36,18) NOT NULL, CONSTRAINT UNI_NAME UNIQUE (name))");
		db.update("CREATE TABLE wt_tags (id VARCHAR(50) NOT NULL PRIMARY KEY, owner VARCHAR(50) NOT NULL)");
	}

	Item item(String name, OrderStatus status, int amount) {
		Item item = new Item();
		item.name = name;
		item.status = status;
		item.amount = BigDecimal.valueOf(amount);
		return item;
	}

	@Test
	void insertKeepsOrGeneratesIds() {
		Item generated = item("a", OrderStatus.SUBMITTED, 1);
		Item assigned = item("b", OrderStatus.SUBMITTED, 2);
		// An id set before save is kept, and the createdAt and updatedAt of 123 stay as given, as
		// the loaded row shows.
		assigned.id = 1000;
		assigned.createdAt = assigned.updatedAt = 123;
		db.save(generated, assigned);
		// The other row gets an id from the database, not 1000, and its createdAt and updatedAt
		// are filled with the same value.
		assertTrue(generated.id > 0 && generated.id != 1000);
		assertTrue(generated.createdAt > 0 && generated.updatedAt == generated.createdAt);

		Item loaded = db.get(Item.class, 1000L);
		assertEquals("b", loaded.name);
		assertEquals(OrderStatus.SUBMITTED, loaded.status);
		assertEquals(0, loaded.amount.compareTo(BigDecimal.valueOf(2)));
		assertEquals(123, loaded.createdAt);
		assertEquals(generated.createdAt, db.get(Item.class, generated.id).createdAt);

		Tag tag = new Tag();
		tag.id = "lock";
		tag.owner = "me";
		db.save(tag);
		assertEquals("me", db.fetch(Tag.class, "lock").owner);

		// fetch answers null for a missing id, while get throws; saving a second item named a
		// breaks the UNIQUE constraint on name.
		assertNull(db.fetch(Item.class, 999L));
		assertThrows(EmptyResultDataAccessException.class, () -> db.get(Item.class, 999L));
		assertThrows(DuplicateKeyException.class, () -> db.save(item("a", OrderStatus.SUBMITTED, 3)));
	}

	@Test
	void updateRunsPreUpdateAndSkipsNonUpdatable() {
		Item item = item("a", OrderStatus.SUBMITTED, 1);
		db.save(item);
		item.name = "changed";
		item.status = OrderStatus.FULLY_FILLED;
		// name is declared not updatable in Item, so the row keeps "a" while the new status is
		// written; version reads 1 after this single update.
		db.update(item);
		assertEquals(1, item.version);
		Item loaded = db.get(Item.class, item.id);
		assertEquals("a", loaded.name);
		assertEquals(OrderStatus.FULLY_FILLED, loaded.status);
		assertEquals(1, loaded.version);

		item.amount = BigDecimal.TEN;
		item.status = OrderStatus.SUBMITTED;
		// Only the named column is written: the new amount reaches the row, the status change back
		// to SUBMITTED does not, and version stays 1.
		db.updateProperties(item, "amount");
		loaded = db.get(Item.class, item.id);
		assertEquals(0, loaded.amount.compareTo(BigDecimal.TEN));
		assertEquals(OrderStatus.FULLY_FILLED, loaded.status);
		assertEquals(1, loaded.version);
	}

	@Test
	void queries() {
		db.save(item("a", OrderStatus.SUBMITTED, 1), item("b", OrderStatus.SUBMITTED, 2),
				item("c", OrderStatus.SUBMITTED, 2), item("d", OrderStatus.FULLY_CANCELLED, 4));
		Where<Item> where = db.from(Item.class).where("status = ?", OrderStatus.SUBMITTED).and("amount = ?", 2);
		// b and c are both SUBMITTED with amount 2, so the equal amounts leave the descending name
		// order to decide, giving c before b.
		assertEquals(List.of("c", "b"), names(where.orderBy("amount").orderBy("name").desc().list()));
		assertEquals(2, where.count());
		// Two rows match, so unique throws instead of picking one.
		assertThrows(IncorrectResultSizeDataAccessException.class, () -> where.unique());
		assertEquals("d", db.from(Item.class).where("status = ?", OrderStatus.FULLY_CANCELLED).unique().name);
		assertEquals("d", db.from(Item.class).orderBy("amount").desc().first().name);
		assertNull(db.from(Item.class).where("amount > ?", 100).first());
		assertEquals(List.of("a", "b"),
				names(db.from(Item.class).where("id > ?", 0).orderBy("name").limit(2).list()));
		assertEquals(4, db.from(Item.class).count());

		// Selecting only id leaves the other fields unset, so name stays null.
		Item idOnly = db.select("id").from(Item.class).where("name = ?", "a").first();
		assertTrue(idOnly.id > 0);
		assertNull(idOnly.name);

		// The three SUBMITTED rows, with amounts 1, 2 and 2, each gain 1, so their sum becomes 2 +
		// 3 + 3 = 8.
		assertEquals(3, db.update("UPDATE wt_items SET amount = amount + ? WHERE status = ?", 1,
				OrderStatus.SUBMITTED));
		assertEquals(8, db.queryForNumber("SELECT SUM(amount) FROM wt_items WHERE status = ?",
				OrderStatus.SUBMITTED).get().intValue());
		// SUM over no rows gives SQL NULL, which comes back as an empty Optional.
		assertFalse(db.queryForNumber("SELECT SUM(amount) FROM wt_items WHERE id < 0").isPresent());
	}

	@Test
	void nestedRollbackInsideTransaction() {
		TransactionTemplate outer = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
		TransactionTemplate nested = new TransactionTemplate(outer.getTransactionManager());
		nested.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
		outer.executeWithoutResult(s -> {
			db.save(item("kept", OrderStatus.SUBMITTED, 1));
			// The nested template runs as a savepoint inside the outer transaction; rolling it
			// back removes only undone, and the outer commit keeps kept.
			nested.executeWithoutResult(n -> {
				db.save(item("undone", OrderStatus.SUBMITTED, 1));
				n.setRollbackOnly();
			});
		});
		assertEquals(List.of("kept"), names(db.from(Item.class).list()));
	}

	List<String> names(List<Item> items) {
		return items.stream().map(i -> i.name).collect(Collectors.toList());
	}
}
