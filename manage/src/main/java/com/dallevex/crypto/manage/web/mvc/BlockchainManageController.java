/*
 * Shows what the HD wallet sync database holds for one currency: synced blocks, UTXOs and
 * accounts, each read from hdDb, highest id first. Each list page also receives the main currency
 * list for switching between currencies, and the root path redirects to the blocks page of the
 * first name in that list.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.hd.model.SyncAccount;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncUTXO;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/blockchain")
public class BlockchainManageController extends AbstractManageController {
	
	/**
	 * Every list page is capped at this many rows.
	 */
	private final int MAX_RECORD = 1000;

	@GetMapping(value = "/")
	public String listBlockChain() {
		// Needs a non-empty main currency list; get(0) on an empty list throws
		// IndexOutOfBoundsException.
		return "redirect:/blockchain/" + getMainCurrencyList().get(0) + "/blocks";
	}

	@GetMapping(value = "/{currency}/blocks")
	public ModelAndView listBlocks(@PathVariable("currency") String currency) {
		// Filtered by the currency path segment as given, highest ids first, at most MAX_RECORD
		// rows.
		List<SyncBlock> syncBlockList = hdDb.from(SyncBlock.class).where("currency = ?", currency).orderBy("id").desc()
				.limit(MAX_RECORD).list();
		String template = "blockchain/block.html";
		return prepareModelAndView(template,
				MapUtil.of("list", syncBlockList, "currency", currency, "currencies", getMainCurrencyList()));
	}

	@GetMapping(value = "/{currency}/utxos")
	public ModelAndView listUtxos(@PathVariable("currency") String currency) {
		List<SyncUTXO> syncUTXOList = hdDb.from(SyncUTXO.class).where("currency = ?", currency).orderBy("id").desc()
				.limit(MAX_RECORD).list();
		String template = "blockchain/utxo.html";
		return prepareModelAndView(template,
				MapUtil.of("list", syncUTXOList, "currency", currency, "currencies", getMainCurrencyList()));
	}

	@GetMapping(value = "/{currency}/accounts")
	public ModelAndView listAccounts(@PathVariable("currency") String currency) {
		List<SyncAccount> syncAccountList = hdDb.from(SyncAccount.class).where("currency = ?", currency).orderBy("id")
				.desc().limit(MAX_RECORD).list();
		String template = "blockchain/account.html";
		return prepareModelAndView(template,
				MapUtil.of("list", syncAccountList, "currency", currency, "currencies", getMainCurrencyList()));
	}

	List<String> getMainCurrencyList() {
		// A currency qualifies if it is named USDT or has an empty tokenIssuesOn, meaning it is
		// not a token issued on another chain.
		return Currency.values().stream().filter(
				x -> x.name.equals("USDT") || StringUtils.isEmpty(x.tokenIssuesOn))
				.map(x -> x.name).distinct().sorted().collect(Collectors.toList());
	}

}
