package de.is2.spritegenerator;

import org.springframework.stereotype.Component;

@Component
/**
 * Beispiel implementierung eines SpriteProcessors. Derzeit wird das Bild nicht verändert. 
 * 
 */
public class SpriteProcessor {

  public byte[] modify(byte[] img, String name) {
    return img;
  }
}
