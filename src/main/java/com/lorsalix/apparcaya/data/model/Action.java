/*
 * Holds one extra step the web service asks for after a payment, filled by Gson from JSON whose
 * keys must match the field names as written. The outer object says how to act (mode, source,
 * name, url, window size) and the nested Data says what to send or show: a content type, a
 * payload, params and a Wait. Nothing sets the fields after parsing, so the getters only expose
 * what the JSON held. Being Serializable, a whole Action can travel in an Intent extra.
 */
package com.lorsalix.apparcaya.data.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The "action" that the web service sends with a payment that needs one more step: a web page
 * (modes 1-3, shown by ModalWebActivity when source is 1) or a blind wait (mode 5). Read with Gson.
 */
public class Action implements Serializable {

    /**
     * Left at 0 when the JSON has no "mode" key, which matches none of the modes the class comment
     * lists.
     */
    private int mode;
    private int source;
    private String name;
    private String url;
    /**
     * The underscores are kept because Gson maps the JSON key "window_size_width" straight onto
     * this field name, and the same holds for the height.
     */
    private String window_size_width;
    private String window_size_height;
    private Data data;

    /**
     * The no-argument constructor lets Gson build the object before it sets the private fields by
     * reflection.
     */
    public Action() {
    }

    public int getMode() {
        return mode;
    }

    public int getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getWindow_size_width() {
        return window_size_width;
    }

    public String getWindow_size_height() {
        return window_size_height;
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        // data and the window size are left out of the text, so a log line shows only the
        // top-level identity of the action.
        return "Action{mode=" + mode + ", source=" + source + ", name=" + name + ", url=" + url + "}";
    }

    public static class Data implements Serializable {
        private String contentType;
        private String payload;
        /**
         * For a select action these params hold value keys mapped to display labels, which is how
         * SelectZoneDialog reads them.
         */
        private HashMap<String, String> params;
        private Wait wait;

        public String getContentType() {
            return contentType;
        }

        public String getPayload() {
            return payload;
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public Wait getWait() {
            return wait;
        }
    }

    public static class Wait implements Serializable {
        private String waitMessage;
        /**
         * An int, so it reads as 0 when the JSON omits it.
         */
        private int waitFor;

        public String getWaitMessage() {
            return waitMessage;
        }

        public int getWaitFor() {
            return waitFor;
        }
    }
}
