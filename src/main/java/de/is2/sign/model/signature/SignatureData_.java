/*
 * Static metamodel for SignatureData, filled by the persistence provider at startup for
 * type-checked Criteria queries. The client, server, document and signer attributes have no
 * counterpart in SignatureConfig and exist only on the signature side.
 */
package de.is2.sign.model.signature;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SignatureData.class)
public abstract class SignatureData_ {

	public static volatile SingularAttribute<SignatureData, String> clientid;
	public static volatile SingularAttribute<SignatureData, String> signatureBitmap;
	public static volatile SingularAttribute<SignatureData, String> useragent;
	public static volatile SingularAttribute<SignatureData, String> textcolor;
	public static volatile SingularAttribute<SignatureData, String> quickinfo;
	public static volatile SingularAttribute<SignatureData, Boolean> required;
	public static volatile SingularAttribute<SignatureData, String> clientplatform;
	public static volatile SingularAttribute<SignatureData, String> backgroundcolor;
	public static volatile SingularAttribute<SignatureData, String> signatureDataEncrypted;
	public static volatile SingularAttribute<SignatureData, String> clientip;
	public static volatile SingularAttribute<SignatureData, String> dokumentname;
	public static volatile SingularAttribute<SignatureData, String> serverip;
	public static volatile SingularAttribute<SignatureData, String> id;
	/**
	 * lines is list-valued, so filtering on its SignatureLine elements needs a join such as
	 * root.join(lines) instead of get. Such a join can return one SignatureData row per matching
	 * line unless the query is made distinct.
	 */
	public static volatile ListAttribute<SignatureData, SignatureLine> lines;
	public static volatile SingularAttribute<SignatureData, String> signer;
	public static volatile SingularAttribute<SignatureData, String> visibility;
	public static volatile SingularAttribute<SignatureData, String> transaktionsnummer;
	public static volatile SingularAttribute<SignatureData, Boolean> moveable;
	public static volatile SingularAttribute<SignatureData, Integer> baseline;
	public static volatile SingularAttribute<SignatureData, String> dokumentchecksum;
	public static volatile SingularAttribute<SignatureData, String> script;
	public static volatile SingularAttribute<SignatureData, String> bordercolor;
	/**
	 * posindex, required, font, maxlen and the styling attributes match the SignatureConfig fields
	 * that copyInfoFromSignData fills from them; exactlen has no attribute here.
	 */
	public static volatile SingularAttribute<SignatureData, Integer> posindex;
	public static volatile SingularAttribute<SignatureData, String> signerContactData;
	public static volatile SingularAttribute<SignatureData, Long> dbid;
	public static volatile SingularAttribute<SignatureData, String> servertimestamp;
	public static volatile SingularAttribute<SignatureData, String> servername;
	public static volatile SingularAttribute<SignatureData, String> textalign;
	public static volatile SingularAttribute<SignatureData, String> imei;
	public static volatile SingularAttribute<SignatureData, String> bordersize;
	public static volatile SingularAttribute<SignatureData, String> borderstyle;
	public static volatile SingularAttribute<SignatureData, Boolean> cleaned;
	/**
	 * location and position are single-valued: location points to GPSData, whose Double attributes
	 * are listed in GPSData_, and position points to the embedded PagePosition.
	 */
	public static volatile SingularAttribute<SignatureData, GPSData> location;
	public static volatile SingularAttribute<SignatureData, PagePosition> position;
	public static volatile SingularAttribute<SignatureData, Integer> maxlen;
	public static volatile SingularAttribute<SignatureData, String> clienttimestamp;
	public static volatile SingularAttribute<SignatureData, String> font;

}
