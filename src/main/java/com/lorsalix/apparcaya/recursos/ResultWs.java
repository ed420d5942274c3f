/*
 * Wraps a web-service reply: an error string, an integer error code and an untyped result object,
 * each readable and replaceable through getters and setters. Building one with a nonzero code also
 * sends a non-fatal report to analytics. The report carries the call's name, URL, parameters,
 * response body, timing, counter and retry values, the device, subscriber and UID values held
 * statically by RestClient, and the session from ApplicationPreferences.
 */
package com.lorsalix.apparcaya.recursos;

import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;

public class ResultWs {

    private String errorString;
    private int errorCode;
    private Object resultado;

    public ResultWs(String errorString, int errorCode, Object resultado, String wsName, String debugInfo, String UrlWS,
                    String paramsIn, String bodyResp, int timeInMillis, String counter, String retry) {

        this.errorString = errorString;
        this.errorCode = errorCode;
        this.resultado = resultado;
        // Only the constructor reports, so changing the code later through setErrorCode sends
        // nothing.
        if(errorCode != 0){
            String errorCodeStr = "";
            // Codes -1 and -2 are both reported as the text "null". Any other nonzero code, for
            // example 500, is reported as "500".
            if(errorCode == -1 || errorCode == -2){
                errorCodeStr = "null";
            }else{
                errorCodeStr = String.valueOf(errorCode);
            }
            AnalyticsApplication.logNonFatalCrashReportNotZero("9002: wsResponseNotZero", wsName,RestClient.deviceID, RestClient.suscriberID, RestClient.UID,
                    debugInfo, "GET", UrlWS, errorCodeStr, errorString, paramsIn, bodyResp, ApplicationPreferences.getInstance().getUserAccountSession(), timeInMillis, counter, retry);
        }
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getResultado() {
        return resultado;
    }

    public void setResultado(Object resultado) {
        this.resultado = resultado;
    }

}
