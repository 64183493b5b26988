package com.dallevex.crypto.ui.web.mvc.i18n;

import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.view.function.AbstractFunction;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Template function {{ _('Sign in') }}: translates the text by the current request's translator.
 * Further arguments are format arguments: {{ _('%s messages', n) }}.
 */
@Component
public class TranslateFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "_";
    }

    @Override
    public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) {
        // without argument names Pebble passes positional arguments as "0", "1", ...
        Object[] formatArgs = new Object[args.size() - 1];
        for (int i = 0; i < formatArgs.length; i++) {
            formatArgs[i] = args.get(String.valueOf(i + 1));
        }
        return UserProfileContext.getCurrentTranslator().translate(String.valueOf(args.get("0")), formatArgs);
    }
}
