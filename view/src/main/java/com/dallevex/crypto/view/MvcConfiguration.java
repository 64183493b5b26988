package com.dallevex.crypto.view;

import com.dallevex.crypto.view.filter.AbstractFilter;
import com.dallevex.crypto.view.function.AbstractFunction;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.extension.Function;
import com.mitchellbosecke.pebble.loader.ClasspathLoader;
import com.mitchellbosecke.pebble.spring.servlet.PebbleViewResolver;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

/**
 * Pebble views, the locale cookie and static files of a web program. View names carry their
 * suffix, e.g. "user/profile.html", and are read from classpath templates/.
 */
public class MvcConfiguration implements WebMvcConfigurer {

	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Registers every AbstractFilter and AbstractFunction bean under its name; Pebble does not find
	 * them by itself.
	 */
	@Bean
	public PebbleEngine pebbleEngine(ObjectProvider<AbstractFilter> filterBeans,
			ObjectProvider<AbstractFunction> functionBeans) {
		Map<String, Filter> filters = new HashMap<>();
		filterBeans.forEach(f -> filters.put(f.getName(), f));
		Map<String, Function> functions = new HashMap<>();
		functionBeans.forEach(f -> functions.put(f.getName(), f));
		logger.info("init pebble with filters {} and functions {}...", filters.keySet(), functions.keySet());
		return new PebbleEngine.Builder().loader(new ClasspathLoader()).extension(new AbstractExtension() {
			@Override
			public Map<String, Filter> getFilters() {
				return filters;
			}

			@Override
			public Map<String, Function> getFunctions() {
				return functions;
			}
		}).build();
	}

	/**
	 * The resolver hands its prefix and suffix on to the engine's loader.
	 */
	@Bean
	public PebbleViewResolver pebbleViewResolver(PebbleEngine pebbleEngine) {
		PebbleViewResolver resolver = new PebbleViewResolver(pebbleEngine);
		resolver.setPrefix("templates/");
		resolver.setContentType("text/html;charset=UTF-8");
		return resolver;
	}

	/**
	 * Named localeResolver so that the DispatcherServlet uses it too; controllers inject it to set
	 * the locale.
	 */
	@Bean("localeResolver")
	public CookieLocaleResolver createLocaleResolver() {
		CookieLocaleResolver resolver = new CookieLocaleResolver();
		resolver.setCookieName("_locale_");
		return resolver;
	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/static/**").addResourceLocations("classpath:/static/");
	}
}
