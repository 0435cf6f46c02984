/*
 * Holds two nullable lists of role strings and serializes through Jackson, leaving out any list
 * that is null. Getters return the stored list object and setters keep the reference they are
 * given, so a caller that mutates the list afterwards changes this object and its hash. equals and
 * hashCode depend on both lists through ArrayList equality, so element order and duplicates count,
 * and a null list differs from an empty one.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * With NON_NULL a null list is omitted from the JSON output while an empty list is still written
 * as [], so the two states stay distinguishable to the receiver.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType(value = "technische Unterschriftsrollen mit der primären und sekundären Unterschriftsmethode")
public class JSONSignatureRoleConfig implements Serializable{

    private static final long serialVersionUID = 1L;
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
        value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag "
                + "an, welche technischen Unterschriftsrollen mit der primären (Berater oder angemeldeter Hauptbenutzer mit dauerhaften Pairingmöglichkeiten) Unterschriftsmethode geleistet werden sollen. "
                + "Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. "
                + "Wird das Feld mit null übergeben, werden die bereits beim Erstellen der Session definierten Felder verwendet. "
                + "Wird ein leeres Array übegeben, werden die vorherigen Rollen überschrieben."
    )
    private ArrayList<String> rollenZuPrimaerUnterschrift;
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
        value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag "
                + "an, welche technischen Unterschriftsrollen mit der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen. "
                + "Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. "
                + "Wird das Feld mit null übergeben, werden die bereits beim Erstellen der Session definierten Felder verwendet. "
                + "Wird ein leeres Array übegeben, werden die vorherigen Rollen überschrieben."
    )
    private ArrayList<String> rollenZuSekundaerUnterschrift;

    /**
     *
     * @return rollenZuPrimaerUnterschrift
     */
    public ArrayList<String> getRollenZuPrimaerUnterschrift() {
        return rollenZuPrimaerUnterschrift;
    }

    /**
     * @return rollenZuSekundaerUnterschrift
     */
    public ArrayList<String> getRollenZuSekundaerUnterschrift() {
        return rollenZuSekundaerUnterschrift;
    }

    /**
     * Stores the given list as is; null is allowed and makes the field disappear from the
     * serialized JSON.
     */
    public void setRollenZuPrimaerUnterschrift(ArrayList<String> rollenZuPrimaerUnterschrift) {
        this.rollenZuPrimaerUnterschrift = rollenZuPrimaerUnterschrift;
    }

    public void setRollenZuSekundaerUnterschrift(ArrayList<String> rollenZuSekundaerUnterschrift) {
        this.rollenZuSekundaerUnterschrift = rollenZuSekundaerUnterschrift;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JSONSignatureRoleConfig)) return false;
        final JSONSignatureRoleConfig other = (JSONSignatureRoleConfig) o;
        // Lets a subclass that overrides canEqual refuse comparison with plain instances, keeping
        // equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$rollenZuPrimaerUnterschrift = this.getRollenZuPrimaerUnterschrift();
        final Object other$rollenZuPrimaerUnterschrift = other.getRollenZuPrimaerUnterschrift();
        // ArrayList.equals compares element by element in order, so ["a","b"] and ["b","a"] are
        // unequal, as are ["a"] and ["a","a"].
        if (this$rollenZuPrimaerUnterschrift == null ? other$rollenZuPrimaerUnterschrift != null : !this$rollenZuPrimaerUnterschrift.equals(other$rollenZuPrimaerUnterschrift))
            return false;
        final Object this$rollenZuSekundaerUnterschrift = this.getRollenZuSekundaerUnterschrift();
        final Object other$rollenZuSekundaerUnterschrift = other.getRollenZuSekundaerUnterschrift();
        if (this$rollenZuSekundaerUnterschrift == null ? other$rollenZuSekundaerUnterschrift != null : !this$rollenZuSekundaerUnterschrift.equals(other$rollenZuSekundaerUnterschrift))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JSONSignatureRoleConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $rollenZuPrimaerUnterschrift = this.getRollenZuPrimaerUnterschrift();
        // With both lists null the hash is 1*59+43=102, then 102*59+43=6061; with both lists empty
        // each contributes the empty-list hash 1, giving 60 and then 3541, so null and empty hash
        // differently.
        result = result * PRIME + ($rollenZuPrimaerUnterschrift == null ? 43 : $rollenZuPrimaerUnterschrift.hashCode());
        final Object $rollenZuSekundaerUnterschrift = this.getRollenZuSekundaerUnterschrift();
        result = result * PRIME + ($rollenZuSekundaerUnterschrift == null ? 43 : $rollenZuSekundaerUnterschrift.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists print in AbstractCollection form such as [a, b], and a null list prints as null.
        return "JSONSignatureRoleConfig(rollenZuPrimaerUnterschrift=" + this.getRollenZuPrimaerUnterschrift() + ", rollenZuSekundaerUnterschrift=" + this.getRollenZuSekundaerUnterschrift() + ")";
    }
}
