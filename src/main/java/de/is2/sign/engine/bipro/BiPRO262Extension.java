/*
 * Holds nine String fields and an Integer Order as a plain Lombok @Data bean with generated
 * accessors, equals, hashCode and toString.
 */
package de.is2.sign.engine.bipro;

import lombok.Data;

@Data
public class BiPRO262Extension {

    private String Email;
    private String Vorname;
    private String Nachname;
    private String Anrede;
    private String Geschlecht;
    private String Geburtsdatum;
    private String Adresse;
    private String TelefonFestnetz;
    private String TelefonMobil;
    private Integer Order;

}
