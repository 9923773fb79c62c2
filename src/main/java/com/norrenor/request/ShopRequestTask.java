/*
 * Performs one of twenty server calls on the worker thread, chosen by requestType in run(), and
 * turns each reply into a message for the handler. Each call posts params as a multipart body
 * through ApiUtils, parses the JSON reply and checks a status field. Success is sent with what
 * equal to the negated request type (type 12 sends -12), and all calls but loadVersion report
 * failures through sendError, which uses what -100. Several user calls also set the shared
 * AppState.sessionExpired flag when a failed reply carries errorno "110". Callers must fill params
 * and requestType before start(), because run() reads them on the new thread.
 */
package com.norrenor.request;

import com.norrenor.bean.AdvertiseArray;
import com.norrenor.bean.BeanFactory;
import com.norrenor.bean.ChatFriendsInfo;
import com.norrenor.bean.CommShop;
import com.norrenor.bean.CommunityArray;
import com.norrenor.bean.CommunityOther;
import com.norrenor.bean.FriendsInfo;
import com.norrenor.bean.Game;
import com.norrenor.bean.GameEnd;
import com.norrenor.bean.GameQuestion;
import com.norrenor.bean.GameQuestionOptions;
import com.norrenor.bean.GameQuestionTotal;
import com.norrenor.bean.GameTotalInfo;
import com.norrenor.bean.GoodsArray;
import com.norrenor.bean.MejustConfig;
import com.norrenor.bean.MejustOther;
import com.norrenor.bean.OrderInfo;
import com.norrenor.bean.ScanGoods;
import com.norrenor.bean.ShopArray;
import com.norrenor.bean.UserConfig;
import com.norrenor.handler.ResultHandler;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopRequestTask extends UserInfoTask {

    public ShopRequestTask(ResultHandler mhandler) {
        super(mhandler);
    }

    @Override
    public void run() {
        super.run();
        // super.run() completes before this dispatch. A requestType with no case here, such as the
        // default -1, sends nothing from this switch.
        switch (requestType) {
            case 2:
                loadVersion();
                break;
            case 8:
                loadScanGoods();
                break;
            case 9:
                loadOrderInfo();
                break;
            case 10:
                loadMessageResult();
                break;

            case 11:
                loadMejustConfig();
                break;
            case 12:
                loadUserInfo();
                break;
            case 13:
                loadLoginState();
                break;
            case 14:
                loadContacts();
                break;
            case 15:
                loadChatFriends();
                break;
            case 16:
                loadUserStatus();
                break;
            case 17:
                loadImageUrl();
                break;
            case 18:
                loadUserAction();
                break;
            case 19:
                loadShareContent();
                break;
            case 20:
                loadGameQuestions();
                break;
            case 21:
                loadGamePrize();
                break;
            case 22:
                claimGamePrize();
                break;
            case 23:
                checkReward();
                break;
            case 24:
                checkFreeReward();
                break;
            case 25:
                claimReward();
                break;
            case 26:
                loadFreeRewardInfo();
                break;
        }
    }

    /**
     * 免单奖励信息请求
     */
    private void loadFreeRewardInfo() {

        try {
            // Posts to the same endpoint with the same handling as checkFreeReward and differs
            // only in the what code (-26), so any difference between the two server actions has to
            // come from params.
            HttpPost httppost = new HttpPost("https://s.shopapi.example/free_reward.php");
            // params is read only here and encoded as a multipart body, so values put into it
            // after start() may be missed.
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            // The reward and game calls send one failure text both for a null reply and for a
            // parse error, so the handler cannot tell the two apart.
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // On flag 1 the whole reply object is sent, and the receiver reads the fields. Any
                // other flag forwards the server's message, or an empty string when the message
                // key is absent.
                if (jsonObject.getInt("flag") == 1) {// 成功
                    sendResult(-26, jsonObject);
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            // Catches both a reply that is not JSON and a reply with no flag key, since getInt
            // throws JSONException in both cases.
            sendError("获取数据失败");
            e.printStackTrace();
        }

    }

    /**
     * 领取奖励，flag 为 0 时返回奖品名称
     */
    private void claimReward() {
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/reward.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // Three success shapes share what -25: flag 0 sends the prize name, and flags 1
                // and 2 send the strings "1" and "2". The handler therefore tells them apart by
                // content, for example a reply with flag 2 yields the string "2".
                int flag = jsonObject.getInt("flag");
                if (flag == 0) {
                    // A flag 0 reply without data_list or prize_name throws JSONException and is
                    // reported as the generic failure rather than a prize.
                    JSONObject obj = jsonObject.getJSONObject("data_list");
                    String message = obj.getString("prize_name");
                    sendResult(-25, message);
                } else if (flag == 1) {
                    sendResult(-25, "1");
                } else if (flag == 2) {
                    sendResult(-25, "2");
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }

    }

    /**
     * Sends the same request as loadFreeRewardInfo but answers under -24, so one handler can keep
     * the two replies apart.
     */
    private void checkFreeReward() {
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/free_reward.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// 成功
                    sendResult(-24, jsonObject);
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }

    }

    /**
     * 取得奖品信息
     */
    private void checkReward() {

        try {
            // Shares its endpoint with claimReward; the two differ only in params and in how the
            // flag values are read.
            HttpPost httppost = new HttpPost("https://s.shopapi.example/reward.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // flag 1 sends the full reply object and flag 0 sends the string "0", both under
                // -23, so the handler must check the type of obj. Any other flag sends a fixed
                // text and ignores the server's message.
                int flag = jsonObject.getInt("flag");
                if (flag == 1) {
                    sendResult(-23, jsonObject);
                } else if (flag == 0) {
                    sendResult(-23, "0");
                } else {
                    sendError("数据获取失败");
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }
    }

    /**
     * 取得游戏奖品
     */
    private void loadGamePrize() {

        try {
            // The three game calls post to this one endpoint and differ only in params, their what
            // codes and how the reply is read.
            HttpPost httppost = new HttpPost("https://s.shopapi.example/game.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // The prize key must be present; without it get throws JSONException and the
                    // generic failure is sent instead of a GameEnd.
                    JSONObject jo = (JSONObject) jsonObject.get("prize");
                    GameEnd gameEnd = (GameEnd) BeanFactory.json2Bean(jo, GameEnd.class);
                    sendResult(-21, gameEnd);
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }
    }

    /**
     * Success carries no reply data, only a fixed confirmation text under -22. A failure forwards
     * the server message like the other calls do.
     */
    private void claimGamePrize() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/game.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed

                    sendResult(-22, "领取成功");
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }
    }

    /**
     * 取得游戏题目
     */
    private void loadGameQuestions() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/game.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("获取数据失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // Builds the Game on two levels: GameTotalInfo is mapped from the top-level
                    // reply, and each entry of index becomes one GameQuestion that holds its
                    // mapped GameQuestionTotal and its option list.
                    Game game = new Game();
                    GameTotalInfo totalInfo = (GameTotalInfo) BeanFactory.json2Bean(jsonObject, GameTotalInfo.class);
                    // A missing index key throws JSONException here and reports the generic
                    // failure, so no Game is sent.
                    JSONArray jsonArray = (JSONArray) jsonObject.get("index");
                    ArrayList<GameQuestion> gameQuestionsList = new ArrayList<>();
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            GameQuestion question = new GameQuestion();
                            GameQuestionTotal questionTotal = (GameQuestionTotal) BeanFactory.json2Bean(
                                    jsonArray.getJSONObject(i), GameQuestionTotal.class);
                            // Every question must carry option_info. If one lacks it, the whole
                            // game is dropped: with three questions and the second one missing the
                            // key, the handler gets only the error message.
                            JSONArray jsonArray2 = jsonArray.getJSONObject(i).getJSONArray("option_info");
                            ArrayList<GameQuestionOptions> gameQuestionOptionsList = new ArrayList<>();
                            if (jsonArray2 != null) {
                                int len2 = jsonArray2.length();
                                for (int j = 0; j < len2; j++) {
                                    GameQuestionOptions questionOptions = (GameQuestionOptions) BeanFactory.json2Bean(
                                            jsonArray2.getJSONObject(j), GameQuestionOptions.class);
                                    gameQuestionOptionsList.add(questionOptions);
                                }
                            }
                            // Options keep their order in the reply. An empty option_info gives an
                            // empty list, not null.
                            question.gameQuestionOptions = gameQuestionOptionsList;
                            question.gameQuestionTotal = questionTotal;
                            gameQuestionsList.add(question);

                        }
                    }
                    game.gameQuestions = gameQuestionsList;
                    game.gameTotalInfo = totalInfo;
                    // An empty index array still counts as success and sends a Game with an empty
                    // question list.
                    sendResult(-20, game);
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("获取数据失败");
            e.printStackTrace();
        }
    }

    /**
     * 取得分享的内容
     */
    private void loadShareContent() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            // Uses executePost instead of the timeout variant used by most calls, as do
            // loadUserAction and loadImageUrl. A null reply gets the network-check message.
            String result = ApiUtils.executePost(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // Only the share_content string is forwarded. If it is missing on flag 1,
                    // getString throws and the network-check message is sent instead.
                    sendResult(-19, jsonObject.getString("share_content"));
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    /**
     * 提交用户行为
     */
    private void loadUserAction() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePost(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // Success has no payload: the handler receives an empty string under -18, so
                    // the what code alone signals that the call finished.
                    sendResult(-18, "");
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    /**
     * 获取图片地址
     */
    private void loadImageUrl() {

        try {
            // Uses the same endpoint as loadMessageResult but tests flag like the other calls, not
            // the result field.
            HttpPost httppost = new HttpPost("https://www.shopapi.example/mobile_interface.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePost(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // image_url is sent as a plain string. errorno is not checked in this method,
                    // so AppState.sessionExpired stays unchanged on failure.
                    String imageurl = jsonObject.getString("image_url");
                    sendResult(-17, imageurl);
                } else {
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    /**
     * 取得用户状态
     */
    private void loadUserStatus() {
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    sendResult(-16, "");
                } else {
                    // errorno is read with getString, so an integer 110 and the string "110" both
                    // match. The shared flag is set before the error message is queued, so it is
                    // already set when -100 arrives.
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    /**
     * 获取好友列表
     */
    private void loadChatFriends() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// success
                    // nickname_list is required on flag 1. Each entry becomes one ChatFriendsInfo
                    // in reply order, and an empty array sends an empty list under -15.
                    JSONArray jsonArray = jsonObject.getJSONArray("nickname_list");
                    List<ChatFriendsInfo> chatFriendsInfos = new ArrayList<>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        ChatFriendsInfo info = (ChatFriendsInfo) BeanFactory.json2Bean(jsonArray.getJSONObject(i),
                                ChatFriendsInfo.class);
                        chatFriendsInfos.add(info);
                    }
                    sendResult(-15, chatFriendsInfos);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    /**
     * 联系人列表
     */
    private void loadContacts() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// success
                    // Follows loadChatFriends, but reads contact_list into FriendsInfo entries and
                    // replies under -14.
                    JSONArray jsonArray = jsonObject.getJSONArray("contact_list");
                    List<FriendsInfo> friendsInfos = new ArrayList<>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        FriendsInfo info = (FriendsInfo) BeanFactory.json2Bean(jsonArray.getJSONObject(i),
                                FriendsInfo.class);
                        friendsInfos.add(info);
                    }
                    sendResult(-14, friendsInfos);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    /**
     * 取得用户的登录状态
     */
    private void loadLoginState() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // Success carries no payload, only an empty string under -13. A failure with
                // errorno "110" raises AppState.sessionExpired before the error is sent.
                if (jsonObject.getInt("flag") == 1) {// successed
                    sendResult(-13, "");
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    private void loadUserInfo() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // Only the nested userinfo object is mapped, not the top-level reply. A flag 1
                    // reply without it throws and sends the network-check message.
                    JSONObject userjsonObject = jsonObject.getJSONObject("userinfo");
                    UserConfig userConfig = (UserConfig) BeanFactory.json2Bean(userjsonObject, UserConfig.class);
                    sendResult(-12, userConfig);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    private void loadMejustConfig() {
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // Assembles the MejustConfig in five parts: MejustOther from the top-level
                    // reply, lists from advertise_info, goods_info and shop_info, and one
                    // CommunityArray for each community_info entry.
                    MejustConfig shopConfig = new MejustConfig();
                    MejustOther mejustOther = (MejustOther) BeanFactory.json2Bean(jsonObject, MejustOther.class);
                    shopConfig.mejustOther = mejustOther;
                    // 设置广告
                    ArrayList<AdvertiseArray> advertiseArrays = new ArrayList<>();
                    // All four arrays are required. If any is missing, getJSONArray throws and the
                    // handler gets the network-check error instead of a partial config.
                    JSONArray jsonArrayAdvertiseArray = jsonObject.getJSONArray("advertise_info");
                    int len = jsonArrayAdvertiseArray.length();
                    for (int i = 0; i < len; i++) {
                        AdvertiseArray array = (AdvertiseArray) BeanFactory.json2Bean(
                                jsonArrayAdvertiseArray.getJSONObject(i), AdvertiseArray.class);
                        advertiseArrays.add(array);
                    }
                    shopConfig.advertiseArray = advertiseArrays;
                    // 设置商品
                    ArrayList<GoodsArray> goodsArrays = new ArrayList<>();
                    JSONArray jsonArrayGoodsArrays = jsonObject.getJSONArray("goods_info");
                    int len2 = jsonArrayGoodsArrays.length();
                    for (int j = 0; j < len2; j++) {
                        GoodsArray goodsArray = (GoodsArray) BeanFactory.json2Bean(jsonArrayGoodsArrays.getJSONObject(j),
                                GoodsArray.class);
                        goodsArrays.add(goodsArray);
                    }
                    shopConfig.goodsArray = goodsArrays;
                    ArrayList<ShopArray> shopArrays = new ArrayList<>();
                    JSONArray jsonArrayShopArrays = jsonObject.getJSONArray("shop_info");
                    int len3 = jsonArrayShopArrays.length();
                    for (int i = 0; i < len3; i++) {
                        ShopArray shopArray = (ShopArray) BeanFactory.json2Bean(jsonArrayShopArrays.getJSONObject(i),
                                ShopArray.class);
                        shopArrays.add(shopArray);
                    }
                    shopConfig.shopArray = shopArrays;
                    ArrayList<CommunityArray> communityArrays = new ArrayList<>();
                    JSONArray jsonArrayCommunityArrays = jsonObject.getJSONArray("community_info");
                    int len4 = jsonArrayCommunityArrays.length();
                    // Each community is built on two levels: its own fields map to CommunityOther
                    // and its community_shop_info entries become CommShop items. For example, two
                    // communities with three shops and with none give two CommunityArray objects
                    // whose lists have sizes 3 and 0.
                    for (int i = 0; i < len4; i++) {

                        JSONObject jsonObject2 = jsonArrayCommunityArrays.getJSONObject(i);
                        CommunityArray communityArray = new CommunityArray();
                        CommunityOther communityOther = (CommunityOther) BeanFactory.json2Bean(jsonObject2,
                                CommunityOther.class);
                        communityArray.communityOther = communityOther;
                        ArrayList<CommShop> commShops = new ArrayList<>();
                        // community_shop_info is required in every community, even when it is
                        // empty. One community without it fails the whole request.
                        JSONArray jsonArray = jsonObject2.getJSONArray("community_shop_info");
                        int len5 = jsonArray.length();
                        for (int k = 0; k < len5; k++) {
                            commShops.add((CommShop) BeanFactory.json2Bean(jsonArray.getJSONObject(k), CommShop.class));
                        }
                        communityArray.commShopArray = commShops;
                        communityArrays.add(communityArray);
                    }
                    shopConfig.communityArray = communityArrays;
                    sendResult(-11, shopConfig);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    private void loadMessageResult() {
        try {
            HttpPost httppost = new HttpPost("https://www.shopapi.example/mobile_interface.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // Unlike the other calls, success is keyed on result being 0, not on flag being 1.
                // The message field carries the payload on success and the error text on failure.
                if (jsonObject.getInt("result") == 0) {
                    String orderidString = jsonObject.getString("message");
                    sendResult(-10, orderidString);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    private void loadOrderInfo() {
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // The whole reply, not a nested object, goes to json2Bean, so OrderInfo takes
                    // its fields from the reply root.
                    OrderInfo orderInfo = (OrderInfo) BeanFactory.json2Bean(jsonObject, OrderInfo.class);
                    sendResult(-9, orderInfo);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }
    }

    private void loadScanGoods() {

        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");
            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            String result = ApiUtils.executePostWithTimeout(httppost);
            if (result == null) {
                sendError("请检查网络链接是否正确!");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                if (jsonObject.getInt("flag") == 1) {// successed
                    // goods_info must be present and the cast expects a JSON object. A missing key
                    // throws JSONException and sends the network-check message.
                    JSONObject goodsjsonObject = (JSONObject) jsonObject.get("goods_info");
                    ScanGoods scanGoods = (ScanGoods) BeanFactory.json2Bean(goodsjsonObject, ScanGoods.class);
                    sendResult(-8, scanGoods);
                } else {
                    if (jsonObject.has("errorno") && "110".equals(jsonObject.getString("errorno"))) {
                        AppState.sessionExpired = true;
                    }
                    String errMsg = "";
                    if (jsonObject.has("message")) {
                        errMsg = jsonObject.getString("message");
                    }
                    sendError(errMsg);
                }
            }
        } catch (JSONException e) {
            sendError("请检查网络链接是否正确!");
            e.printStackTrace();
        }

    }

    /**
     * Never calls sendError: the finally block ends every path by sending -2 with a string set on
     * the way. Flag 1 sends the server's version string, any other flag sends "0", an empty,
     * "null" or null reply sends "2", and unparsable JSON sends an empty string.
     */
    private void loadVersion() {
        String result = "";
        String version = "";
        try {
            HttpPost httppost = new HttpPost("https://s.shopapi.example/norreNorUser.php");

            httppost.setEntity(ApiUtils.buildMultipartEntity(params));
            result = ApiUtils.executePostWithTimeout(httppost);// 执行请求

            // result == null is tested last, but both equals calls are made on the literals, so a
            // null result passes them without an exception and still reaches that test.
            if ("".equals(result) || "null".equals(result) || result == null) {
                // 空响应时由 finally 发送 "2"
                version = "2";
                return;
            }
            JSONObject json = new JSONObject(result);
            if (json != null) {
                if (json.getInt("flag") == 1) {
                    version = json.getString("version");
                } else {
                    version = "0";
                }
            }
        } catch (JSONException e) {
            version = "";
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early return and any unchecked exception, so this
            // call always queues exactly one -2 message.
            sendResult(-2, version);
        }
    }
}
