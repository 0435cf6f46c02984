/*
 * Holds one photo upload request: file metadata, the session and pairing context it belongs to,
 * and the image itself as a base64 string, with one getter and setter per field. Only sessionid
 * has @NotEmpty, so validation accepts a request where every other field, the image included, is
 * null. equals, canEqual and hashCode cover all ten fields in the same order, and toString prints
 * all of them.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Input JSON for upload photos.
 */
public class JSONPhotoUpload {

    /**
     * This is a boxed Long, so an absent size stays null rather than 0. Nothing in this class
     * compares it with the length of image.
     */
    @DocumentedType("Size of the file")
	private Long filesize;

    @DocumentedType("Filename")
    private String filename;

    @DocumentedType("Name of the uploader")
    private String uploader;
    
    @DocumentedType("Displayname")
    private String displayname;


    /**
     * This is the only constraint in the class. A validator rejects a null or empty session ID but
     * checks no other field.
     */
    @NotEmpty
    @DocumentedType("Session ID")
    private String sessionid;
    
    @DocumentedType("Optional Product-ID")
    private String productid;
    
    @DocumentedType("Token of the paired device")
    private String pairingToken;
    
    @DocumentedType("User-ID")
    private String user;
    
    /**
     * Base64 text of the image, which nothing in this class decodes or checks. equals and hashCode
     * read it in full, so their cost grows with its length.
     */
    @DocumentedType("Image as base64")
    private String image;
    
    @DocumentedType("Image-ID")
    private String photoid;


	public Long getFilesize() {
		return filesize;
	}

	public String getFilename() {
		return filename;
	}

	public String getUploader() {
		return uploader;
	}

	public String getDisplayname() {
		return displayname;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getProductid() {
		return productid;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public String getUser() {
		return user;
	}

	public String getImage() {
		return image;
	}

	public String getPhotoid() {
		return photoid;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setPhotoid(String photoid) {
		this.photoid = photoid;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONPhotoUpload))
			return false;
		JSONPhotoUpload other = (JSONPhotoUpload) o;
		// Delegating to the other object's canEqual keeps the relation symmetric if a subclass
		// narrows canEqual to its own type.
		if (!other.canEqual(this))
			return false;
		// Each field is compared null-safely: two nulls match, and a null against a value does
		// not. The first field that differs ends the check.
		Object this$filesize = this.getFilesize();
		Object other$filesize = other.getFilesize();
		if (this$filesize == null ? other$filesize != null : !this$filesize.equals(other$filesize))
			return false;
		Object this$filename = this.getFilename();
		Object other$filename = other.getFilename();
		if (this$filename == null ? other$filename != null : !this$filename.equals(other$filename))
			return false;
		Object this$uploader = this.getUploader();
		Object other$uploader = other.getUploader();
		if (this$uploader == null ? other$uploader != null : !this$uploader.equals(other$uploader))
			return false;
		Object this$displayname = this.getDisplayname();
		Object other$displayname = other.getDisplayname();
		if (this$displayname == null ? other$displayname != null : !this$displayname.equals(other$displayname))
			return false;
		Object this$sessionid = this.getSessionid();
		Object other$sessionid = other.getSessionid();
		if (this$sessionid == null ? other$sessionid != null : !this$sessionid.equals(other$sessionid))
			return false;
		Object this$productid = this.getProductid();
		Object other$productid = other.getProductid();
		if (this$productid == null ? other$productid != null : !this$productid.equals(other$productid))
			return false;
		Object this$pairingToken = this.getPairingToken();
		Object other$pairingToken = other.getPairingToken();
		if (this$pairingToken == null ? other$pairingToken != null : !this$pairingToken.equals(other$pairingToken))
			return false;
		Object this$user = this.getUser();
		Object other$user = other.getUser();
		if (this$user == null ? other$user != null : !this$user.equals(other$user))
			return false;
		Object this$image = this.getImage();
		Object other$image = other.getImage();
		if (this$image == null ? other$image != null : !this$image.equals(other$image))
			return false;
		Object this$photoid = this.getPhotoid();
		Object other$photoid = other.getPhotoid();
		if (this$photoid == null ? other$photoid != null : !this$photoid.equals(other$photoid))
			return false;
		return true;
	}

	/**
	 * A subclass that adds fields has to override this to accept only its own type, so that equals
	 * stays symmetric with this class.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof JSONPhotoUpload;
	}

	@Override
	public int hashCode() {
		// The ten fields fold in as result*59 plus the field hash, with 43 standing for null. int
		// multiplication wraps silently on overflow, which does no harm because only equal objects
		// must give equal results. For example, with filesize set to 0L, whose hash is 0, the
		// first step gives 1*59+0 = 59.
		final int PRIME = 59;
		int result = 1;
		Object $filesize = this.getFilesize();
		result = result * PRIME + ($filesize == null ? 43 : $filesize.hashCode());
		Object $filename = this.getFilename();
		result = result * PRIME + ($filename == null ? 43 : $filename.hashCode());
		Object $uploader = this.getUploader();
		result = result * PRIME + ($uploader == null ? 43 : $uploader.hashCode());
		Object $displayname = this.getDisplayname();
		result = result * PRIME + ($displayname == null ? 43 : $displayname.hashCode());
		Object $sessionid = this.getSessionid();
		result = result * PRIME + ($sessionid == null ? 43 : $sessionid.hashCode());
		Object $productid = this.getProductid();
		result = result * PRIME + ($productid == null ? 43 : $productid.hashCode());
		Object $pairingToken = this.getPairingToken();
		result = result * PRIME + ($pairingToken == null ? 43 : $pairingToken.hashCode());
		Object $user = this.getUser();
		result = result * PRIME + ($user == null ? 43 : $user.hashCode());
		Object $image = this.getImage();
		result = result * PRIME + ($image == null ? 43 : $image.hashCode());
		Object $photoid = this.getPhotoid();
		result = result * PRIME + ($photoid == null ? 43 : $photoid.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The output holds every field's value as stored, including pairingToken and the whole
		// image string.
		return "JSONPhotoUpload(filesize=" + this.getFilesize() + ", filename=" + this.getFilename() + ", uploader="
				+ this.getUploader() + ", displayname=" + this.getDisplayname() + ", sessionid=" + this.getSessionid()
				+ ", productid=" + this.getProductid() + ", pairingToken=" + this.getPairingToken() + ", user="
				+ this.getUser() + ", image=" + this.getImage() + ", photoid=" + this.getPhotoid() + ")";
	}
}
