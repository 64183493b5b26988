/*
 * Unchecked exception RequireSignInAspect throws when no user is signed in.
 */
package com.dallevex.crypto.ui.web.mvc.support;

public class RequireSignInException extends RuntimeException {

}
