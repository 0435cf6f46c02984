/*
 * A Dozer mapper with mappings that copy the JSON config classes onto themselves and
 * QESDataContainer onto JSONQESConfig. For these mappings, null or empty-string source fields do
 * not overwrite the destination, so mapping a partly filled object onto an existing one keeps the
 * destination's values for those fields. Mappings between other types use Dozer's default
 * behaviour.
 */
package de.is2.sign.configuration;

import de.is2.sign.service.model.nonpersist.QESDataContainer;
import de.is2.sign.service.rest.json.JSONDeliveryConfig;
import de.is2.sign.service.rest.json.JSONQESConfig;
import de.is2.sign.service.rest.json.JSONSignConfig;
import de.is2.sign.service.rest.json.JSONSignatureRoleConfig;

import org.dozer.DozerBeanMapper;
import org.dozer.loader.api.BeanMappingBuilder;
import org.dozer.loader.api.TypeMappingOption;
import org.dozer.loader.api.TypeMappingOptions;

public class InSignDozerBeanMapper  extends DozerBeanMapper
{
	/**
	 * The mappings are registered in the constructor, so each new instance carries them without
	 * further setup.
	 */
	public InSignDozerBeanMapper()
	{
		addMapping(getBeanMappingBuilder());
	}
	
	private BeanMappingBuilder getBeanMappingBuilder()
	{
		return new BeanMappingBuilder()
		{
			@Override
			protected void configure()
			{
				// Bei JSONDeliveryConfig soll Null explizit kein Mapping bewirken
				mapping(JSONDeliveryConfig.class, JSONDeliveryConfig.class,
						new TypeMappingOption[]{TypeMappingOptions.mapNull(false),
						TypeMappingOptions.mapEmptyString(false)});

				// Bei JSONSignConfig soll Null explizit kein Mapping bewirken
				mapping(JSONSignConfig.class, JSONSignConfig.class,
						new TypeMappingOption[]{TypeMappingOptions.mapNull(false),
						TypeMappingOptions.mapEmptyString(false)});

				// Bei JSONSignatureRoleConfig soll Null explizit kein Mapping bewirken
				mapping(JSONSignatureRoleConfig.class, JSONSignatureRoleConfig.class,
						new TypeMappingOption[]{TypeMappingOptions.mapNull(false),
						TypeMappingOptions.mapEmptyString(false)});

				// Bei JSONQESConfig soll Null explizit kein Mapping bewirken
				mapping(JSONQESConfig.class, JSONQESConfig.class,
						new TypeMappingOption[]{TypeMappingOptions.mapNull(false),
						TypeMappingOptions.mapEmptyString(false)});
				// This is the only mapping between two different types. Source fields without a
				// counterpart of the same name are not mapped, and null or empty source values
				// keep the existing JSONQESConfig values.
				mapping(QESDataContainer.class, JSONQESConfig.class,
						new TypeMappingOption[]{TypeMappingOptions.mapNull(false),
						TypeMappingOptions.mapEmptyString(false)});
			}
		};
	}
}
