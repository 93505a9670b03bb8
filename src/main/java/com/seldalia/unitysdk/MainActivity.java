/*
 * Bridges Unity calls to NativeManager: Unity invokes the public methods of this activity, usually
 * passing a reply method name cb and an opaque payload that is echoed back. Async methods forward
 * to NativeManager with a lambda that wraps the outcome as a JSON object with code, payload,
 * unionId and data keys. simpleCallback or simpleListCallback then hands it to
 * UnityPlayer.UnitySendMessage through the private UnitySendMessage helper. Replies go to the
 * object stored by setUnityObjectName unless cb names its own object, so setUnityObjectName should
 * run before any reply that does not. Lifecycle and activity-result events are forwarded to
 * NativeManager after the matching super call.
 */
package com.seldalia.unitysdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.lib.Util;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Reply code that showBannerAd, hideBannerAd, closeBannerAd, showInterstitialAd and
     * showRewardedAd send through UnityAdError when their ad id is empty.
     */
    private final static int NO_AD_ID = -20;
    /**
     * Default Unity object that receives replies; it stays null until setUnityObjectName is
     * called.
     */
    private String mUnityObjectName;

    /**
     * Reply for an empty ad id: code NO_AD_ID, an empty unionId and an empty data object.
     */
    private void UnityAdError(final String cb, final String payload) {
        simpleCallback(cb, payload, NO_AD_ID, "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // NativeManager hears about the back press only after the Unity activity has handled it.
        NativeManager.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is switched on before NativeManager.init runs, so it is already set during init
        // and for the log line below.
        Util.ENABLE_LOG = true;
        // Init gets this activity; the lifecycle forwards below assume it has already run, since
        // onCreate precedes them.
        NativeManager.init(MainActivity.this);
        Util.log("Unity MainActivity init");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NativeManager.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        NativeManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NativeManager.onResume();
    }

    public void setUnityObjectName(String name) {
        Util.log("setUnityObjectName: " + name);
        mUnityObjectName = name;
    }

    private void UnitySendMessage(String method, String res) {
        Util.log("UnitySendMessage: " + method + " data: " + res);
        // An empty or null method name drops the reply, because Unity has nothing to call.
        if (TextUtils.isEmpty(method)) {
            return;
        }
        // "object<split>method" targets a specific Unity object instead of the default one
        String objectName = mUnityObjectName;
        // The separator comes from a string resource. contains checks it literally, but split
        // treats it as a regular expression, so regex metacharacters in the resource change how
        // the name is cut.
        String string_split_char = getString(R.string.string_split_char);
        if (method.contains(string_split_char)) {
            String[] parts = method.split(string_split_char);
            // Only an exact two-part name is redirected. With a separator of "#", "Hud#OnLogin"
            // calls OnLogin on Hud. "A#B#C" gives three parts and "Hud#" gives one, because
            // trailing empty parts are dropped. In both of those cases the whole string is kept as
            // the method name on the default object.
            if (parts.length == 2) {
                objectName = parts[0];
                method = parts[1];
            }
        }
        UnityPlayer.UnitySendMessage(objectName, method, res);
    }

    /**
     * 登录接口
     * */
    public void googlePlayLogin(final String cb, final String payload) {
        Util.log("googlePlayLogin: " + cb + " " + payload);
        // The id is generated before the request, and the same value is sent back in the reply so
        // Unity can match it. The "login_" prefix sets login apart from "simple_" and "pay_"
        // requests.
        final String unionId = Util.randomName("login_");
        NativeManager.startLogin((code,uid,name,icon)->{
            // Null uid, name or icon become empty strings in the map, so the data object always
            // has id, name and avatar keys.
            final LoginInfo loginInfo = new LoginInfo(uid,name,icon);
            // Building a JSONObject from the map copies its three entries, for example
            // {"id":"42","name":"Ann","avatar":""}.
            simpleCallback(cb, payload, code, unionId, new JSONObject(loginInfo));//loginInfo,用Map构造
        });
    }

    /**
     * 设置广告数量
     * */
    public void setAdNumMax(String num) {
        NativeManager.setAdNumMax(num);
    }

    /**
     * 获取广告数量
     * */
    private JSONObject adNum(int num) {
        JSONObject mapRet = new JSONObject();
        try {
            // The count is stored as a string: 3 becomes {"num":"3"}.
            mapRet.put("num", "" + num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapRet;
    }

    /**
     * 邮箱绑定
     * */
    public void emailBind(final String cb,final String payload) {
        // The "simple_" prefix marks general requests. Payment calls use "pay_" and login uses
        // "login_".
        final String unionId = Util.randomName("simple_");
        NativeManager.emailBind((code, data)->{
            simpleCallback(cb,payload,code,unionId, data);
        });
    }

    /**
     * 邮箱验证
     * */
    public void emailPage(final String cb,final String payload) {
        final String unionId = Util.randomName("simple_");
        NativeManager.emailPage((code, data)->{
            simpleCallback(cb,payload,code,unionId, data);
        });
    }

    /**
     * 邮箱更改
     * */
    public void emailFinished(final String cb, final String payload) {
        final String unionId = Util.randomName("simple_");
        NativeManager.emailFinished((code, data)->{
            simpleCallback(cb,payload,code,unionId, data);
        });
    }

    /**
     * getLocale 获取当前语言
     * */

    public String getLocale() {
        return NativeManager.getLocale();
    }

    /**
     * 获取国家码
     * */
    public String getCountryCode(){
        return NativeManager.getCountryCode();
    }

    public String getLanguageCode() {
        return NativeManager.getLanguageCode();
    }

    /**
     * setLang 设置语言
     * */
    public void setLang(String tag) {
        NativeManager.setLang(tag);
    }

    public String getDeviceId_2() {
        return NativeManager.getDeviceId();
    }

    /**
     * giveMarking 给好评
     * */
    public void giveMarking() {
        NativeManager.giveMarking();
    }

    /**
     * 带参数 giveMarking
     * */
    public void giveMarking(String packageName) {
        NativeManager.giveMarking(packageName);
    }


    /**
     * support
     * */
    public void support() {
        NativeManager.support();
    }

    /**
     * 带参数 support
     * */
    public void support(String token) {
        NativeManager.support(token);
    }

    /**
     * feedback
     * */
    public void feedback() {
        NativeManager.feedback();
    }

    /**
     * 带参数 feedback
     * */
    public void feedback(String token) {
        NativeManager.feedback(token);
    }

    /**
     * policy
     * */
    public void policy() {
        NativeManager.policy();
    }

    /**
     * crossingVideo
     * */
    public void crossingVideo() {
        NativeManager.crossingVideo();
    }

    /**
     * vibrate
     * */
    public void vibrate(String milliseconds) {
        NativeManager.vibrate(milliseconds);
    }

    /**
     * openMarket
     * */
    public void openMarket(String packageName) {
        NativeManager.openMarket(packageName);
    }


    /**
     * clipboardText
     * */
    public void clipboardText(String text) {
        NativeManager.clipboardText(text);
    }

    /**
     * sendMailTo
     * */
    public void sendMailTo(String address,String subject) {
        NativeManager.sendMailTo(address,subject);
    }

    /**
     * share
     * */
    public void share(String title,String text,String url) {
        NativeManager.share(title,text,url);
    }
    /**
     * 本地消息
     * */
    public void addLocalNotification(final String cb,final String payload,String id,String title,String text,String seconds) {
        Util.log("addLocalNotification " + cb + " " + payload);
        final String unionId = Util.randomName("simple_");
        NativeManager.addLocalNotification(id, title,text,seconds,(code, data)->{
            simpleCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 删除本地消息
     * */
    public void removeLocalNotification(final String cb,final String payload,String id) {
        Util.log("removeLocalNotification " + cb + " " + payload);
        final String unionId = Util.randomName("simple_");
        NativeManager.removeLocalNotification(id, (code, data)->{
            simpleCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * onReady
     * */
    public void onReady(final String cb,final String payload) {
        Util.log("onReady " + cb + " " + payload);
        // onReady uses the "pay_" prefix, grouping it with the purchase calls below rather than
        // with the "simple_" requests.
        final String unionId = Util.randomName("pay_");
        NativeManager.onReady((code, data)->{
            simpleCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 获取商品列表
     * */
    public void getCatalogAsync(final String cb,final String payload,String ids) {
        Util.log("getCatalogAsync " + cb + " " + payload + " " + ids);
        final String unionId = Util.randomName("pay_");
        NativeManager.getCatalogAsync(ids, (code, data)->{
            // The catalog arrives as a JSONArray, so the list variant is used and the reply's data
            // is an array; a null array becomes [].
            simpleListCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 购买商品
     * */
    public void purchaseAsync(final String cb,final String payload,String id) {
        Util.log("purchaseAsync " + cb + " " + payload + " " + id);
        final String unionId = Util.randomName("pay_");
        NativeManager.purchaseAsync(id, (code, data)->{
            // Purchase results are also an array, like the catalog and the purchase list.
            simpleListCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 获取已购列表
     * */
    public void getPurchasesAsync(final String cb,final String payload) {
        Util.log("getPurchasesAsync " + cb + " " + payload);
        final String unionId = Util.randomName("pay_");
        NativeManager.getPurchasesAsync((code, data)->{
            simpleListCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 商品消耗
     * */
    public void consumePurchaseAsync(final String cb,final String payload,String token) {
        Util.log("consumePurchaseAsync " + cb + " " + payload + " " + token);
        final String unionId = Util.randomName("pay_");
        NativeManager.consumePurchaseAsync(token, (code, data)->{
            // Consumption replies with an object, not an array, so it goes through simpleCallback.
            simpleCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 获取远程配置
     * */
    public void remoteConfig(final String cb,final String payload) {
        Util.log("remoteConfig " + cb + " " + payload);
        final String unionId = Util.randomName("simple_");
        NativeManager.remoteConfig((code, data)->{
            simpleCallback(cb, payload, code, unionId, data);
        });
    }

    /**
     * 广告测试套件
     * */
    public void loadTestSuite(String id) {
        NativeManager.loadAdTestSuite(id);
    }

    /**
     * 事件
     * */
    public void logEvent(String name) {
        // The one-argument form sends the event with null key and value.
        NativeManager.logEvent(name, null, null);
    }

    /**
     * 自定义事件
     * */
    public void logEvent(String name,String key,String value) {
        NativeManager.logEvent(name,key,value);
    }

    //#region bannerAd

    /**
     * 展示广告
     * */
    public void showBannerAd(final String cb,final String payload,String id,String position) {
        Util.log("showBannerAd " + cb + " " + payload + " " + id + " " + position);
        // An empty ad id gets the NO_AD_ID reply, and showBannerAsync is not called.
        if (TextUtils.isEmpty(id)) {
            UnityAdError(cb, payload);
            return;
        }

        NativeManager.showBannerAsync(id,position,(code, data)->{
            // This is the four-argument overload, so the second callback value is written to the
            // unionId field as a String and data is sent as an empty object. The banner,
            // interstitial and rewarded callbacks below reply the same way.
            simpleCallback(cb,payload, code, data);
        });
    }

    /**
     * 隐藏广告
     * */
    public void hideBannerAd(final String cb,final String payload,final String id) {
        Util.log("hideBannerAd " + cb + " " + payload + " " + id);
        if (TextUtils.isEmpty(id)) {
            UnityAdError(cb, payload);
            return;
        }

        NativeManager.hideBannerAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    /**
     * 关闭广告
     * */
    public void closeBannerAd(final String cb,final String payload,final String id) {
        Util.log("closeBannerAd " + cb + " " + payload + " " + id);
        if (TextUtils.isEmpty(id)) {
            UnityAdError(cb, payload);
            return;
        }

        NativeManager.closeBannerAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    /**
     * 获取广告
     * */
    public void getBannerAd(final String cb,final String payload,String id) {
        Util.log("getBannerAd " + cb + " " + payload + " " + id);
        // Unlike show, hide and close, the get calls have no empty-id check, so an empty id is
        // passed on to NativeManager.
        NativeManager.getBannerAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    //#endregion

    //#region intString 插页广告

    /**
     * 展示插页广告
     * */
    public void showInterstitialAd(final String cb,final String payload,String id) {
        Util.log("showInterstitialAd " + cb + " " + payload + " " + id);
        if (TextUtils.isEmpty(id)) {
            UnityAdError(cb, payload);
            return;
        }

        NativeManager.showInterstitialAdAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    /**
     * 获取插页广告
     * */
    public void getInterstitialAd(final String cb,final String payload,String id) {
        Util.log("getInterstitialAd " + cb + " " + payload + " " + id);
        NativeManager.getInterstitialAdAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }


    //#endregion

    //#region rewardedAd

    /**
     * 展示广告
     * */
    public void showRewardedAd(final String cb,final String payload,final String id) {
        Util.log("showRewardedAd " + cb + " " + payload + " " + id);
        if (TextUtils.isEmpty(id)) {
            UnityAdError(cb, payload);
            return;
        }

        NativeManager.showRewardedVideoAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    /**
     * 获取广告
     * */
    public void getRewardedAd(final String cb,final String payload,String id) {
        Util.log("getRewardedAd " + cb + " " + payload + " " + id);
        NativeManager.getRewardedVideoAsync(id,(code, data)->{
            simpleCallback(cb,payload, code, data);
        });
    }

    //#endregion

    //#region 新版广告(PPAD)

    /**
     * 初始化激励广告
     * */
    public void initRwAd(String id) {
        NativeManager.initRwAd(id);
    }

    /**
     * 初始化插页广告
     * */
    public void initItAd(String id) {
        NativeManager.initItAd(id);
    }

    /**
     * 初始化Banner广告
     * */
    public void initBnAd(String id) {
        NativeManager.initBnAd(id);
    }

    /**
     * 获取激励广告准备状态(newAD)
     * */
    public String getRwAd() {
        // Concatenation with "" turns whatever getRwAd returns into its string form for Unity;
        // getItAd and getBnAd do the same.
        return ""+NativeManager.getRwAd();
    }

    /**
     * 获取激励广告状态(Async)
     * */
    public void getRwAdAsync(final String cb,final String payload) {
        NativeManager.getRwAdAsync((num)->{
            // The count is wrapped by adNum and sent with code 0 and an empty unionId, whatever
            // the count is.
            simpleCallback(cb,payload, 0, "", adNum(num));
        });
    }

    /**
     * 展示激励广告
     * */
    public void showRwAdAsync(final String cb, final String payload) {
        // The reply is built only from error: its getCode gives the code and its toJSONObject
        // gives data. The success value is not sent, and the other show, hide and close calls of
        // this kind work the same way.
        NativeManager.showRwAdAsync((success,error)->simpleCallback(cb, payload, error.getCode(), "",error.toJSONObject()));
    }


    /**
     * 获取插页广告准备状态(newAD)
     * */
    public String getItAd() {
        return ""+NativeManager.getItAd();
    }

    /**
     * 获取插页广告状态(Async)
     * */
    public void getItAdAsync(final String cb,final String payload) {
        NativeManager.getItAdAsync((num)->{
            simpleCallback(cb,payload, 0, "", adNum(num));
        });
    }

    /**
     * 展示插页广告
     * */
    public void showItAdAsync(final String cb, final String payload) {
        NativeManager.showItAdAsync((success, error)->simpleCallback(cb, payload, error.getCode(), "",error.toJSONObject()));
    }

    /**
     * 获取bannerAd广告准备状态(newAD)
     * */
    public String getBnAd() {
        return ""+NativeManager.getBnAd();
    }

    /**
     * 获取banner广告状态(Async)
     * */
    public void getBnAdAsync(final String cb,final String payload) {
        NativeManager.getBnAdAsync((num)->{
            simpleCallback(cb,payload, 0, "", adNum(num));
        });
    }

    /**
     * 展示Banner广告
     * */
    public void showBnAdAsync(final String cb, final String payload, String position) {
        NativeManager.showBnAdAsync(position, (success, error)->simpleCallback(cb, payload, error.getCode(), "",error.toJSONObject()));
    }

    /**
     * 影藏广告
     * */
    public void hideBnAdAsync(final String cb, final String payload) {
        NativeManager.hideBnAdAsync((success, error)->simpleCallback(cb, payload, error.getCode(), "",error.toJSONObject()));
    }

    /**
     * 关闭广告
     * */
    public void closeBnAdAsync(final String cb, final String payload) {
        NativeManager.closeBnAdAsync((success,error)->simpleCallback(cb, payload, error.getCode(), "",error.toJSONObject()));
    }
    //#endregion

    private void simpleCallback(String cb, String payload,int code,String unionId) {
        // Passing null makes the full overload substitute an empty object, so data is still
        // present in the reply.
        simpleCallback(cb, payload, code, unionId, null);
    }
    /**
     * All non-list replies funnel through here: {"code":c,"payload":p,"unionId":u,"data":{...}} is
     * serialized and sent to cb.
     */
    private void simpleCallback(String cb, String payload,int code,String unionId,JSONObject data) {
        if(data == null){
            // org.json removes a key when put is given null, so the empty object keeps data in
            // every reply. A null payload or unionId, by contrast, drops that key.
            data = new JSONObject();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("code",code);
            json.put("payload",payload);
            json.put("unionId",unionId);
            json.put("data",data);
        } catch (JSONException e) {
            // A JSONException is only printed; the reply is still sent with whatever keys were
            // already added.
            e.printStackTrace();
        }
        UnitySendMessage(cb,json.toString());
    }

    /**
     * Same envelope as simpleCallback, but data is an array. A null array becomes [], so the key
     * stays present.
     */
    private void simpleListCallback(String cb, String payload,int code,String unionId, JSONArray data) {
        if(data == null){
            data = new JSONArray();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("code",code);
            json.put("payload",payload);
            json.put("unionId",unionId);
            json.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnitySendMessage(cb,json.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NativeManager sees every activity result after the Unity activity has processed it; the
        // request codes are handled there, not here.
        NativeManager.onActivityResult(requestCode,resultCode,data);
    }

}
