/*
 * Administers Manager accounts in manageDb: list, edit, create and delete. The list and edit views
 * replace passwd and random with asterisks on the loaded objects before rendering; nothing in
 * those handlers writes them back. The update and delete handlers refuse to change the root
 * manager's permissions or to delete it. Creation stores a new account whose password is generated
 * here and kept only as a two-step HMAC-SHA256 hash.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.Modules;
import com.dallevex.crypto.manage.model.Manager;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/manager")
public class ManagerManageController extends AbstractManageController {

    @GetMapping(value = "/")
    public ModelAndView listAllManagers() {
        // The asterisks are set only on the in-memory objects handed to the view.
        List<Manager> managers = manageDb.from(Manager.class).orderBy("id").list();
        // mask password:
        managers.forEach(m -> {
            m.passwd = "******";
            m.random = "******";
        });
        return prepareModelAndView("manager/managers.html",
                MapUtil.of("managers", managers, "permissions", Modules.asStrings()));
    }

    @GetMapping(value = "/{id}/edit")
    public ModelAndView editManager(@PathVariable("id") long id) {
        Manager manager = manageDb.get(Manager.class, id);
        // mask password:
        manager.passwd = "******";
        manager.random = "******";
        return prepareModelAndView("manager/managers_edit.html", MapUtil.of(
                "create", false,
                "action", "/manager/" + id + "/update",
                "manager", manager,
                "permissions", Modules.asStrings()));
    }

    @PostMapping(value = "/{id}/update")
    @Transactional
    public String editManager(@PathVariable("id") long id, @RequestParam("name") String name,
            @RequestParam("permissions") String permissions) {
        logger.info("will update manager {}...", id);
        name = name.trim();
        if (name.isEmpty()) {
            throw new RuntimeException("Bad name.");
        }
        Manager manager = manageDb.get(Manager.class, id);
        manager.name = name;
        // For the root manager only the name changes, and the submitted permissions are dropped
        // with a warning instead of an error.
        if (manager.isRoot()) {
            logger.warn("Cannot change root permission!");
        } else {
            manager.permissions = permissions;
        }
        manageDb.update(manager);
        return "redirect:/manager/";
    }

    @GetMapping(value = "/create")
    public ModelAndView createManager() {
        Manager manager = new Manager();
        // An empty permission string means the form starts with no permission selected.
        manager.permissions = "";
        return prepareModelAndView("manager/managers_edit.html", MapUtil.of(
                "create", true,
                "action", "/manager/create",
                "manager", manager,
                "permissions", Modules.asStrings()));
    }

    @PostMapping(value = "/create")
    @Transactional
    public String createManager(@RequestParam("email") String email, @RequestParam("name") String name,
            @RequestParam("permissions") String permissions) {
        logger.info("will create manager: {}...", email);
        // Email is trimmed and lowercased before it is stored and used as hash input, so verifying
        // a password later needs the same lowercased email.
        email = email.trim().toLowerCase();
        if (email.isEmpty()) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Bad email.");
        }
        name = name.trim();
        if (name.isEmpty()) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "name", "Bad name.");
        }
        // A 12-character password drawn from the 62 letters and digits.
        String password = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789",
                12);
        Manager manager = new Manager();
        manager.email = email;
        manager.name = name;
        manager.permissions = permissions;
        // A 20-character random value stored with the account and used as the second hash input.
        manager.random = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789",
                20);
        // The password is hashed with the email, and that result again with the random value;
        // checking a password needs both the email and the stored random.
        String hashed = HashUtil.hmacSha256(password, email);
        manager.passwd = HashUtil.hmacSha256(hashed, manager.random);
        manageDb.save(manager);
        logger.info("send password {} to mail {}...", password, email);
        return "redirect:/manager/";
    }

    @PostMapping(value = "/{id}/delete")
    @Transactional
    public String delete(@PathVariable("id") long id) {
        Manager manager = manageDb.get(Manager.class, id);
        // The root manager is refused with OPERATION_FAILED before anything is removed.
        if (manager.isRoot()) {
            throw new ApiException(ApiError.OPERATION_FAILED, null, "Cannot delete root manager.");
        }
        logger.info("will delete manager: {}...", manager.email);
        manageDb.remove(manager);
        return "redirect:/manager/";
    }
}
