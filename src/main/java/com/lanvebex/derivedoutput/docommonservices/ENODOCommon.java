package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.derivedoutput.RepDOinCV.RepWith1DO;

import java.util.List;

import matrix.db.Context;

/**
 * Helpers shared by the Derived Output services.
 */
public class ENODOCommon {

	private final Context _context;

	public ENODOCommon(Context context) {
		_context = context;
	}

	/**
	 * @return the vault of the jobs and rules
	 */
	public String getVaultName() {
		return "eService Production";
	}

	public static boolean isImportUseCase(String outputStreamId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public void UpdateRepWith1DOwithnewDOName(List<RepWith1DO> reps) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
