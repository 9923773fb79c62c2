/*
 * Performs one user-account request per thread against a single HTTPS endpoint, and run picks the
 * operation from the inherited requestType. Every operation posts the inherited params as a
 * multipart body, parses the reply as JSON and reports back through the inherited sendResult or
 * sendError to the ResultHandler given to the constructor. A reply succeeds when its flag is 1,
 * and the result code is the request type negated, so type 4 reports -4. A rejected reply carrying
 * errorno 110 also sets the shared AppState.sessionExpired flag.
 */
package com.norrenor.request;

import com.norrenor.bean.BeanFactory;
import com.norrenor.bean.ConfigAll;
import com.norrenor.bean.UserConfig;
import com.norrenor.handler.ResultHandler;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoTask extends RequestThread {

    public UserInfoTask(ResultHandler handler) {
        super(handler);
    }

    /**
     * Request type 5. On flag 1 it reports -5 with the reply's message, or an empty string when
     * message is absent.
     */
    private void resetPassword() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            // The body comes entirely from the inherited params, which must be filled before the
            // thread starts. The URL is the same for every operation here, so only the body
            // differs between them.
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String result = ApiUtils.executePostWithTimeout(postRequest);
            // A null result from executePostWithTimeout is reported as an error with an empty
            // message.
            if (result == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(result);
                if (response != null) {
                    // getInt throws JSONException when flag is missing or not convertible to an
                    // int. That lands in the catch below and becomes an empty-message error.
                    if (response.getInt("flag") == 1) {
                        sendResult(-5, response.has("message") ? response.getString("message") : "");
                    } else {
                        // Only the exact string "110" matches. The process-wide flag is set before
                        // sendError is called.
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            // An unparseable body or a missing flag ends here, and the handler gets the same
            // empty-message error as for a null response.
            sendError("");
            e.printStackTrace();
        }
    }
    
    /**
     * Request type 7. It follows the same flow as resetPassword, but a success is reported as -7
     * with the reply's message.
     */
    private void checkVerificationCode() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String result = ApiUtils.executePostWithTimeout(postRequest);
            if (result == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(result);
                if (response != null) {
                    if (response.getInt("flag") == 1) {
                        sendResult(-7, response.has("message") ? response.getString("message") : "");
                    } else {
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            sendError("");
            e.printStackTrace();
        }
    }

    /**
     * Request type 6. A success reports -6 with the reply's protocol field instead of message, or
     * an empty string when protocol is absent.
     */
    private void loadRegisterProtocol() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String result = ApiUtils.executePostWithTimeout(postRequest);
            if (result == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(result);
                if (response != null) {
                    if (response.getInt("flag") == 1) {
                        sendResult(-6, response.has("protocol") ? response.getString("protocol") : "");
                    } else {
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            sendError("");
            e.printStackTrace();
        }
    }

    /**
     * Request type 4. A success converts the userinfo object into a UserConfig through BeanFactory
     * and reports -4 with a new ConfigAll holding only that userConfig.
     */
    private void register() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String newConfig = ApiUtils.executePostWithTimeout(postRequest);
            if (newConfig == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(newConfig);
                if (response != null) {
                    if (response.getInt("flag") == 1) {
                        // get throws JSONException when userinfo is absent, which the catch below
                        // turns into an empty-message error.
                        JSONObject userinfo = (JSONObject) response.get("userinfo");
                        ConfigAll newConfigAll = new ConfigAll();
                        newConfigAll.userConfig = (UserConfig) BeanFactory.json2Bean(userinfo, UserConfig.class);
                        sendResult(-4, newConfigAll);
                    } else {
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            sendError("");
            e.printStackTrace();
        }
    }

    /**
     * Request type 3. A success reports -3 with the reply's message.
     */
    private void sendVerificationCode() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String result = ApiUtils.executePostWithTimeout(postRequest);
            if (result == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(result);
                if (response != null) {
                    if (response.getInt("flag") == 1) {
                        sendResult(-3, response.has("message") ? response.getString("message") : "");
                    } else {
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            sendError("");
            e.printStackTrace();
        }
    }

    /**
     * Request type 1. It is identical to register except that the result code is -1.
     */
    private void fetchUserConfig() {
        try {
            HttpPost postRequest = new HttpPost("https://shop.example/norreNorUser.php");
            HttpEntity entity = ApiUtils.buildMultipartEntity(params);
            postRequest.setEntity(entity);
            String newConfig = ApiUtils.executePostWithTimeout(postRequest);
            if (newConfig == null) {
                sendError("");
            } else {
                JSONObject response = new JSONObject(newConfig);
                if (response != null) {
                    if (response.getInt("flag") == 1) {
                        JSONObject userinfo = (JSONObject) response.get("userinfo");
                        ConfigAll newConfigAll = new ConfigAll();
                        newConfigAll.userConfig = (UserConfig) BeanFactory.json2Bean(userinfo, UserConfig.class);
                        sendResult(-1, newConfigAll);
                    } else {
                        if (response.has("errorno") && "110".equals(response.getString("errorno"))) {
                            AppState.sessionExpired = true;
                        }
                        sendError(response.has("message") ? response.getString("message") : "");
                    }
                }
            }
        } catch (JSONException e) {
            sendError("");
            e.printStackTrace();
        }
    }

    // 根据请求类型执行对应的请求
    @Override
    public void run() {
        // Only types 1 and 3 to 7 are handled. Any other value, 2 included, ends the thread
        // without calling sendResult or sendError, so the handler gets no callback.
        switch (requestType) {
        case 1:
            fetchUserConfig();
            break;
        case 3:
            sendVerificationCode();
            break;
        case 4:
            register();
            break;
        case 5:
            resetPassword();
            break;
        case 6:
            loadRegisterProtocol();
            break;
        case 7:
            checkVerificationCode();
            break;
        default:
            break;
        }
    }
}
