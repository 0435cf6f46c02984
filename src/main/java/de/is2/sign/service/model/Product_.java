/*
 * Static JPA metamodel of Product with handles for the Long dbid and the String attributes
 * displayname and id.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Product.class)
public abstract class Product_ {

	public static volatile SingularAttribute<Product, Long> dbid;
	public static volatile SingularAttribute<Product, String> displayname;
	public static volatile SingularAttribute<Product, String> id;

}
