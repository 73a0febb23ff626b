/*
 * Hands callers the derived output service as its interface, built by DerivedOuptutManagement on
 * the given context.
 */
package com.lanvebex.derivedoutput.dointerfaces;

import com.lanvebex.derivedoutput.RepDOinCV.DerivedOuptutManagement;

import matrix.db.Context;

/**
 * Creates the derived output services.
 */
public class ENODOFactory {

	public static IDerivedOuptutManagement CreateDerivedOuptutManagement(Context context) {
		return new DerivedOuptutManagement(context);
	}
}
