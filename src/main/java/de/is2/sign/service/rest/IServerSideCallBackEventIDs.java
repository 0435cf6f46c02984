package de.is2.sign.service.rest;

/**
 * Kennung eines serverseitigen Callback-Ereignisses. Der Callback sendet toString() als eventid
 * und prüft damit, ob das Ereignis per Konfiguration freigeschaltet ist.
 */
public interface IServerSideCallBackEventIDs {
}
