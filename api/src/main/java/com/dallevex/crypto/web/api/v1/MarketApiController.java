/*
 * Serves public market data under /v1/market, mostly by reading values from Redis through
 * Redisson: depth and prices as stored JSON strings, bars from a sorted set, and exchange rates
 * from the hash "fex". The exchange rates are the one dataset this class writes itself. A
 * scheduled task fetches one rate per run from the exchange-rate service into that hash, and fex()
 * reads the hash back. The error-code list is built by reflection on the first request and kept in
 * a field for later calls.
 */
package com.dallevex.crypto.web.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.ApiDescription;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.enums.BarType;
import com.dallevex.crypto.redis.RedisCache;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.symbol.Symbol;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.redisson.api.RMap;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/market")
public class MarketApiController extends AbstractApiController {

    // query URL of the exchange-rate service, so a stand-in can take its place:
    @Value("${crypto.setting.fex.url:https://www.alphavantage.co/query}")
    String fexUrl;

    /**
     * Sent as the apikey query parameter on every rate request.
     */
    @Value("${crypto.setting.fex.alphavantage-api-key}")
    String fexApiKey;

    @Value("${crypto.setting.fex.from-currency:USD}")
    String fexFromCurrency;

    /**
     * Target currencies; the scheduled task fetches them in rotation, one per run.
     */
    @Value("${crypto.setting.fex.to-currencies}")
    String[] fexToCurrencies;

    @Autowired
    RedissonClient redisClient;

    @PostConstruct
    public void init() {
        logger.info("[FEX] load fex from currency {} to currencies {}.", fexFromCurrency,
                String.join(", ", fexToCurrencies));
    }

    @GetMapping("/fex")
    public FexBean fex() {
        // Values are stored as strings and parsed here, and each data.get is a separate Redis
        // lookup. A value that is not numeric makes parseDouble throw.
        Map<String, Double> map = new HashMap<>();
        RMap<String, String> data = redisClient.getMap("fex");
        for (String key : data.keySet()) {
            map.put(key, Double.parseDouble(data.get(key)));
        }
        return new FexBean(fexFromCurrency, fexToCurrencies, map);
    }

    /**
     * Index into fexToCurrencies for the next scheduled fetch; it persists across runs so that the
     * currencies are fetched in turn.
     */
    int fexCurrencyIndex = 0;

    /**
     * The anonymous subclass keeps the nested generic type, so the response is read as a map of
     * sections, each a map of string fields.
     */
    final static TypeReference<Map<String, Map<String, String>>> FEX_RESPONSE_TYPE = new TypeReference<Map<String, Map<String, String>>>() {
    };

    /**
     * Runs first one minute after start, then one minute after each run ends. With targets EUR,
     * JPY, GBP the runs fetch EUR, JPY, GBP, EUR and so on. The index advances before the request,
     * so a failed request still moves on to the next currency. An empty target list makes the
     * modulo throw ArithmeticException.
     */
    @Scheduled(initialDelay = 60_000, fixedDelay = 60000)
    public void scheduleGetFex() {
        RMap<String, String> map = redisClient.getMap("fex");
        String toCurrency = fexToCurrencies[fexCurrencyIndex % fexToCurrencies.length];
        fexCurrencyIndex++;
        String url = String.format(
                "%s?function=CURRENCY_EXCHANGE_RATE&from_currency=%s&to_currency=%s&apikey=%s",
                fexUrl, fexFromCurrency, toCurrency, fexApiKey);
        String json = HttpUtil.wget(url);
        Map<String, Map<String, String>> data = JsonUtil.readJson(json, FEX_RESPONSE_TYPE);
        // If the section or the rate field is absent, nothing is written and the pair's last
        // stored rate stays in place.
        Map<String, String> fx = data.get("Realtime Currency Exchange Rate");
        if (fx != null) {
            String rate = fx.get("5. Exchange Rate");
            if (rate != null) {
                // The key has the form from_to, e.g. USD_EUR, and fex() returns it unchanged in
                // its exchanges map.
                String symbol = String.format("%s_%s", fexFromCurrency, toCurrency);
                logger.info("[FEX] read exchange {} = {}", symbol, rate);
                map.put(symbol, rate);
            }
        }
    }

    @GetMapping("/errorCodes")
    public Map<ApiError, String> errors() throws Exception {
        // Built once; every later call returns the same map.
        if (this.errorMap == null) {
            Map<ApiError, String> map = new HashMap<>();
            for (ApiError err : ApiError.values()) {
                // Each enum constant is a public static field, so getField finds it by name and
                // its annotation can be read. A constant without @ApiDescription maps to an empty
                // string.
                ApiDescription desc = ApiError.class.getField(err.name()).getAnnotation(ApiDescription.class);
                String s = desc == null ? "" : desc.value();
                map.put(err, s);
            }
            this.errorMap = map;
        }
        return this.errorMap;
    }

    Map<ApiError, String> errorMap = null;

    @GetMapping("/error")
    public Map<String, Long> raiseError() {
        // Always throws an ApiException carrying INTERNAL_SERVER_ERROR, a field name and a
        // message; it never returns a value.
        throw new ApiException(ApiError.INTERNAL_SERVER_ERROR, "testField", "Test error message");
    }

    @GetMapping("/trades")
    public Map<String, Object> trades() {
        return MapUtil.of("currencies", Currency.values(), "symbols", Symbol.values());
    }

    @GetMapping("/timestamp")
    public Map<String, Long> timestamp() {
        return MapUtil.of("timestamp", System.currentTimeMillis());
    }

    @GetMapping(value = "/depth/{symbol}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String depth(@PathVariable("symbol") String symbolCode) {
        // Called only to validate the code. The result is discarded, and the raw string is used as
        // the Redis key.
        Symbol.valueOf(symbolCode);
        RMap<String, String> map = redisClient.getMap("depth");
        // A symbol with no cached depth yields an empty JSON object.
        return map.getOrDefault(symbolCode, "{}");
    }

    @GetMapping(value = "/prices", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String prices() {
        RMap<String, String> map = redisClient.getMap("prices");
        Set<String> keys = Symbol.valuesAsSet();
        // Fetches the cached price strings for all symbol codes in one call.
        Map<String, String> prices = map.getAll(keys);
        return JsonUtil.buildJsonFromMap(prices);
    }

    @GetMapping(value = "/bars/{symbol}/{type}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String getBars(@PathVariable("symbol") String symbolCode, @PathVariable("type") String typeCode,
            @RequestParam(value = "start", defaultValue = "0") long start,
            @RequestParam(value = "end", defaultValue = "0") long end) {
        Symbol symbol = Symbol.valueOf(symbolCode);
        BarType type = BarType.valueOf(typeCode);
        // The latest bar time allowed, normalized by the same bar type as start and end.
        long now = type.normalize(System.currentTimeMillis());

        logger.info("getBars: start={}, end={}", start, end);

        // normalize end:
        end = type.normalize(end == 0 ? System.currentTimeMillis() : end);
        if (end > now) {
            end = now;
        }
        // normalize start:
        start = type.normalize(start == 0 ? type.getOldestStartTime(end) : start);

        logger.info("normalize: start={}, end={}", start, end);

        // For example, a start later than now, once end has been clamped to now, gives an empty
        // array instead of a Redis query.
        if (start > end) {
            return "{\"bars\":[]}";
        }

        RScoredSortedSet<String> set = redisClient.getScoredSortedSet(RedisCache.getBarSetName(symbol.getName(), type));
        // Both score bounds are inclusive. Each stored member is joined into the array as is, so
        // each one must already be a JSON fragment.
        Collection<String> coll = set.valueRange(start, true, end, true);
        return "{\"bars\":[" + String.join(",", coll) + "]}";
    }

    /**
     * Response body of fex(): the base currency, the configured targets and the rates read from
     * Redis, keyed like USD_EUR.
     */
    public static class FexBean {
        public final String from;
        public final String[] tos;
        public final Map<String, Double> exchanges;

        public FexBean(String from, String[] tos, Map<String, Double> exchanges) {
            this.from = from;
            this.tos = tos;
            this.exchanges = exchanges;
        }
    }
}
