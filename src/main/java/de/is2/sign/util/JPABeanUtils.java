package de.is2.sign.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Makes a deep copy by serializing the object into an in-memory byte array and reading it back.
 */
public class JPABeanUtils {

  public static <T extends Serializable> T deepCopy(Serializable source) throws IOException, ClassNotFoundException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
        oos.writeObject(source);

        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
          // Every object reachable from source must be Serializable; the cast is unchecked, so a
          // wrong T fails only where the caller uses the result.
          return (T) ois.readObject();
        }
      }
    }
  }

}
