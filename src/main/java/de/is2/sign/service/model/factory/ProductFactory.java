/*
 * Spring bean that builds a Product and sets only its id, leaving every other field untouched.
 */
package de.is2.sign.service.model.factory;

import de.is2.sign.service.model.Product;

import org.springframework.stereotype.Component;

/**
 * Creates the products of a session.
 */
@Component("productFactory")
public class ProductFactory {

	public Product createProduct(String id) {
		Product product = new Product();
		product.setId(id);
		return product;
	}
}
