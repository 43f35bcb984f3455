/*
 * Defines analytics events for the server monitor; each enum constant carries a fixed numeric id,
 * which getValue returns through ZAEventProtocol.
 */
package com.zoho.zanalytics;

public class ZAEvents {
    public enum SERVER_MONITOR implements ZAEventProtocol {
        PING(2097419247764L),
        FAVOURITE_SERVER(2097419247862L),
        START_SERVICE(2097419247952L),
        STOP_SERVICE(2097419247956L),
        PERFORMANCE_ENABLED(2097424408178L),
        RECEIVED_PERFORMANCE_DATA(2098728220347L),
        PROMOTION_BANNER_CLICK(2098830479729L);
        public final long eventId;

        /**
         * The boxed Long is unboxed into the long field, so a null id would throw
         * NullPointerException.
         */
        SERVER_MONITOR(Long id) {
            eventId = id;
        }

        @Override
        public long getValue() {
            return eventId;
        }
    }
    
}
