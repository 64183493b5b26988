/*
 * Answers GET /version with a plain-text body made of a label and the application's VERSION
 * constant.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.CryptoApiApplication;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class VersionController {

    /**
     * Without ResponseBody, this Controller's returned string would be treated as a view name
     * instead of the response text.
     */
    @ResponseBody
    @GetMapping("/version")
    public String getVersion() {
        return "Version: " + CryptoApiApplication.VERSION;
    }
}
