/*
 * Wraps each call to a method annotated with RequireSignIn and lets it run only when
 * UserProfileContext has a current user profile.
 */
package com.dallevex.crypto.ui.web.mvc.support;

import com.dallevex.crypto.ui.user.UserProfileContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RequireSignInAspect {

	@Around("@annotation(RequireSignIn)")
	public Object checkSignIn(ProceedingJoinPoint joinPoint) throws Throwable {
		// A null profile means no one is signed in, and the throw happens before the target method
		// runs.
		if (UserProfileContext.getCurrentUserProfile() == null) {
			throw new RequireSignInException();
		}
		return joinPoint.proceed();
	}
}
