/*
 * Renders the symbol list and a form shared by create and edit. The form's action points at
 * /proxy/api/symbol endpoints, so these handlers only read from exDb and fill in the form.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.crypto.util.MapUtil;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/symbol")
public class SymbolManageController extends AbstractManageController {

	@GetMapping("/")
	public ModelAndView listSymbols() {
		// Symbols are sorted by displayOrder, and quoteName breaks ties.
		List<SymbolEntity> symbols = exDb.from(SymbolEntity.class).orderBy("displayOrder").orderBy("quoteName").list();
		return prepareModelAndView("symbol/symbols.html", "symbols", symbols);
	}

	@GetMapping("/create")
	public ModelAndView createSymbol() {
		SymbolEntity symbol = new SymbolEntity();
		// A new symbol defaults to the end of the list: with 5 existing rows its displayOrder
		// starts at 5. Its meta starts as an empty JSON object.
		symbol.displayOrder = exDb.from(SymbolEntity.class).count();
		symbol.meta = "{}";
		return prepareModelAndView("symbol/symbol_form.html",
				MapUtil.of("create", true, "action", "/proxy/api/symbol/create", "currencies", getCurrencyNames(),
						"symbol", symbol));
	}

	@GetMapping("/{symbol}/edit")
	public ModelAndView editSymbol(@PathVariable("symbol") String symbolName) {
		// The path has the form base_quote, so BTC_USDT gives baseName BTC and quoteName USDT. A
		// name without an underscore makes ss[1] throw ArrayIndexOutOfBoundsException.
		String[] ss = symbolName.split("_");
		SymbolEntity symbol = exDb.from(SymbolEntity.class).where("baseName = ? AND quoteName = ?", ss[0], ss[1]).unique();
		return prepareModelAndView("symbol/symbol_form.html",
				MapUtil.of("create", false, "action", "/proxy/api/symbol/" + symbolName + "/update", "currencies",
						getCurrencyNames(), "symbol", symbol));
	}
}
