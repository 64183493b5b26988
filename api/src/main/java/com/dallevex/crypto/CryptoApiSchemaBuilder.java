/*
 * Generates the schema DDL, a seed SQL script and a JSON list of API credentials for a test
 * exchange. main first injects an AES key into EncryptService so that createCurrency can encrypt
 * xpub keys, and exports the DDL through SchemaBuilder. It then collects INSERT statements in one
 * StringBuilder for system, fee, mining and trader users, spot balances, API keys, currencies and
 * symbols, and writes target/init-ex.sql and target/init-keys.json. Each helper turns one entity
 * into SQL by positional String.format, so placeholder order and argument order must match.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.service.EncryptService;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.support.SchemaBuilder;
import com.dallevex.crypto.util.ApiKeyUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CryptoApiSchemaBuilder {

	public static void main(String[] args) throws Exception {
		// Must run before createCurrency, because EncryptService.encrypt uses the AES_KEY field
		// set here.
		initEncryptService();

		String basePackage = "com.dallevex.crypto.store.model";
		String dbName = "ex";
		File ddlFile = new File("target/" + dbName + ".sql");
		SchemaBuilder.export(basePackage, dbName, ddlFile, "utf8");

		File initFile = new File("target/init-ex.sql");
		StringBuilder sb = new StringBuilder(4096);
		sb.append("\n\n-- BEGIN init SQL --\n\n");
		sb.append(String.format("USE %s;\n\n", dbName));
		// The %% in the format yields a literal % as the host wildcard in the GRANT.
		sb.append(String.format("GRANT CREATE, DROP ON * TO ex_rw@'%%';\n", dbName));
		// init users:
		sb.append("\n-- generate system user--\n");

		// System user ids are 100 plus the enum ordinal, so they depend on UserType's declaration
		// order; reordering the enum also moves id 103, which holds the balancing accounts below.
		for (UserType type : Arrays.asList(UserType.MANAGER, UserType.UI, UserType.WALLET, UserType.ASSET,
				UserType.DEBT, UserType.WITHDRAW_FEE, UserType.WITHDRAW_COST, UserType.FEE_COLLECTOR)) {
			User user = new User();
			user.id = 100 + type.ordinal();
			user.type = type;
			user.level = 0;
			user.canWithdraw = false;
			user.canTrade = false;
			user.canSignin = false;
			sb.append(buildCreateUserSql(user));
		}

		// Trade-fee users take ids 1000 to 1999; level is not set here, so it keeps User's
		// default.
		for (int i = 0; i < 1000; i++) {
			User feeUser = new User();
			feeUser.id = i + 1000;
			feeUser.type = UserType.TRADE_FEE;
			feeUser.canWithdraw = false;
			feeUser.canTrade = false;
			feeUser.canSignin = false;
			sb.append(buildCreateUserSql(feeUser));
		}

		for (int i = 0; i < 1000; i++) {
			User miningUser = new User();
			// Mining users take ids 5000 to 5999; id 5000 later receives the CFC balance.
			miningUser.id = i + 5000;
			miningUser.type = UserType.MINING;
			miningUser.canWithdraw = false;
			miningUser.canTrade = false;
			miningUser.canSignin = false;
			sb.append(buildCreateUserSql(miningUser));
		}

		sb.append("\n-- generate traders \n");

		final int TRADERS = 1000;
		final long BTC = 21100L;
		final long ETH = 98500L;
		final long USDT = 123600000L;

		List<SpotAccount> initAccounts = new ArrayList<>(TRADERS * 3 + 3);
		List<ApiKeyAuth> apiKeyAuths = new ArrayList<>(TRADERS);

		// system account balances offset the total given to all traders:
		SpotAccount saSysBtc = newSpotAccount(103, "BTC", -BTC * TRADERS);
		SpotAccount saSysEth = newSpotAccount(103, "ETH", -ETH * TRADERS);
		SpotAccount saSysUsdt = newSpotAccount(103, "USDT", -USDT * TRADERS);

		int amountOfCfc = 20000;
		// CFC moves from 103 to mining user 5000: -20000 + 20000 = 0.
		SpotAccount saSysCfc = newSpotAccount(103, "CFC", -amountOfCfc);
		SpotAccount saMiningCfc = newSpotAccount(5000, "CFC", amountOfCfc);

		initAccounts.addAll(Arrays.asList(saSysBtc, saSysEth, saSysUsdt, saSysCfc, saMiningCfc));

		for (int i = 0; i < TRADERS; i++) {
			User trader = new User();
			// Trader ids 10000 to 10999 stay clear of the fee (1000–1999) and mining (5000–5999)
			// ranges.
			trader.id = i + 10000;
			trader.type = UserType.TRADER;
			trader.canWithdraw = true;
			trader.canTrade = true;
			trader.canSignin = true;
			sb.append(buildCreateUserSql(trader));

			SpotAccount saUserBtc = newSpotAccount(trader.id, "BTC", BTC);
			SpotAccount saUserEth = newSpotAccount(trader.id, "ETH", ETH);
			SpotAccount saUserUsdt = newSpotAccount(trader.id, "USDT", USDT);

			initAccounts.addAll(Arrays.asList(saUserBtc, saUserEth, saUserUsdt));

			// generate API key and secret:
			ApiKeyAuth aka = new ApiKeyAuth();
			aka.userId = trader.id;
			// The key is derived from the user id, while the secret is generated separately.
			aka.apiKey = ApiKeyUtil.generateApiKey(trader.id);
			aka.apiSecret = ApiKeyUtil.generateApiSecret();
			// The chained assignment gives createdAt and updatedAt the same timestamp.
			aka.createdAt = aka.updatedAt = System.currentTimeMillis();
			apiKeyAuths.add(aka);
		}

		// insert spot accounts:
		for (SpotAccount sa : initAccounts) {
			// Values go straight into the SQL text; only currency and type are quoted, and the
			// balance prints through BigDecimal.toString.
			sb.append(String.format(
					"INSERT INTO spot_accounts (userId, createdAt, updatedAt, currency, type, balance, version) VALUES (%s, %s, %s, '%s', '%s', %s, 0);\n",
					sa.userId, sa.createdAt, sa.updatedAt, sa.currency, sa.type, sa.balance));
		}

		// insert api keys:
		sb.append("\n-- generate api keys \n");

		for (ApiKeyAuth aka : apiKeyAuths) {
			// Every generated key is enabled and can trade but not withdraw.
			sb.append(String.format(
					"INSERT INTO api_key_auths (userId, apiKey, apiSecret, createdAt, updatedAt, enabled, canTrade, description, canWithdraw, netAddress, netmask, version) VALUES (%s, '%s', '%s', %s, %s, 1, 1, 'auto-generated', 0, 0, 0, 0);\n",
					aka.userId, aka.apiKey, aka.apiSecret, aka.createdAt, aka.updatedAt));
		}

		sb.append("\n-- generate currencies \n");

		// create currencies:
		CurrencyEntity btc = createCurrency("BTC",
				"xpub6FNwEcVr6n9GHEwbyrStEFi3S894TAB3k28CrFvPhoCaDbgXvYcv1KyqruTVSnQjtEUkxKeMYvcncaEmdD94oQvLXc4JKQCdpeJGv3hPTi1");
		CurrencyEntity ltc = createCurrency("LTC",
				"xpub6EfWzViWEYD8JfDstygWnDGTsT8Jb4Rdi1kPsbefnaLQxvc95kttHtRGdHp9HNtvHhLEj186Ai2328KLJb784R3QVubQB5nni85MdRdyf2f");
		CurrencyEntity eth = createCurrency("ETH",
				"xpub6FA7JevWzZM37Cqp9VWDnUwkwYGZSYoN6yxJKY16mD7cNvqaNWf9Mj4X4RYZDVVRfJrHP3QTSxw4m6ViiG1nUevfe4pbWtGM5oTv4tsgf7z");
		// Tokens have an empty encrypted key and record their issuing chain both as addressAliasTo
		// and as tokenIssuesOn.
		CurrencyEntity usdt = createCurrencyToken("USDT", "omni:31", "BTC", 8);
		CurrencyEntity cfc = createCurrencyToken("CFC", "0x97dd6c78263aed33a28927243cc749952703b92f", "ETH", 18);

		sb.append(buildCreateCurrencySql(btc));
		sb.append(buildCreateCurrencySql(ltc));
		sb.append(buildCreateCurrencySql(eth));
		sb.append(buildCreateCurrencySql(usdt));
		sb.append(buildCreateCurrencySql(cfc));

		// create symbols:
		sb.append("\n-- generate symbols \n");
		// Only BTC_USDT, ETH_USDT and ETH_BTC get sequence indexes 1 to 3; the three CFC pairs
		// fall back to 0 in buildCreateSymbolSql.
		sb.append(buildCreateSymbolSql(btc, usdt));
		sb.append(buildCreateSymbolSql(eth, usdt));
		sb.append(buildCreateSymbolSql(eth, btc));
		sb.append(buildCreateSymbolSql(cfc, eth));
		sb.append(buildCreateSymbolSql(cfc, btc));
		sb.append(buildCreateSymbolSql(cfc, usdt));

		sb.append("\n-- END generate SQL --\n");
		String sql = sb.toString();

		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(initFile), "UTF-8"))) {
			writer.write(sql);
		}
		// Prints the command that loads the generated script into MySQL.
		System.out.println("Run:\n\nmysql -u root --password=password < " + initFile.getAbsolutePath() + "\n");

		// write json file:
		File jsonFile = new File("target/init-keys.json");
		sb = new StringBuilder(4096);
		sb.append("[\n");
		for (ApiKeyAuth aka : apiKeyAuths) {
			sb.append(String.format("    { \"apiKey\": \"%s\", \"apiSecret\": \"%s\" },\n", aka.apiKey, aka.apiSecret));
		}
		// The two deletions strip the trailing ",\n" after the last entry so the JSON array closes
		// cleanly; TRADERS is 1000, so the list always has entries here.
		sb.deleteCharAt(sb.length() - 1);
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\n]\n");
		String json = sb.toString();
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8"))) {
			writer.write(json);
		}
		System.out.println("Api keys were saved in json file: " + jsonFile.getAbsolutePath() + "\n");
	}

	/**
	 * Builds an available-type spot account; the long balance becomes an exact BigDecimal, and
	 * both timestamps are taken from one clock read.
	 */
	static SpotAccount newSpotAccount(long userId, String currency, long balance) {
		SpotAccount sa = new SpotAccount();
		sa.userId = userId;
		sa.type = AccountType.SPOT_AVAILABLE.name();
		sa.currency = currency;
		sa.balance = new BigDecimal(balance);
		sa.createdAt = sa.updatedAt = System.currentTimeMillis();
		return sa;

	}

	// sets the private AES key of EncryptService via reflection:
	static void initEncryptService() throws Exception {
		byte[] aesKey = "PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8);
		// The reflection needs a field named AES_KEY on EncryptService; setAccessible bypasses its
		// private access, and set(null, …) works because the field is static.
		Field f = EncryptService.class.getDeclaredField("AES_KEY");
		f.setAccessible(true);
		f.set(null, aesKey);
	}

	/**
	 * Builds a native (non-token) currency with its xpub encrypted and all token columns empty;
	 * tokenDecimals keeps the entity's default.
	 */
	static CurrencyEntity createCurrency(String name, String xpub) {
		CurrencyEntity c = new CurrencyEntity();
		c.name = name;
		c.encryptedXpubKey = EncryptService.encrypt(xpub);
		c.addressAliasTo = "";
		c.tokenContractAddress = "";
		c.tokenIssuesOn = "";
		c.createdAt = System.currentTimeMillis();
		return c;
	}

	static CurrencyEntity createCurrencyToken(String name, String contractAddress, String issueOn, int decimals) {
		CurrencyEntity c = new CurrencyEntity();
		c.name = name;
		c.encryptedXpubKey = "";
		c.createdAt = System.currentTimeMillis();
		c.token = true;
		c.tokenContractAddress = contractAddress;
		c.addressAliasTo = issueOn;
		c.tokenIssuesOn = issueOn;
		c.tokenDecimals = decimals;
		return c;
	}

	static String buildCreateUserSql(User user) {
		final long ts = System.currentTimeMillis();
		final String sql = "INSERT INTO users (id, organizationId, referrerID, level, internal, type, canSignin, canTrade, canWithdraw, createdAt, updatedAt, version) VALUES (%s, 0, 0, 0, 1, '%s', %d, %d, %d, %d, %d, 0);\n";
		// The order must match the placeholders: id, type, the three flags, then the two timestamps.
		List<Object> params = Arrays.asList(user.id, user.type.name(), user.canSignin ? 1 : 0, user.canTrade ? 1 : 0,
				user.canWithdraw ? 1 : 0, ts, ts);
		return String.format(sql, params.toArray());
	}

	static String buildCreateCurrencySql(CurrencyEntity c) {
		String sqlInsertDepositRule = "insert into deposit_rules(currency, amount, confirms, createdAt) values ('%s', 0, 3, %s);\n";
		String sqlInsertCurrency = "INSERT INTO currencies (name, encryptedXpubKey, createdAt, legal, token, addressAliasTo, tokenContractAddress, tokenIssuesOn, tokenDecimals, meta) VALUES ('%s', '%s', %s, 0, %s, '%s', '%s', '%s', %s, '');\n";
		List<Object> params = Arrays.asList(c.name, c.encryptedXpubKey, c.createdAt, c.token ? 1 : 0, c.addressAliasTo,
				c.tokenContractAddress, c.tokenIssuesOn, c.tokenDecimals);
		// Only tokens also get a deposit rule, with amount 0 and 3 confirmations.
		if (c.token) {
			// create deposit rule:
			return String.format(sqlInsertCurrency, params.toArray()) + String.format(sqlInsertDepositRule, c.name, c.createdAt);
		} else {
			return String.format(sqlInsertCurrency, params.toArray());
		}
	}

	static String buildCreateSymbolSql(CurrencyEntity base, CurrencyEntity quote) {
		// Every symbol gets a fixed scale of 4 and a minimum of 0.01 on both sides.
		String sql = "INSERT INTO symbols (type, baseName, baseScale, baseMinimum, quoteName, quoteScale, quoteMinimum, startTime, endTime, sequenceIndex, displayOrder, meta, createdAt, updatedAt, version) VALUES ('SPOT', '%s', 4, 0.01, '%s', 4, 0.01, 0, 0, %s, 0, '%s', %s, %s, 0);\n";
		String meta = "";
		String name = String.format("%s_%s", base.name, quote.name);
		int sequenceIndex = 0;
		switch (name) {
		case "BTC_USDT":
			sequenceIndex = 1;
			break;
		case "ETH_USDT":
			sequenceIndex = 2;
			break;
		case "ETH_BTC":
			sequenceIndex = 3;
			break;
		}
		// The base currency's createdAt fills both the createdAt and updatedAt columns.
		List<Object> params = Arrays.asList(base.name, quote.name, sequenceIndex, meta, base.createdAt, base.createdAt);
		return String.format(sql, params.toArray());
	}

}
