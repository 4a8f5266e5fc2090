/*
 * Runs one licensing request off the UI thread and turns the server's reply into License changes
 * and a listener callback. The constructor fixes the action. doInBackground picks an endpoint for
 * that action, posts the form body built by encodeParams from the License, and sorts the HTTP
 * reply into a Response. onPostExecute reads that Response, updates and stores the License where
 * needed, and fires at most one OnLicensingListener method. setShowWaitingDialog must be called
 * before execute(), because onPreExecute reads the flag. When it is true, the listener must also
 * be a Context, since it parents the progress dialog.
 */
package de.calvania.specialpro.utils.license;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseChecker extends AsyncTask<String,Void,Response>
{
    /**
     * Called on the UI thread from onPostExecute. Which method runs depends on the Response type,
     * then the action, then the error code parsed from the body.
     */
    public interface OnLicensingListener
    {
        void onValidLicense(LicenseAction action);
        void onMaxUnlinksReached();
        void onError(Response response, License license);
        void onInternalServerError(LicenseAction action, License license);
        void onUnlinkFail(Response response, License license);
        void onLicenseExpired(Response response, License license);
        void onLicenseQuoteOver(Response response, License license);
        void onLTLError(Response response, License license);
        void onDemoTimeExpired();
    }

    private static final Logger log = Logger.getLogger(LicenseChecker.class);
    private License license;
    private OnLicensingListener listener;
    private ProgressDialog progressDialog;
    /**
     * Read in onPreExecute to create the dialog and in onPostExecute to dismiss it, so changing it
     * after execute() leaves the two out of step.
     */
    private boolean isShowingDialog = false;
    private LicenseAction action;
    private final static String BASE_URL = "licensing.example";
    /**
     * Passed through license.encrypt for UNLINK, and for RELEASE when License.oldKey is null. It
     * stays null when the three-argument constructor is used.
     */
    private String unlinkDevice;

    public enum LicenseAction
    {
        CHECK, UNLINK, ENABLE_LTL, DISABLE_LTL, RELEASE
    }

    /**
     * Records which catch clause in doInBackground produced an EXCEPTION response. In
     * onPostExecute, every value currently leads to onError.
     */
    enum ErrorType
    {
        Exception, MalformedURLException, NullPointerException, SocketTimeoutException, IOException,
        IllegalArgumentException
    }

    public LicenseChecker(License license, OnLicensingListener listener, LicenseAction action)
    {
        this.license = license;
        this.listener = listener;
        this.action = action;
    }

    /**
     * Used for UNLINK and RELEASE, whose request bodies need the device id given here.
     */
    public LicenseChecker(License license, OnLicensingListener listener, LicenseAction action, String unlinkDevice)
    {
        this(license, listener, action);
        this.unlinkDevice = unlinkDevice;
    }

    public void setShowWaitingDialog(boolean value)
    {
        isShowingDialog = value;
    }

    @Override protected void onPreExecute()
    {
        if(isShowingDialog){
            // The listener is cast to Context, so a listener that is not a Context throws
            // ClassCastException here on the UI thread.
            progressDialog = new ProgressDialog((Context) listener);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(Application.getInstance().getString(R.string.wait_while_licensing));
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it after
            // the callbacks.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override protected Response doInBackground(String... arg0)
    {
        Response response = new Response(action);
        HttpURLConnection connection = null;
        try{
            URL url = null;
            // RELEASE and UNLINK share one endpoint and differ only in the parameters from
            // encodeParams. CHECK uses the default endpoint.
            switch(action)
            {
                case ENABLE_LTL:  url = new URL(String.format("https://%s/api/v1/device/activateltl", BASE_URL)); break;
                case DISABLE_LTL: url = new URL(String.format("https://%s/api/v1/device/deactivateltl", BASE_URL)); break;
                case RELEASE: case UNLINK: url = new URL(String.format("https://%s/api/v1/device/unlink", BASE_URL)); break;
                default: url = new URL(String.format("https://%s/api/v1/user/device", BASE_URL)); break;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Both limits are 10 s. A timeout surfaces as SocketTimeoutException and becomes an
            // EXCEPTION response.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // This sets a process-wide system property, so it also affects other
            // HttpURLConnections in the app.
            System.setProperty("http.keepAlive", "false");
            String params = encodeParams();
            // The length is counted in the default charset. The PrintWriter below writes in that
            // same charset, so the declared length matches the bytes sent. The length must be set
            // before getOutputStream is called.
            connection.setFixedLengthStreamingMode(params.getBytes().length);
            log.info("PARAMS", "URL: " + url.toString());
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(params);
            // Closing flushes the body. getResponseCode then completes the exchange and returns
            // the status.
            out.close();
            response.setStatusCode(connection.getResponseCode());
            BufferedReader reader;
            // A 200 or 201 reply is read from the input stream. A 400, 404 or 409 reply is read
            // from the error stream and still marked SUCCESS, so its body's code can be evaluated.
            // Any other status becomes ERROR, and its body is never read.
            switch(response.getStatusCode())
            {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_OK:
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    response.setType(Response.Type.SUCCESS);
                    break;
                // these codes are answered with an error code in the body, which is evaluated later
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_CONFLICT:
                case HttpURLConnection.HTTP_NOT_FOUND:
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    response.setType(Response.Type.SUCCESS);
                    break;
                default:
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    response.setType(Response.Type.ERROR);
                    break;
            }
            if(response.getType() == Response.Type.SUCCESS){
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String body = builder.toString();
                response.setResponse(body);
                // getErrorCode maps a missing, empty or unknown code to NO_ERROR, so this second
                // check is needed. A 200 reply with {"code":"error-9"} or a non-JSON body fails
                // isLicenseConfirmation and becomes ERROR. So does a 404 reply with {}, because
                // its status is not 200 or 201.
                if(response.getErrorCode() == Response.ErrorCode.NO_ERROR && !isLicenseConfirmation(body, response.getStatusCode())){
                    response.setType(Response.Type.ERROR);
                }
            }
        }catch(NullPointerException e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.NullPointerException);
            response.setException(e);
        }catch(MalformedURLException e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.MalformedURLException);
            response.setException(e);
        }catch(SocketTimeoutException e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.SocketTimeoutException);
            response.setException(e);
        }catch(IOException e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.IOException);
            response.setException(e);
        }catch(IllegalArgumentException e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.IllegalArgumentException);
            response.setException(e);
        }catch(Exception e){
            response.setType(Response.Type.EXCEPTION);
            response.setErrorType(ErrorType.Exception);
            response.setException(e);
        } finally{
            // Runs on success and after every catch, so the connection is released on both paths.
            if(connection != null) connection.disconnect();
        }

        if(response.getException() != null) response.getException().printStackTrace();
        return response;
    }

    /**
     * Returns true only for a 200 or 201 reply whose body parses as JSON and has no "code" or an
     * empty one. For example, status 201 with {"content":{}} returns true, while status 200 with
     * "x" returns false through the JSONException.
     */
    private static boolean isLicenseConfirmation(String body, int statusCode)
    {
        if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) return false;
        try{
            return new JSONObject(body).optString("code", "").isEmpty();
        }catch(JSONException e){
            return false;
        }
    }

    /**
     * Builds the form body for the current action. Every variant sends email, date and license.
     * All but RELEASE also send this device's id, and only ENABLE_LTL sends days.
     */
    private String encodeParams()
    {
        switch(action)
        {
            case ENABLE_LTL:
                return "email=" + license.getEmail() + "&device=" + license.getDevice() + "&days=" + license.getDays() + "&date=" + license.getDate() + "&license=" + license.getLicense();
            case DISABLE_LTL:
                return "email=" + license.getEmail() + "&device=" + license.getDevice() + "&date=" + license.getDate() + "&license=" + license.getLicense();
            case RELEASE:
                // When License.oldKey is set, it is encrypted in place of unlinkDevice. The
                // license field then carries license.encrypt of the fixed string instead of
                // getLicense().
                return "unlink_device=" + license.encrypt(License.oldKey == null ? unlinkDevice : License.oldKey) + "&email=" + license.getEmail() + "&date=" + license.getDate() + "&license=" + (License.oldKey == null ? license.getLicense() : license.encrypt("de.calvania.android"));
            case UNLINK:
                // Sends the encrypted device to remove as unlink_device and this device as
                // link_device.
                return "unlink_device=" + license.encrypt(unlinkDevice) + "&link_device=" + license.getDevice() + "&email=" + license.getEmail() + "&date=" + license.getDate() + "&license=" + license.getLicense();
            default:
                return "email=" + license.getEmail() + "&device=" + license.getDevice() + "&date=" + license.getDate() + "&license=" + license.getLicense();
        }
    }

    /**
     * Runs on the UI thread. Within each branch, License changes are stored before the listener is
     * called, so the callback sees the persisted state.
     */
    @Override protected void onPostExecute(Response response)
    {
        log.info("License", response.toString());
        switch(response.getType())
        {
            case SUCCESS:
                switch(response.getAction())
                {
                    case CHECK:
                        switch(response.getErrorCode())
                        {
                            case NO_ERROR:
                                // For the non-demo build, the license is refreshed and validated
                                // if it is not available. It then takes the LTL flag from the
                                // response, and either the response's expiration date when LTL is
                                // on or a second refresh when it is off. For the demo build, only
                                // validation and the validation date from the raw JSON apply.
                                if(!Module.isLicenseDemoVersion()) license.refresh();
                                if(!license.licenseAvailable()) license.validate();
                                if(Module.isLicenseDemoVersion()) license.setValidationDate(response.json());
                                if(!Module.isLicenseDemoVersion())
                                {
                                    license.setLTLEnabled(response.getLTLEnabled());
                                    if(license.getLTLEnabled()) license.setExpirationDate(response.getExpirationDate());
                                    else license.refresh();
                                }
                                license.store();
                                listener.onValidLicense(response.getAction());
                                break;
                            // ERROR_6 invalidates the license and reports onDemoTimeExpired. Every
                            // other code, such as ERROR_1, invalidates it and reports
                            // onLicenseQuoteOver.
                            case ERROR_6:
                                license.invalidate();
                                listener.onDemoTimeExpired();
                                break;
                            default:
                                license.invalidate();
                                listener.onLicenseQuoteOver(response, license);
                                break;
                        }
                        break;
                    case ENABLE_LTL:
                    case DISABLE_LTL:
                        switch(response.getErrorCode())
                        {
                            case NO_ERROR:
                                if(!license.licenseAvailable()) license.validate();
                                license.setLTLEnabled(response.getLTLEnabled());
                                // This reads until_date through getLTLDate, which expects an
                                // object with a "date" field, while CHECK uses getExpirationDate,
                                // which expects a plain string.
                                if(license.getLTLEnabled()) license.setExpirationDate(response.getLTLDate());
                                else license.refresh();
                                license.store();
                                listener.onValidLicense(response.getAction());
                                break;
                            default:
                                listener.onLTLError(response, license);
                                break;
                        }
                        break;
                    case RELEASE:
                    case UNLINK:
                        switch(response.getErrorCode())
                        {
                            case NO_ERROR:
                                if(!Module.isLicenseDemoVersion()) license.refresh();
                                // The license is stored here only when it was not already
                                // available. Otherwise, the refresh above is the only change.
                                if(!license.licenseAvailable()){
                                    license.validate();
                                    license.store();
                                }
                                listener.onValidLicense(response.getAction());
                                break;
                            // ERROR_7 has its own callback. Any other code goes to onUnlinkFail.
                            case ERROR_7:
                                listener.onMaxUnlinksReached();
                                break;
                            default:
                                listener.onUnlinkFail(response, license);
                                break;
                        }
                        break;
                    default: break;
                }
                break;
            case ERROR:
                // ERROR covers unexpected statuses and the 200, 201, 400, 404 or 409 bodies
                // rejected in doInBackground.
                listener.onInternalServerError(response.getAction(), license);
                break;
            case EXCEPTION:
                // When a CHECK could not reach the server and the stored expiration time is
                // already before now, the listener gets onLicenseExpired instead of onError.
                if(response.getAction() == LicenseAction.CHECK && license.getExpirationDate() < System.currentTimeMillis()){
                    listener.onLicenseExpired(response, license);
                }else switch(response.getErrorType())
                {
                    case NullPointerException: listener.onError(response, license); break;
                    case MalformedURLException: listener.onError(response, license); break;
                    case SocketTimeoutException: listener.onError(response, license); break;
                    case IOException: response.getException().printStackTrace(); listener.onError(response, license); break;
                    case IllegalArgumentException: listener.onError(response, license); break;
                    case Exception: listener.onError(response, license); break;
                }
                break;
        }

        // The dialog is dismissed only after the callbacks have run, so it is still showing while
        // they run.
        if(isShowingDialog && progressDialog != null)
        {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
