package com.galsario.braravik.json;

/**
 * Team reply data: {"business_team":{"name":..,"owner":..}}.
 */
public class BraravikTeamsJson {
	private BraravikTeamJson business_team;

	public BraravikTeamJson getBusinessTeam() {
		return business_team;
	}

	public static class BraravikTeamJson {
		private String name;
		private String owner;

		public String getName() {
			return name;
		}

		public String getOwner() {
			return owner;
		}
	}
}
