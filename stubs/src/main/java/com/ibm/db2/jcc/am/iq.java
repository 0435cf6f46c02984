/*
 * Stand-in for com.ibm.db2.jcc.am.iq of the IBM DB2 JCC driver (4.22.x), which no registry serves.
 * Only what de.is2.sign.ContainerContextClosedHandler uses: the static timer field "a" that the
 * driver starts and the handler cancels on shutdown. Without DB2 no timer is ever started.
 */
package com.ibm.db2.jcc.am;

import java.util.Timer;

public class iq {

	protected static Timer a;
}
