/*
 * Three web component kinds; HostExample passes internalWeb when it builds a panel's message.
 */
package org.lordelio.model.appframe.out;

public enum WebComponentType {
	internalWeb, internalWrapper, internalWrapperWeb
}
