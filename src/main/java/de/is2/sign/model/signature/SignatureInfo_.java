/*
 * Static JPA metamodel for SignatureInfo: the persistence provider fills these volatile attributes
 * at startup, and Criteria queries use them to refer to the embeddable's fields with checked
 * types.
 */
package de.is2.sign.model.signature;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Signaturdatenbank<p/>
 * Metamodelklasse für die Signatur
 *
 */
@StaticMetamodel(SignatureInfo.class)
public abstract class SignatureInfo_ {
    /**
     * Each attribute's name and type must match its field in SignatureInfo, so renaming a field
     * there means renaming it here.
     */
    public static volatile SingularAttribute<SignatureInfo, Double> metersPerSecond;

	public static volatile SingularAttribute<SignatureInfo, Double> distanceTraveled;
	public static volatile SingularAttribute<SignatureInfo, Double> samplesPerSecond;
	public static volatile SingularAttribute<SignatureInfo, Integer> numberOfInterruptions;
    public static volatile SingularAttribute<SignatureInfo, Integer> time;
}
