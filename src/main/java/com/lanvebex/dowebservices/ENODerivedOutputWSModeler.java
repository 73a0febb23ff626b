/*
 * Declares the JAX-RS application at the derived output resource path and hands back the two
 * service classes it serves through getServices.
 */
package com.lanvebex.dowebservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Derived Output Web Services Supports
 */

@ApplicationPath("/resources/PLMDerivedOutputWSAPI")
public class ENODerivedOutputWSModeler extends ModelerBase {
	public Class<?>[] getServices()
	{
	   	// A new array is built on each call, so a caller changing it does not affect later calls.
	   	return new Class[] {
                        ENODerivedOutputServicesImpl.class,
			            ENODerivedOutputStatus.class
	   					};
	
	}
}
