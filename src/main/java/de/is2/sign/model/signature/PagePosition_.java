/*
 * Static metamodel for the embeddable PagePosition; the provider sets these fields at startup, and
 * Criteria queries reach them through an owner's position path, for example to filter on page.
 */
package de.is2.sign.model.signature;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PagePosition.class)
public abstract class PagePosition_ {

	public static volatile SingularAttribute<PagePosition, Double> y0;
	public static volatile SingularAttribute<PagePosition, Double> w;
	public static volatile SingularAttribute<PagePosition, Double> x0;
	public static volatile SingularAttribute<PagePosition, Double> h;
	public static volatile SingularAttribute<PagePosition, String> fieldref;
	public static volatile SingularAttribute<PagePosition, Integer> page;

}
