/*
 * Embeds owner, visibility and ownedBy as columns of the owning entity's table; @Data bases
 * equality on all three.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * Who owns an object and who may see it.
 */
@Embeddable
@Data
public class Permission implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(length = 500)
	@Size(max = 500)
	private String owner;

	@Column(length = 200)
	@Size(max = 200)
	private String visibility;

	/**
	 * Boxed, so null when never set.
	 */
	private Boolean ownedBy;
}
