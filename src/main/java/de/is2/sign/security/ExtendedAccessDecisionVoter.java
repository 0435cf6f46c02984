package de.is2.sign.security;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * A voter that may end the decision with an {@link AccessException} telling why access is refused,
 * instead of only voting.
 */
public interface ExtendedAccessDecisionVoter<S> extends AccessDecisionVoter<S> {

	/**
	 * Like {@link #vote(Authentication, Object, Collection)}.
	 *
	 * @return {@link #ACCESS_GRANTED}, {@link #ACCESS_ABSTAIN} or {@link #ACCESS_DENIED}
	 * @throws AccessException
	 *             when access is refused for a reason the caller should be told
	 */
	int voteExtended(Authentication authentication, S object, Collection<ConfigAttribute> attributes) throws AccessException;
}
