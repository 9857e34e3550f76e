package com.galsario.braravik.json;

import java.util.List;

/**
 * Service token reply data: {"token":{..}} for one token, {"tokens":[..]} for a list.
 */
public class BraravikServiceTokensJson {
	private BraravikServiceTokenJson token;
	private List<BraravikServiceTokenJson> tokens;

	public BraravikServiceTokenJson getToken() {
		return token;
	}

	public List<BraravikServiceTokenJson> getTokens() {
		return tokens;
	}
}
