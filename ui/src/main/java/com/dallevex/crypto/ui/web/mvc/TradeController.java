/*
 * Renders the spot trading page, the default target after sign-in, and passes the injected
 * OrderFeaturesConfiguration to the view as orderFeatures.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.dallevex.crypto.conf.OrderFeaturesConfiguration;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TradeController extends AbstractMvcController {

	@Autowired
	OrderFeaturesConfiguration orderFeaturesConfig;

	@GetMapping("/spot/trade")
	public ModelAndView index() {
		return prepareModelAndView("spot_trade.html", "orderFeatures", orderFeaturesConfig);
	}
}
