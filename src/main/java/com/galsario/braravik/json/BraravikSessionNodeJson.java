/*
 * Unwraps the single "session" object shown below into BraravikSessionJson. Its category, id and
 * interval have getters only and stay null when their keys are missing; id is a Long while the
 * other two are Integer.
 */
package com.galsario.braravik.json;

/**
 * <pre>
 *     "session": {
 *         "category": 1,
 *         "id": 5,
 *         "interval": 1
 *     }
 * </pre>
 */
public class BraravikSessionNodeJson {

    private BraravikSessionJson session;

    public BraravikSessionJson getSession() {
        return session;
    }

    @SuppressWarnings("unused")
    public static class BraravikSessionJson {
        private Integer category;
        private Long id;
        private Integer interval;

        public Integer getCategory() {
            return category;
        }

        public Long getId() {
            return id;
        }

        public Integer getInterval() {
            return interval;
        }
    }
}
