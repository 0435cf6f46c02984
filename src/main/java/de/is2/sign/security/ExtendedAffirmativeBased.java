/*
 * Access decision manager that allows access as soon as one voter grants it. Extended voters are
 * asked through voteExtended, and an AccessException they throw leaves decide unchanged, so its
 * reason reaches the caller; other voters vote normally.
 */
package de.is2.sign.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AbstractAccessDecisionManager;
import org.springframework.security.core.Authentication;

/**
 * Grants access when one voter grants it (as Spring's AffirmativeBased), asking an
 * {@link ExtendedAccessDecisionVoter} through voteExtended, so that its {@link AccessException}
 * tells the caller why access is refused.
 */
public class ExtendedAffirmativeBased extends AbstractAccessDecisionManager {

	public ExtendedAffirmativeBased(List<AccessDecisionVoter<? extends Object>> decisionVoters) {
		super(decisionVoters);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes) {
		int deny = 0;
		for (AccessDecisionVoter voter : getDecisionVoters()) {
			// A grant returns at once, so later voters are not asked. For example, voters that
			// vote [deny, grant] allow access.
			int result = voter instanceof ExtendedAccessDecisionVoter
					? ((ExtendedAccessDecisionVoter) voter).voteExtended(authentication, object, configAttributes)
					: voter.vote(authentication, object, configAttributes);
			if (result == AccessDecisionVoter.ACCESS_GRANTED) {
				return;
			}
			if (result == AccessDecisionVoter.ACCESS_DENIED) {
				deny++;
			}
		}
		// With no grant, one or more denials raise Spring's AccessDeniedException, not this
		// package's. If every voter abstained, the inherited allow-if-all-abstain setting decides.
		if (deny > 0) {
			throw new org.springframework.security.access.AccessDeniedException(
					messages.getMessage("AbstractAccessDecisionManager.accessDenied", "Access is denied"));
		}
		checkAllowIfAllAbstainDecisions();
	}
}
