/*
 * Holds the outcome of one LicenseChecker request: status code, Type, the raw body or the caught
 * exception, and the action. json() parses the body once and caches the result, falling back to an
 * empty object when parsing fails. getErrorCode caches its mapping in the same way, so setResponse
 * must come before either is first called. The getters for devices, dates and the LTL flag read
 * the "params" and "content" sub-objects and return empty or zero defaults instead of throwing.
 */
package de.calvania.specialpro.utils.license;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response
{
    /**
     * SUCCESS means the body was read, including 400, 404 and 409 replies. ERROR means the reply
     * was unusable, and EXCEPTION means doInBackground caught a throwable.
     */
    enum Type
    {
        ERROR, SUCCESS, EXCEPTION
    }

    public enum ErrorCode
    {
        NO_ERROR, ERROR_1, ERROR_3,  ERROR_5, ERROR_4, ERROR_6, ERROR_7
    }

    private String response;
    private JSONObject jsonObject = null;
    private int statusCode;
    private LicenseChecker.ErrorType errorType;
    private Exception exception;
    private Type type;
    private LicenseChecker.LicenseAction action;
    private ErrorCode errorCode = null;

    Response(LicenseChecker.LicenseAction action)
    {
        this.action = action;
    }

    /**
     * Both an empty code and an unrecognized code become NO_ERROR. For example, "error-2" yields
     * NO_ERROR, which is why LicenseChecker also calls isLicenseConfirmation.
     */
    public ErrorCode getErrorCode()
    {
        if(errorCode == null)
        {
            switch(json().optString("code", ""))
            {
                case "": errorCode = ErrorCode.NO_ERROR; break;
                case "error-1": errorCode = ErrorCode.ERROR_1; break;
                case "error-3": errorCode = ErrorCode.ERROR_3; break;
                case "error-5": errorCode = ErrorCode.ERROR_5; break;
                case "error-4": errorCode = ErrorCode.ERROR_4; break;
                case "error-6": errorCode = ErrorCode.ERROR_6; break;
                case "error-7": errorCode = ErrorCode.ERROR_7; break;
                default: errorCode = ErrorCode.NO_ERROR; break;
            }
        }
        return errorCode;
    }

    public JSONObject json()
    {
        if(jsonObject == null){
            try {
                // The log call sits inside the try, so a null body also ends in the cached empty
                // object.
                Log.i("Response", response);
                jsonObject = new JSONObject(response);
            } catch(Exception e){
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    int getStatusCode(){
        return statusCode;
    }

    void setStatusCode(int code){
        statusCode = code;
    }

    Type getType(){
        return type;
    }

    void setType(Type type){
        this.type = type;
    }

    void setResponse(String r){
        response = r;
    }

    public LicenseChecker.LicenseAction getAction(){
        return action;
    }

    LicenseChecker.ErrorType getErrorType(){
        return errorType;
    }

    void setErrorType(LicenseChecker.ErrorType type){
        errorType = type;
    }

    Exception getException(){
        return exception;
    }

    void setException(Exception e){
        exception = e;
    }

    /**
     * Returns params.devices, or an empty array when params or devices is missing.
     */
    public JSONArray getDevices()
    {
        try {
            return params().getJSONArray("devices");
        } catch(Exception e){
            e.printStackTrace();
        }
        return new JSONArray();
    }

    private JSONObject params()
    {
        try {
            return json().getJSONObject("params");
        } catch(Exception e){
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getDevice()
    {
        return params().optString("device", "");
    }

    public long getLTLDate()
    {
        try{
            // Expects until_date as an object whose "date" field starts with yyyy-MM-dd. It is
            // parsed at midnight in the default time zone, and any failure returns 0.
            JSONObject date = content().getJSONObject("until_date");
            if(date != null) return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date.optString("date","")).getTime();
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0l;
    }

    private JSONObject content()
    {
        try {
            return json().getJSONObject("content");
        } catch(Exception e){
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public boolean getLTLEnabled()
    {
        return content().optInt("ltl_enabled", 0) == 1;
    }

    public long getExpirationDate()
    {
        try{
            // Unlike getLTLDate, this reads until_date as a plain string. A missing or unparseable
            // value returns 0.
            String date = content().optString("until_date", null);
            if(date != null) return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date).getTime();
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String toString()
    {
        // LicenseChecker logs this at the start of onPostExecute.
        return statusCode + " " + type +  " " + action +  " " + response;
    }
}
