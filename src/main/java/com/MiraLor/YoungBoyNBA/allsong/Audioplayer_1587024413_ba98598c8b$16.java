package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Listener passed to TrackResolver for one audio item; it records failures and hands results back
 * to the activity.
 */
final class Audioplayer_1587024413_ba98598c8b$16 implements TrackResolver.TrackListener {

	Audioplayer_1587024413_ba98598c8b$16(Audioplayer_1587024413_ba98598c8b activity,
			AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackStatus(String trackUri, int stopReason) {
		// Only stop reasons -3 and -1 store the track URI as failed; other reasons are ignored.
		if (stopReason == -3 || stopReason == -1)
			outer.failedTrackUri = trackUri;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1587024413_ba98598c8b.access$3300(outer, item, trackResult);
	}

	final Audioplayer_1587024413_ba98598c8b outer;
	final AudioItem item;
}
