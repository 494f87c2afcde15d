/*
 * Answers every HTTP request on port 59902 with a fixed greeting and the current local date and
 * time, after logging the session.
 */
package ru.wellalix.customerdisplay.driverservice

import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.text.SimpleDateFormat
import java.util.Date

class WebServer : NanoHTTPD(59902) {

    override fun serve(session: IHTTPSession): Response {

        Log.d("ru.wellalix.drivers", "IHTTPSession::" + session);

        var responseData = "Hello from CustomerDisplay. Timestamp::" + SimpleDateFormat.getDateTimeInstance().format(Date());

        return newFixedLengthResponse(responseData);

    }
}
