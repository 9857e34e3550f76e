package com.galsario.braravik.json;

/**
 * Heartbeat reply data: {"intervals":{"default_interval":N,"relay_interval":N,"session_interval":N}},
 * in seconds.
 */
public class BraravikHeartbeatJson {
	private BraravikIntervalsJson intervals;

	public BraravikIntervalsJson getIntervals() {
		return intervals;
	}

	public static class BraravikIntervalsJson {
		private Integer default_interval;
		private Integer relay_interval;
		private Integer session_interval;

		/** 0 when absent, like the other intervals. */
		public int getDefaultInterval() {
			return default_interval == null ? 0 : default_interval;
		}

		public int getRelayInterval() {
			return relay_interval == null ? 0 : relay_interval;
		}

		public int getSessionInterval() {
			return session_interval == null ? 0 : session_interval;
		}
	}
}
