package de.is2.sign.qes;

import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.IQESDeleteResponse;
import de.is2.sign.qes.impl.IQESIdentifyResponse;
import de.is2.sign.service.model.Session;

/**
 * Interface, welche als Wrapper für die einzelnen QES Implementierungen dient.
 */
public interface IQESEngine {

  /**
   * Prüft, ob die Identität des angemeldeten Benutzers erfolgreich geprüft wurde und startet den Identifikationsserver
   * bei bedarf.
   *
   * @param session Die Signatursitzung
   * @return IQESCreateResponse
   */
  public IQESCreateResponse startQES(final Session session);

  /**
   * Lädt die signierten Dokumente herunter und speichert diese dauerhaft ab.
   *
   * @param session Die Signatursitzung
   */
  public void downloadDocuments(Session session);

  /**
   * Löscht die Benutzeridentität.
   * @param session Die Signatursitzung
   * @return IQESDeleteResponse
   */
  public IQESDeleteResponse deleteIdentity(final Session session);

  /**
   * Ermittelt die Identität aus einem Vorgang.
   *
   * @param session Die Signatursitzung
   * @return IQESIdentifyResponse
   */
  public IQESIdentifyResponse identify(final Session session);

}
