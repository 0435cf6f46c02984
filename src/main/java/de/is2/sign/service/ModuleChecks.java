package de.is2.sign.service;

import java.util.List;

/**
 * Contract for modules that contribute entries to the system check list.
 */
public interface ModuleChecks {

  /**
   * Liefert eine Liste mit Checks dieses Moduls.
   */
  public List<SystemCheckItem> getChecksList();
  
}
