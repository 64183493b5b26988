/*
 * Lists mail templates from uiDb and prepares the create and edit forms for them. Both forms share
 * one template and differ only in the create flag, the prefilled template and the action URL. The
 * actions point to /proxy/ui/mail paths, which are not mapped in this controller. Language and
 * mail type choices come from the LangType and MailType enums as sorted names.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.enums.MailType;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.ui.model.MailTemplate;
import com.dallevex.crypto.util.MapUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/mail")
public class MailManageController extends AbstractManageController {

    @GetMapping(value = "/")
    public ModelAndView listMailTemplates() {
        // Ordered by type, then lang, so the languages of one mail type sit together.
        List<MailTemplate> templates = uiDb.from(MailTemplate.class)
                .orderBy("type")
                .orderBy("lang")
                .list();
        return prepareModelAndView("mail/templates.html", "templates", templates);
    }

    @GetMapping(value = "/create")
    public ModelAndView createMailTemplate() {
        // Prefills a new template with REGISTER_OK in English, an empty subject and a sample HTML
        // body for the form to show.
        var template = new MailTemplate();
        template.type = MailType.REGISTER_OK;
        template.lang = LangType.en;
        template.mailSubject = "";
        template.mailBody = "<h1>Mail Template Sample</h1>\n<p>Message...</p>";
        return prepareModelAndView("mail/template_form.html", MapUtil.of(
                "create", true,
                "action", "/proxy/ui/mail/create",
                "langs", getLangTypes(),
                "types", getMailTypes(),
                "template", template));
    }

    @GetMapping(value = "/{id}/edit")
    public ModelAndView editMailTemplate(@PathVariable("id") long id) {
        MailTemplate template = uiDb.get(MailTemplate.class, id);
        // The edit form posts to an update URL built from the same id that was loaded.
        return prepareModelAndView("mail/template_form.html", MapUtil.of(
                "create", false,
                "action", "/proxy/ui/mail/" + id + "/update",
                "langs", getLangTypes(),
                "types", getMailTypes(),
                "template", template));
    }

    /**
     * Enum names are sorted alphabetically, so the drop-down order does not depend on declaration
     * order.
     */
    List<String> getLangTypes() {
        return Arrays.stream(LangType.values()).map(Enum::name).sorted().collect(Collectors.toList());
    }

    List<String> getMailTypes() {
        return Arrays.stream(MailType.values()).map(Enum::name).sorted().collect(Collectors.toList());
    }
}
