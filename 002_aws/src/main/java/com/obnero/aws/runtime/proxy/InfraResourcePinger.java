package com.obnero.aws.runtime.proxy;

import com.typesafe.config.Config;

/* 
 * This interface's implemention helps in providing a basic check to see if a resource is alive or not 
 */

public interface InfraResourcePinger {  
  /*
  * Indicate the name of the resource that is being pinged, this is used as the key of its status in the ping result.
  */
  public String getName();

  /*
   * Do the check to see if the resource represented by the implementer is alive or not and return its status.
   */

  public Config ping();
}
