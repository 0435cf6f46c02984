package de.is2.sign.util;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Copies bean properties from source to dest, but leaves dest unchanged wherever the source
 * property is null or its name is in ignoreProperties.
 */
public class BeanUtilsExt extends BeanUtils {

  public static void copyPropertiesIgnoreNull(Object source, Object dest, String... ignoreProperties) {
    final List<String> ignoreList = new ArrayList<String>();

    final BeanWrapper src = new BeanWrapperImpl(source);
    final PropertyDescriptor[] descriptors = src.getPropertyDescriptors();
    for (PropertyDescriptor descriptor : descriptors) {
      // Example: a source with name=null and age=5 copies only age, so dest keeps its own name.
      if (src.getPropertyValue(descriptor.getName()) == null) {
        ignoreList.add(descriptor.getName());
      }
    }

    if (ignoreProperties != null) {
      ignoreList.addAll(Arrays.asList(ignoreProperties));
    }

    BeanUtils.copyProperties(source, dest, ignoreList.toArray(new String[ignoreList.size()]));
  }

}
