/*
 * Licence server stand-in (https://licensing.example/api/v1/...), part of StubServer. It refuses
 * every request; the refusal is computed from stubs/data/licensing.example/accounts.json and the
 * form fields, decrypted with the app's MCrypt as the server reads them:
 * - user/device (CHECK): an account whose licences are all linked to its listed devices -> 409
 *   "error-1" with params.devices (the app offers to unlink one); any other e-mail -> 400 "error-6"
 *   (the demo period is over).
 * - device/unlink (UNLINK, RELEASE): a listed device on long-term loan -> 409 "error-5" with
 *   params.device and content.until_date; otherwise -> 409 "error-7" (no unlinks left).
 * - device/activateltl, deactivateltl: 409 "error-4" (a demo licence lends no device).
 */
package de.calvania.specialpro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.calvania.specialpro.utils.MCrypt;

final class LicenseStub implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = StubServer.form(exchange);
        try {
            JSONObject account = account(decrypt(form.get("email")));
            if (path.endsWith("/user/device")) {
                if (account != null && account.getJSONArray("devices").length() >= account.getInt("licences")) {
                    StubServer.json(exchange, 409, error("error-1", "every licence of the account is in use")
                            .put("params", new JSONObject().put("devices", account.getJSONArray("devices"))));
                } else {
                    StubServer.json(exchange, 400, error("error-6", "the demo period is over"));
                }
            } else if (path.endsWith("/device/unlink")) {
                JSONObject device = device(account, decrypt(form.get("unlink_device")));
                if (device != null && device.has("ltl_until")) {
                    StubServer.json(exchange, 409, error("error-5", "the device is on long-term loan")
                            .put("params", new JSONObject().put("device", device.getString("device")))
                            .put("content", new JSONObject().put("until_date",
                                    new JSONObject().put("date", device.getString("ltl_until") + " 00:00:00"))));
                } else {
                    StubServer.json(exchange, 409, error("error-7", "no unlinks left"));
                }
            } else if (path.endsWith("ltl")) {
                StubServer.json(exchange, 409, error("error-4", "a demo licence lends no device"));
            } else {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static JSONObject account(String email) throws IOException, JSONException {
        JSONArray accounts = new JSONObject(new String(Files.readAllBytes(StubServer.file("licensing.example", "accounts.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject device(JSONObject account, String name) throws JSONException {
        JSONArray devices = account == null ? new JSONArray() : account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("device").equals(name)) return devices.getJSONObject(i);
        }
        return null;
    }

    private static String decrypt(String hex) {
        try {
            return new String(new MCrypt().decrypt(hex), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
