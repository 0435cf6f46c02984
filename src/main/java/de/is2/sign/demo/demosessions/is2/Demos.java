package de.is2.sign.demo.demosessions.is2;

import de.is2.sign.aufrufer.model.demosessions.DemoSession;

/**
 * objects of {@link DemoSession} are associated with the DEMOS view
 */
public abstract class Demos extends DemoSession {
	@Override
	public String[] getSecurityGroups() {
		// Limits every demo under Demos to holders of this role, unless a subclass overrides it.
		return new String[] { "ROLE_INSIGN_GROUP_IS2" };
	}

	@Override
	public Views[] getViews() {
		// Returns a new array on each call, so callers may change it.
		return new Views[] { Views.DEMOS };
	}
}
