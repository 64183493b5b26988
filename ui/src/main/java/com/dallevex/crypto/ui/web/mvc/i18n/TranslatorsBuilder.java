/*
 * Finds every .json file in a classpath directory, takes the locale from the file name, reads the
 * file as a string-to-string map and adds that map to one Translators under its locale.
 */
package com.dallevex.crypto.ui.web.mvc.i18n;

import com.dallevex.crypto.util.JsonUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Loads one JSON map of English text to translated text per locale, from classpath files named
 * like "i18n/zh_CN.json".
 */
public class TranslatorsBuilder {

    static final Logger logger = LoggerFactory.getLogger(TranslatorsBuilder.class);

    public static Translators buildTranslators(String dir) throws IOException {
        Translators translators = new Translators();
        Resource[] resources = new PathMatchingResourcePatternResolver().getResources("classpath:" + dir + "/*.json");
        for (Resource resource : resources) {
            String filename = resource.getFilename();
            // The locale name is the file name without its five-character ".json" suffix, so
            // zh_CN.json gives zh_CN.
            Locale locale = parseLocale(filename.substring(0, filename.length() - ".json".length()));
            logger.info("load i18n resource {} for locale {}...", filename, locale);
            // The reader is closed after each file; an IOException while opening a file ends the
            // whole build, and files not yet read are skipped.
            try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                Map<String, String> map = JsonUtil.readJson(reader, JsonUtil.TYPE_MAP_STRING_STRING);
                translators.add(locale, map);
            }
        }
        return translators;
    }

    /**
     * "zh_CN" gives language zh and country CN; "en" gives language en only.
     */
    public static Locale parseLocale(String locale) {
        int n = locale.indexOf('_');
        // Only the first underscore splits the name, so "zh_Hant_TW" gives language zh and country
        // "Hant_TW".
        return n < 0 ? new Locale(locale) : new Locale(locale.substring(0, n), locale.substring(n + 1));
    }
}
