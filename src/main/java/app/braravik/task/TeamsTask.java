/*
 * Loads team data for one team id with a single request. Token 0 sends a TeamRequest with teamId,
 * and a 20200 reply is parsed into teamsJson for getTeams. Any other code has its messages parsed,
 * after a 2000 ms pause for the listed codes.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikTeamsJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.TeamRequest;

public class TeamsTask extends BraravikTask {
    private static final int STEP_LOAD = 1;
    private BraravikTeamsJson teamsJson;
    private String teamId;

    public TeamsTask(Account2 context, String strTeamId) {
        super(context);
        this.teamId = strTeamId;
    }

    /**
     * Returns the id given to the constructor, not one taken from the reply.
     */
    public String getTeamId() {
        return teamId;
    }

    public BraravikTeamsJson getTeams() {
        // Returns null until a 20200 reply has been parsed.
        return teamsJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(STEP_LOAD, new TeamRequest(getContext(), teamId));
                break;
            }
            case STEP_LOAD: {
                // Transport failures and non-200 replies skip parsing and go straight to the base
                // class.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    resetCommands(response.getCommands());

                    final String dataJsonStr = response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            teamsJson = NumberAdapters.getGson().fromJson(dataJsonStr, BraravikTeamsJson.class);
                            return super.onResponse(token, resultCode, response);
                        }
                        // This pause list also includes 40404 and 40416.
                        case 40404:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so code further up can still see it.
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                    }
                    // Reached by every code except 20200.
                    parseMessages(errJsonStr);
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
