/*
 * Carries five nullable numeric measurements as a serializable bean, with plain getters and
 * setters and a hand-written value equality. equals, hashCode and toString all read the fields
 * through the getters in the same fixed order, so a subclass that overrides a getter changes all
 * three consistently. Null is treated as an ordinary value: two nulls are equal, and a null field
 * feeds the constant 43 into the hash.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

public class JSONSignatureInfo implements Serializable {

    /**
     * Fixed stream version; changing it makes previously serialized instances fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields are boxed types, so each can be null when unset, and the setters accept null
     * without any check.
     */
    @DocumentedType(value = "Samplingrate in s")
    private Double samplesPerSecond;

    @DocumentedType(value = "Signaturlänge")
    private Double distanceTraveled;

    @DocumentedType(value = "Geschwindigkeit")
    private Double metersPerSecond;

    @DocumentedType(value = "Anzahl der Absetzungen")
    private Integer numberOfInterruptions;

    @DocumentedType(value = "Zeit in ms")
    private Integer time;

    /**
     * @return the samplesPerSecond
     */
    public Double getSamplesPerSecond() {
        return samplesPerSecond;
    }

    /**
     * @return the distanceTraveled
     */
    public Double getDistanceTraveled() {
        return distanceTraveled;
    }

    /**
     * @return the metersPerSecond
     */
    public Double getMetersPerSecond() {
        return metersPerSecond;
    }

    /**
     * @return the numberOfInterruptions
     */
    public Integer getNumberOfInterruptions() {
        return numberOfInterruptions;
    }

    /**
     * @return the time
     */
    public Integer getTime() {
        return time;
    }

    /**
     * @param samplesPerSecond the samplesPerSecond to set
     */
    public void setSamplesPerSecond(Double samplesPerSecond) {
        this.samplesPerSecond = samplesPerSecond;
    }

    /**
     * @param distanceTraveled the distanceTraveled to set
     */
    public void setDistanceTraveled(Double distanceTraveled) {
        this.distanceTraveled = distanceTraveled;
    }

    /**
     * @param metersPerSecond the metersPerSecond to set
     */
    public void setMetersPerSecond(Double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * @param numberOfInterruptions the numberOfInterruptions to set
     */
    public void setNumberOfInterruptions(Integer numberOfInterruptions) {
        this.numberOfInterruptions = numberOfInterruptions;
    }

    /**
     * @param time the time to set
     */
    public void setTime(Integer time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // instanceof also rejects null, so equals(null) returns false without a
        // NullPointerException.
        if (!(o instanceof JSONSignatureInfo)) return false;
        final JSONSignatureInfo other = (JSONSignatureInfo) o;
        // canEqual is asked of the other object, so a subclass that overrides it to reject plain
        // instances keeps equals symmetric in both directions.
        if (!other.canEqual((Object) this)) return false;
        final Object this$samplesPerSecond = this.getSamplesPerSecond();
        final Object other$samplesPerSecond = other.getSamplesPerSecond();
        // Double.equals compares bit patterns, so NaN equals NaN here while 0.0 and -0.0 are
        // unequal, unlike the == operator.
        if (this$samplesPerSecond == null ? other$samplesPerSecond != null : !this$samplesPerSecond.equals(other$samplesPerSecond))
            return false;
        final Object this$distanceTraveled = this.getDistanceTraveled();
        final Object other$distanceTraveled = other.getDistanceTraveled();
        if (this$distanceTraveled == null ? other$distanceTraveled != null : !this$distanceTraveled.equals(other$distanceTraveled))
            return false;
        final Object this$metersPerSecond = this.getMetersPerSecond();
        final Object other$metersPerSecond = other.getMetersPerSecond();
        if (this$metersPerSecond == null ? other$metersPerSecond != null : !this$metersPerSecond.equals(other$metersPerSecond))
            return false;
        final Object this$numberOfInterruptions = this.getNumberOfInterruptions();
        final Object other$numberOfInterruptions = other.getNumberOfInterruptions();
        if (this$numberOfInterruptions == null ? other$numberOfInterruptions != null : !this$numberOfInterruptions.equals(other$numberOfInterruptions))
            return false;
        final Object this$time = this.getTime();
        final Object other$time = other.getTime();
        if (this$time == null ? other$time != null : !this$time.equals(other$time)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        // Returns true for this class and any subclass; overriding it narrows which objects equals
        // will accept.
        return other instanceof JSONSignatureInfo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $samplesPerSecond = this.getSamplesPerSecond();
        // Each field folds in as result * 59 + fieldHash, with 43 for null; for an instance with
        // all five fields null the steps give 102, 6061, 357642, 21100921 and finally 1244954382,
        // which still fits in an int.
        result = result * PRIME + ($samplesPerSecond == null ? 43 : $samplesPerSecond.hashCode());
        final Object $distanceTraveled = this.getDistanceTraveled();
        result = result * PRIME + ($distanceTraveled == null ? 43 : $distanceTraveled.hashCode());
        final Object $metersPerSecond = this.getMetersPerSecond();
        result = result * PRIME + ($metersPerSecond == null ? 43 : $metersPerSecond.hashCode());
        final Object $numberOfInterruptions = this.getNumberOfInterruptions();
        result = result * PRIME + ($numberOfInterruptions == null ? 43 : $numberOfInterruptions.hashCode());
        final Object $time = this.getTime();
        result = result * PRIME + ($time == null ? 43 : $time.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset field as the text null.
        return "JSONSignatureInfo(samplesPerSecond=" + this.getSamplesPerSecond() + ", distanceTraveled=" + this.getDistanceTraveled() + ", metersPerSecond=" + this.getMetersPerSecond() + ", numberOfInterruptions=" + this.getNumberOfInterruptions() + ", time=" + this.getTime() + ")";
    }

}
