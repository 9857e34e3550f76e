/*
 * Holds one response listing owned servers, shared servers and tags, each read into its own list
 * under the keys in the sample below. A key that is absent leaves its getter returning null, not
 * an empty list.
 */
package com.galsario.braravik.json;

import java.util.List;

/**
 * <pre>
 * {
 *  "servers": [],
 *  "shared_servers": [],
 *  "tags": []
 * }
 * </pre>
 */
public class BraravikServersJson {

    private List<BraravikServerJson> servers;
    private List<BraravikServerJson> shared_servers;
    private List<BraravikTagsJson.BraravikTagJson> tags;

    public List<BraravikServerJson> getServers() {
        return servers;
    }

    public List<BraravikServerJson> getSharedServers() {
        return shared_servers;
    }

    public List<BraravikTagsJson.BraravikTagJson> getTags() {
        return tags;
    }
}
