package com.fenrovia.engine;

import java.util.List;

/**
 * A fingerprint point of a trace that matched a scan (001 engine naming), as {@link Clusterer} reads it:
 * its position, and the guide node that groups the candidates of one trace.
 */
class Candidate {
	double lat;
	double lng;

	Candidate(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/** A matched position together with the candidate list (the trace) it was matched on. */
	static class GuideNode {
		double lat;
		double lng;
		List<Candidate> candidates;

		GuideNode(double lat, double lng, List<Candidate> candidates) {
			this.lat = lat;
			this.lng = lng;
			this.candidates = candidates;
		}
	}
}
