/*
 * Serves the snapshot page and a CSV export. The export streams every row of a named table, reads
 * the rows as SpotAccount records from exDb, and pages through them in id order 10000 rows at a
 * time. Timestamps are rendered in the injected zone.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.util.MapUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/snapshot")
public class SnapshotManageController extends AbstractManageController {

	/**
	 * This is the zone isoTimestamp uses to render the createdAt and updatedAt columns.
	 */
	@Autowired
	ZoneId zoneId;

	@GetMapping("/")
	public ModelAndView listSnapshots() {
		return prepareModelAndView("snapshot/snapshots.html",
				MapUtil.of("currencies", getCurrencyNames()));
	}

	@GetMapping("/{tableName}/download")
	public void download(@PathVariable("tableName") String tableName, HttpServletResponse response)
			throws IOException {
		// table name goes into SQL and a header, so only plain identifiers are accepted:
		if (!tableName.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid table name.");
		}
		response.setHeader("Content-Disposition",
				"attachment; filename=download-" + tableName + ".csv");
		PrintWriter pw = response.getWriter();
		pw.println("id,userId,currency,type,balance,createdAt,updatedAt");
		// This is keyset paging: each query asks only for ids above the last id written. With
		// 10000-row pages, the second query uses the id of the 10000th row, and the loop stops at
		// the first empty page.
		long fromId = 0;
		for (;;) {
			List<SpotAccount> spotAccounts = exDb.list(SpotAccount.class,
					"SELECT * FROM " + tableName + " WHERE id > ? ORDER BY id LIMIT 10000", fromId);
			if (spotAccounts.isEmpty()) {
				break;
			}
			// Fields are printed in the same order as the header line, so the two must be changed
			// together.
			for (SpotAccount spotAccount : spotAccounts) {
				pw.print(spotAccount.id);
				pw.print(',');
				pw.print(spotAccount.userId);
				pw.print(',');
				pw.print(spotAccount.currency);
				pw.print(',');
				pw.print(spotAccount.type);
				pw.print(',');
				pw.print(spotAccount.balance);
				pw.print(',');
				pw.print(isoTimestamp(spotAccount.createdAt));
				pw.print(',');
				pw.print(isoTimestamp(spotAccount.updatedAt));
				pw.print('\n');
			}
			fromId = spotAccounts.get(spotAccounts.size() - 1).id;
		}
		// Flushing here makes the buffered rows reach the response once the last page has been
		// written.
		pw.flush();
	}

	/**
	 * Treats t as epoch milliseconds and formats it with DT_FORMATTER, whose Z prints a numeric
	 * offset such as +0000.
	 */
	String isoTimestamp(long t) {
		return Instant.ofEpochMilli(t).atZone(zoneId).format(DT_FORMATTER);
	}

	static final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z",
			Locale.US);
}
