/*
 * Holds details about the client that sent a request: user agent, platform, IP address, referer, a
 * location object and browser and screen sizes. Each of the nine fields is nullable and has a
 * plain getter and setter. equals, hashCode and toString are written out by hand over the same
 * nine fields in the same order, read through the getters. canEqual lets a subclass refuse
 * equality with this class, so that equals stays symmetric.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;

public class JSONClientInput implements Serializable {
    /**
     * The fixed value keeps instances serialized under this class readable after recompiling, as
     * long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 5329623371284826680L;
    
    private String userAgent;
    private String clientPlatform;
    private String ipAddress;
    private String referer;
    /**
     * equals and hashCode below rely on JSONLocationInput's own equals and hashCode for this
     * field.
     */
    private JSONLocationInput location;
    /**
     * Boxed Integer sizes let an absent value stay null, which equals and hashCode treat
     * differently from 0.
     */
    private Integer browserWidth;
    private Integer browserHeight;
    private Integer screenWidth;
    private Integer screenHeight;
    
    public String getUserAgent() {
        return userAgent;
    }
    
    public String getClientPlatform() {
        return clientPlatform;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public String getReferer() {
        return referer;
    }
    
    public JSONLocationInput getLocation() {
        return location;
    }
    
    public Integer getBrowserWidth() {
        return browserWidth;
    }
    
    public Integer getBrowserHeight() {
        return browserHeight;
    }
    
    public Integer getScreenWidth() {
        return screenWidth;
    }
    
    public Integer getScreenHeight() {
        return screenHeight;
    }
    
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
    
    public void setClientPlatform(final String clientPlatform) {
        this.clientPlatform = clientPlatform;
    }
    
    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public void setReferer(final String referer) {
        this.referer = referer;
    }
    
    public void setLocation(final JSONLocationInput location) {
        this.location = location;
    }
    
    public void setBrowserWidth(final Integer browserWidth) {
        this.browserWidth = browserWidth;
    }
    
    public void setBrowserHeight(final Integer browserHeight) {
        this.browserHeight = browserHeight;
    }
    
    public void setScreenWidth(final Integer screenWidth) {
        this.screenWidth = screenWidth;
    }
    
    public void setScreenHeight(final Integer screenHeight) {
        this.screenHeight = screenHeight;
    }
    
    /**
     * Checks identity first, then type, then canEqual, then compares the fields one by one and
     * returns false at the first mismatch. A field counts as equal when both sides are null or
     * when equals holds between them.
     */
    @Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONClientInput))
			return false;
		final JSONClientInput other = (JSONClientInput) o;
		// Asks the other object rather than this one, so a subclass that overrides canEqual to
		// reject plain JSONClientInput also makes this side return false.
		if (!other.canEqual((Object) this))
			return false;
		final Object this$userAgent = this.getUserAgent();
		final Object other$userAgent = other.getUserAgent();
		// Null-safe comparison: a null userAgent on one side and "x" on the other returns false,
		// while null on both sides passes on to the next field.
		if (this$userAgent == null ? other$userAgent != null : !this$userAgent.equals(other$userAgent))
			return false;
		final Object this$clientPlatform = this.getClientPlatform();
		final Object other$clientPlatform = other.getClientPlatform();
		if (this$clientPlatform == null ? other$clientPlatform != null : !this$clientPlatform.equals(other$clientPlatform))
			return false;
		final Object this$ipAddress = this.getIpAddress();
		final Object other$ipAddress = other.getIpAddress();
		if (this$ipAddress == null ? other$ipAddress != null : !this$ipAddress.equals(other$ipAddress))
			return false;
		final Object this$referer = this.getReferer();
		final Object other$referer = other.getReferer();
		if (this$referer == null ? other$referer != null : !this$referer.equals(other$referer))
			return false;
		final Object this$location = this.getLocation();
		final Object other$location = other.getLocation();
		if (this$location == null ? other$location != null : !this$location.equals(other$location))
			return false;
		final Object this$browserWidth = this.getBrowserWidth();
		final Object other$browserWidth = other.getBrowserWidth();
		if (this$browserWidth == null ? other$browserWidth != null : !this$browserWidth.equals(other$browserWidth))
			return false;
		final Object this$browserHeight = this.getBrowserHeight();
		final Object other$browserHeight = other.getBrowserHeight();
		if (this$browserHeight == null ? other$browserHeight != null : !this$browserHeight.equals(other$browserHeight))
			return false;
		final Object this$screenWidth = this.getScreenWidth();
		final Object other$screenWidth = other.getScreenWidth();
		if (this$screenWidth == null ? other$screenWidth != null : !this$screenWidth.equals(other$screenWidth))
			return false;
		final Object this$screenHeight = this.getScreenHeight();
		final Object other$screenHeight = other.getScreenHeight();
		if (this$screenHeight == null ? other$screenHeight != null : !this$screenHeight.equals(other$screenHeight))
			return false;
		return true;
	}
    
    /**
     * A subclass that adds fields to equals must override this method too, otherwise comparisons
     * with base instances lose symmetry.
     */
    protected boolean canEqual(final Object other) {
		return (other instanceof JSONClientInput);
	}
    
    /**
     * Folds the nine fields in the same order as equals, so equal objects get equal hashes. A
     * field added to equals must also be added here.
     */
    @Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $userAgent = this.getUserAgent();
		// Each step multiplies by 59 and adds the field's hash, or 0 for null. Starting from 1, a
		// null userAgent gives 59 and a userAgent with hash 3 gives 62. Later steps can overflow
		// int and wrap silently, which keeps the result consistent with equals.
		result = result * PRIME + ($userAgent == null ? 0 : $userAgent.hashCode());
		final Object $clientPlatform = this.getClientPlatform();
		result = result * PRIME + ($clientPlatform == null ? 0 : $clientPlatform.hashCode());
		final Object $ipAddress = this.getIpAddress();
		result = result * PRIME + ($ipAddress == null ? 0 : $ipAddress.hashCode());
		final Object $referer = this.getReferer();
		result = result * PRIME + ($referer == null ? 0 : $referer.hashCode());
		final Object $location = this.getLocation();
		result = result * PRIME + ($location == null ? 0 : $location.hashCode());
		final Object $browserWidth = this.getBrowserWidth();
		result = result * PRIME + ($browserWidth == null ? 0 : $browserWidth.hashCode());
		final Object $browserHeight = this.getBrowserHeight();
		result = result * PRIME + ($browserHeight == null ? 0 : $browserHeight.hashCode());
		final Object $screenWidth = this.getScreenWidth();
		result = result * PRIME + ($screenWidth == null ? 0 : $screenWidth.hashCode());
		final Object $screenHeight = this.getScreenHeight();
		result = result * PRIME + ($screenHeight == null ? 0 : $screenHeight.hashCode());
		return result;
	}
    
    @Override
	public String toString() {
		// Concatenation prints null fields as "null" and renders location through its own
		// toString. The output includes the IP address and referer, so wherever it is logged holds
		// those values.
		return "JSONClientInput(userAgent=" + this.getUserAgent() + ", clientPlatform=" + this.getClientPlatform()
				+ ", ipAddress=" + this.getIpAddress() + ", referer=" + this.getReferer() + ", location="
				+ this.getLocation() + ", browserWidth=" + this.getBrowserWidth() + ", browserHeight="
				+ this.getBrowserHeight() + ", screenWidth=" + this.getScreenWidth() + ", screenHeight="
				+ this.getScreenHeight() + ")";
	}
}
