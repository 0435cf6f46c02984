/*
 * Exposes engine settings read from Spring properties through the ISignEngineConfig interface.
 * Spring fills each field by placeholder injection when it creates the bean, and the setters let a
 * caller change the values afterwards.
 */
package de.is2.sign.engine;

import de.is2.sign.service.model.FormFlatteningMode;
import de.is2.sign.service.model.ISignEngineConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * With prototype scope, each injection point or context lookup gets its own instance, so a setter
 * call on one instance changes no other instance.
 */
@Component
@Scope(value = "prototype")
public class SignEngineConfig implements ISignEngineConfig {

	@Value("${pdf.signature.qualityscale}")
	private Double qualityscale;

	/**
	 * Spring converts the property text to the enum by constant name, so a value that matches no
	 * FormFlatteningMode constant makes bean creation fail.
	 */
	@Value("${pdf.formflattening}")
	private FormFlatteningMode formflattening;

	@Value("${timestamping.tsa.enabled}")
	private boolean tsaEnabled;

	@Value("${pdf.embedBiometricData}")
	private boolean embedBiometricData;

	@Value("${pdf.removejavascript}")
	private boolean removeScripts;

	@Override
	public Double getQualityscale() {
		return qualityscale;
	}

	/**
	 * This changes only this instance, not the underlying property.
	 */
	public void setQualityscale(Double qualityscale) {
		this.qualityscale = qualityscale;
	}

	@Override
	public FormFlatteningMode getFormflattening() {
		return formflattening;
	}

	public void setFormflattening(FormFlatteningMode formflattening) {
		this.formflattening = formflattening;
	}

	@Override
	public boolean isTsaEnabled() {
		return tsaEnabled;
	}

	public void setTsaEnabled(boolean tsaEnabled) {
		this.tsaEnabled = tsaEnabled;
	}

	public boolean isEmbedBiometricData() {
		return embedBiometricData;
	}

	public void setEmbedBiometricData(boolean embedBiometricData) {
		this.embedBiometricData = embedBiometricData;
	}

	public void setRemoveScripts(boolean removeScripts) {
		this.removeScripts = removeScripts;
	}

	@Override
	public boolean isRemoveScripts() {
		return removeScripts;
	}

}
