/*
 * Gson maps the speech service's error JSON onto the nested Response and Error objects through
 * their SerializedName keys, and getGsonModel is the only entry point that turns a string into
 * one.
 */
package com.pridenor.minimalist.scanning.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The speech service's error body: {"Response":{"Error":{"Code":..,"Message":..},"RequestId":..}}.
 */
public class ToTextModel {
    @SerializedName("Response")
    public Response response;

    public static class Response {
        @SerializedName("Error")
        public Error error;
        @SerializedName("RequestId")
        public String requestId;
    }

    public static class Error {
        @SerializedName("Code")
        public String code;
        @SerializedName("Message")
        public String message;
    }

    /**
     * The parsed body, or null when it is no such error body.
     */
    public static ToTextModel getGsonModel(String json) {
        try {
            ToTextModel model = new Gson().fromJson(json, ToTextModel.class);
            // A body that parses but has no Response or no Error, such as a success body, also
            // gives null. A non-null result therefore always carries an error.
            return model == null || model.response == null || model.response.error == null ? null : model;
        } catch (RuntimeException e) {
            // RuntimeException covers Gson's JsonSyntaxException for text that is not JSON.
            return null;
        }
    }
}
