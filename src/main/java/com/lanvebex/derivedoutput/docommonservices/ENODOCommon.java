package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.derivedoutput.RepDOinCV.RepWith1DO;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Helpers shared by the Derived Output services.
 */
public class ENODOCommon {

	public ENODOCommon(Context context) {
	}

	/**
	 * @return the vault of the jobs and rules
	 */
	public String getVaultName() {
		return "eService Production";
	}

	/**
	 * @return true when a rule writing this stream imports a file: its output is the authoring
	 *         stream itself
	 */
	public static boolean isImportUseCase(String outputStreamId) {
		// Compared ignoring case, so "Authoring" also counts.
		return "authoring".equalsIgnoreCase(outputStreamId);
	}

	/**
	 * Titles each stream after its representation: the representation's title with the file's
	 * extension, "_2", "_3", ... added before the extension when the title is taken already by
	 * another file. A file listed twice (same representation and name) keeps one title.
	 */
	public void UpdateRepWith1DOwithnewDOName(List<RepWith1DO> reps) {
		Map<String, String> titles = new HashMap<>();
		Set<String> taken = new HashSet<>();
		for (RepWith1DO rep : reps) {
			for (IENODOStream stream : rep.getAllDOStreams()) {
				// Keyed by representation and name, so the same file name on two representations
				// gets two titles.
				String file = rep.getRepId() + "/" + stream.getName();
				if (!titles.containsKey(file)) {
					String name = stream.getName();
					int dot = name.lastIndexOf('.');
					// The extension keeps its dot; a name without a dot has none.
					String extension = (dot < 0) ? "" : name.substring(dot);
					// A representation with no title falls back to the file's name without its
					// extension.
					String base = rep.getRepTitle().isEmpty() ? name.substring(0, name.length() - extension.length()) : rep.getRepTitle();
					String title = base + extension;
					// Titles are compared lower-case across every representation of the list: two
					// .stp files under the title Bracket become Bracket.stp and Bracket_2.stp, and
					// bracket.STP is taken as well.
					for (int n = 2; !taken.add(title.toLowerCase()); n++) {
						title = base + "_" + n + extension;
					}
					titles.put(file, title);
				}
				stream.setTitle(titles.get(file));
			}
		}
	}
}
