/*
 * Holds the "tags" list. Each entry exposes tag_id and tag_name through getId and getName, both
 * null when absent.
 */
package com.galsario.braravik.json;

import java.util.List;

public class BraravikTagsJson {

    private List<BraravikTagJson> tags;

    public List<BraravikTagJson> getTags() {
        return tags;
    }

    @SuppressWarnings("unused")
    public class BraravikTagJson {
        private Integer tag_id;
        private String tag_name;

        public Integer getId() {
            return tag_id;
        }

        public String getName() {
            return tag_name;
        }
    }
}
