/*
 * Response type returned by deleteIdentity; it has no members.
 */
package de.is2.sign.qes.impl;

public interface IQESDeleteResponse {}
