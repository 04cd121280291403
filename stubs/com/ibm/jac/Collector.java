/*
 * Stand-in for the monitoring agent's collector framework, which can't be had here: only the
 * members that the collectors call.
 */
package com.ibm.jac;

import java.util.Vector;

public interface Collector
{
   int getReleaseNumber ();

   String getDescription ();

   Vector getParameters ();
}
