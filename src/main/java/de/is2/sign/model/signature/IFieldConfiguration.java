package de.is2.sign.model.signature;

/**
 * Configuration of an input field (signature or form field): position, tab order, layout and
 * validation, as read from the PDF or given by the caller.
 */
public interface IFieldConfiguration {

	PagePosition getPosition();

	void setPosition(PagePosition position);

	Integer getPosindex();

	void setPosindex(Integer posindex);

	Boolean getRequired();

	void setRequired(Boolean required);

	String getFont();

	void setFont(String font);

	/**
	 * SignatureConfig keeps size in a transient field, so it reads null after loading or
	 * deserialising.
	 */
	Integer getSize();

	void setSize(Integer size);

	Integer getMaxlen();

	void setMaxlen(Integer maxlen);

	/**
	 * exactlen has no counterpart in SignatureData and is not filled by copyInfoFromSignData.
	 */
	Integer getExactlen();

	void setExactlen(Integer exactlen);

	String getScript();

	void setScript(String script);

	String getBackgroundcolor();

	void setBackgroundcolor(String backgroundcolor);

	String getBordercolor();

	void setBordercolor(String bordercolor);

	String getBordersize();

	void setBordersize(String bordersize);

	String getBorderstyle();

	void setBorderstyle(String borderstyle);

	String getQuickinfo();

	void setQuickinfo(String quickinfo);

	String getVisibility();

	void setVisibility(String visibility);

	String getTextcolor();

	void setTextcolor(String textcolor);

	String getTextalign();

	void setTextalign(String textalign);
}
