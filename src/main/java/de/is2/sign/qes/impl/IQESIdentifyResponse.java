package de.is2.sign.qes.impl;

/**
 * The Interface IQESIdentifyResponse.
 */
public interface IQESIdentifyResponse {


}
