/*
 * Marks methods that need a signed-in user; runtime retention lets RequireSignInAspect detect it
 * at call time.
 */
package com.dallevex.crypto.ui.web.mvc.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireSignIn {

}
