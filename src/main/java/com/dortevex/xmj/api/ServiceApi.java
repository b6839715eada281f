/*
 * Wraps each server endpoint in a static method that only picks the endpoint name and one of three
 * body encodings. The builders turn a string map into a form; a token and JSON text into a JSON
 * body with a token header; or a file and name-value pairs into a multipart form. All of them hand
 * the request to one shared OkHttp client for asynchronous sending. Nothing is parsed here, so
 * each caller reads the response in its own callback.
 */
package com.dortevex.xmj.api;

import org.json.JSONArray;

import java.io.File;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The client of the app's server. Every call posts to {@code <server>/<method name>}: a map as a
 * form, a token with a JSON body (the token in the "token" header), or a file as multipart. The
 * answer is handed to the caller's callback on OkHttp's thread.
 */
public class ServiceApi {

    /** The server: host and port, set to this machine's server by default. */
    public static String sHost = "127.0.0.1";
    /**
     * Read on every call through url, so a change to sHost or sPort applies to each request built
     * afterwards; the scheme is always plain http.
     */
    public static int sPort = 8086;

    /**
     * JSON bodies declare UTF-8, and files go as untyped bytes.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FILE = MediaType.parse("application/octet-stream");
    /**
     * One client serves every call, so all requests share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * With the defaults, login posts to port 8086 of this machine under the path /login; the
     * method name is inserted as given, without escaping.
     */
    private static String url(String method) {
        return "http://" + sHost + ":" + sPort + "/" + method;
    }

    /**
     * A null map sends an empty form. An entry whose key or value is null is left out rather than
     * sent empty, so {userid=7, city=null} sends userid=7 only. On these calls a token is just
     * another field.
     */
    private static void post(String method, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        send(new Request.Builder().url(url(method)).post(form.build()), callback);
    }

    private static void post(String method, String token, String json, Callback callback) {
        // A null token is sent as an empty token header, so the header is always present; the JSON
        // text goes out as given, unchecked.
        send(new Request.Builder().url(url(method)).header("token", token == null ? "" : token)
                .post(RequestBody.create(JSON, json)), callback);
    }

    /**
     * fields are read as name, value pairs: (token, t, userid, u) adds two text parts, a null
     * value becomes an empty string, and a trailing name without a value is skipped. The file
     * always comes last, as the part named file under its own file name.
     */
    private static void upload(String method, File file, Callback callback, String... fields) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(FILE, file));
        send(new Request.Builder().url(url(method)).post(body.build()), callback);
    }

    private static void send(Request.Builder request, Callback callback) {
        // enqueue returns at once; later the callback gets either onFailure or onResponse on
        // OkHttp's thread.
        sClient.newCall(request.build()).enqueue(callback);
    }

    /**
     * Multipart: token and userid as text parts, then the picture.
     */
    public static void upDataHeadPortrait(String token, String userid, File file, Callback callback) {
        upload("upDataHeadPortrait", file, callback, "token", token, "userid", userid);
    }

    /**
     * Multipart with the fault id sent as faultid and num as a text part, then the picture.
     */
    public static void reportRepairmanPic(String token, String faultId, String num, File file, Callback callback) {
        upload("reportRepairmanPic", file, callback, "token", token, "faultid", faultId, "num", num);
    }

    /**
     * Same layout as reportRepairmanPic, with type in place of num, sent to its own endpoint.
     */
    public static void upDataOrderFultPic(String token, String faultId, String type, File file, Callback callback) {
        upload("upDataOrderFultPic", file, callback, "token", token, "faultid", faultId, "type", type);
    }

    /**
     * The array's JSON text is the body; a null array throws NullPointerException before anything
     * is sent.
     */
    public static void listRelease(String token, JSONArray array, Callback callback) {
        post("listRelease", token, array.toString(), callback);
    }

    /**
     * Each wrapper's string is the URL path. Renaming the Java method changes nothing on the wire,
     * while editing the string calls a different server method.
     */
    public static void addCabinet(Map<String, String> params, Callback callback) {
        post("addCabinet", params, callback);
    }

    public static void addConvenience(Map<String, String> params, Callback callback) {
        post("addConvenience", params, callback);
    }

    public static void addDeviceToOutOrder(Map<String, String> params, Callback callback) {
        post("addDeviceToOutOrder", params, callback);
    }

    /**
     * Token in the header, the caller's JSON text as the body.
     */
    public static void addField(String token, String json, Callback callback) {
        post("addField", token, json, callback);
    }

    public static void addFriend(Map<String, String> params, Callback callback) {
        post("addFriend", params, callback);
    }

    public static void addOutOrder(Map<String, String> params, Callback callback) {
        post("addOutOrder", params, callback);
    }

    public static void addSOSUser(Map<String, String> params, Callback callback) {
        post("addSOSUser", params, callback);
    }

    /**
     * Unlike addSOSUser, the token moves to the header and the data goes in a JSON body instead of
     * form fields.
     */
    public static void addSOSUserNew(String token, String json, Callback callback) {
        post("addSOSUserNew", token, json, callback);
    }

    public static void addSterilizer(Map<String, String> params, Callback callback) {
        post("addSterilizer", params, callback);
    }

    public static void addUmbrella(Map<String, String> params, Callback callback) {
        post("addUmbrella", params, callback);
    }

    public static void addXMJToBox(Map<String, String> params, Callback callback) {
        post("addXMJToBox", params, callback);
    }

    public static void alipayRecharge(Map<String, String> params, Callback callback) {
        post("alipayRecharge", params, callback);
    }

    /**
     * Still a form post like alipayRecharge; only the endpoint differs.
     */
    public static void alipayRechargeNew(Map<String, String> params, Callback callback) {
        post("alipayRechargeNew", params, callback);
    }

    public static void applyBindXMJRongIm(Map<String, String> params, Callback callback) {
        post("applyBindXMJRongIm", params, callback);
    }

    public static void applyFieldUser(Map<String, String> params, Callback callback) {
        post("applyFieldUser", params, callback);
    }

    public static void applyInvestorUserInfo(Map<String, String> params, Callback callback) {
        post("applyInvestorUserInfo", params, callback);
    }

    public static void applyNormerUser(Map<String, String> params, Callback callback) {
        post("applyNormerUser", params, callback);
    }

    public static void bindXMJRongIm(Map<String, String> params, Callback callback) {
        post("bindXMJRongIm", params, callback);
    }

    public static void calanceAlipayOrder(Map<String, String> params, Callback callback) {
        post("calanceAlipayOrder", params, callback);
    }

    public static void calanceRepairmanFault(Map<String, String> params, Callback callback) {
        post("calanceRepairmanFault", params, callback);
    }

    public static void calanceWxPayPoints(Map<String, String> params, Callback callback) {
        post("calanceWxPayPoints", params, callback);
    }

    public static void cancelBindXMJRongIm(Map<String, String> params, Callback callback) {
        post("cancelBindXMJRongIm", params, callback);
    }

    public static void cancelInvestorBox(Map<String, String> params, Callback callback) {
        post("cancelInvestorBox", params, callback);
    }

    public static void cancelInvestorXMJ(Map<String, String> params, Callback callback) {
        post("cancelInvestorXMJ", params, callback);
    }

    public static void cancelRelease(Map<String, String> params, Callback callback) {
        post("cancelRelease", params, callback);
    }

    /**
     * Same form encoding as cancelRelease, sent to its own endpoint.
     */
    public static void cancelReleaseNew(Map<String, String> params, Callback callback) {
        post("cancelReleaseNew", params, callback);
    }

    public static void cancelUserRelease(Map<String, String> params, Callback callback) {
        post("cancelUserRelease", params, callback);
    }

    public static void cancelUserReleaseNew(Map<String, String> params, Callback callback) {
        post("cancelUserReleaseNew", params, callback);
    }

    public static void cashWithAllBalance(Map<String, String> params, Callback callback) {
        post("cashWithAllBalance", params, callback);
    }

    public static void cashWithAllBalanceNew(Map<String, String> params, Callback callback) {
        post("cashWithAllBalanceNew", params, callback);
    }

    public static void cashWithBalance(Map<String, String> params, Callback callback) {
        post("cashWithBalance", params, callback);
    }

    public static void cashWithWXBalance(Map<String, String> params, Callback callback) {
        post("cashWithWXBalance", params, callback);
    }

    public static void changeConvenience(Map<String, String> params, Callback callback) {
        post("changeConvenience", params, callback);
    }

    public static void changeSterilizer(Map<String, String> params, Callback callback) {
        post("changeSterilizer", params, callback);
    }

    public static void changeUmbrella(Map<String, String> params, Callback callback) {
        post("changeUmbrella", params, callback);
    }

    public static void changeUserInfo(Map<String, String> params, Callback callback) {
        post("changeUserInfo", params, callback);
    }

    public static void changeXMJName(Map<String, String> params, Callback callback) {
        post("changeXMJName", params, callback);
    }

    public static void continueOrder(Map<String, String> params, Callback callback) {
        post("continueOrder", params, callback);
    }

    public static void continueOrderNew(Map<String, String> params, Callback callback) {
        post("continueOrderNew", params, callback);
    }

    public static void createInverstorOrder(Map<String, String> params, Callback callback) {
        post("createInverstorOrder", params, callback);
    }

    public static void createOrder(Map<String, String> params, Callback callback) {
        post("createOrder", params, callback);
    }

    public static void createWxTestOrder(Map<String, String> params, Callback callback) {
        post("createWxTestOrder", params, callback);
    }

    public static void creatOfflineInvestorOrder(Map<String, String> params, Callback callback) {
        post("creatOfflineInvestorOrder", params, callback);
    }

    public static void creatOnlineInvestorOrder(Map<String, String> params, Callback callback) {
        post("creatOnlineInvestorOrder", params, callback);
    }

    public static void deleteSterilizer(Map<String, String> params, Callback callback) {
        post("deleteSterilizer", params, callback);
    }

    public static void editCabinet(Map<String, String> params, Callback callback) {
        post("editCabinet", params, callback);
    }

    public static void evaluateOrder(Map<String, String> params, Callback callback) {
        post("evaluateOrder", params, callback);
    }

    public static void exchangeIntegral(Map<String, String> params, Callback callback) {
        post("exchangeIntegral", params, callback);
    }

    public static void factoryReturnOrderFault(Map<String, String> params, Callback callback) {
        post("factoryReturnOrderFault", params, callback);
    }

    public static void factorySureOrderFault(Map<String, String> params, Callback callback) {
        post("factorySureOrderFault", params, callback);
    }

    public static void fieldAddDevice(String token, String json, Callback callback) {
        post("fieldAddDevice", token, json, callback);
    }

    public static void forgetPassword(Map<String, String> params, Callback callback) {
        post("forgetPassword", params, callback);
    }

    public static void friendList(Map<String, String> params, Callback callback) {
        post("friendList", params, callback);
    }

    public static void gerUserReleaseRecord(Map<String, String> params, Callback callback) {
        post("gerUserReleaseRecord", params, callback);
    }

    /**
     * The JSON counterpart of gerUserReleaseRecord, with the token in the header.
     */
    public static void gerUserReleaseRecordNew(String token, String json, Callback callback) {
        post("gerUserReleaseRecordNew", token, json, callback);
    }

    public static void getAddressInfo(Map<String, String> params, Callback callback) {
        post("getAddressInfo", params, callback);
    }

    public static void getalipayOrder(Map<String, String> params, Callback callback) {
        post("getalipayOrder", params, callback);
    }

    public static void getalipayOrderNew(Map<String, String> params, Callback callback) {
        post("getalipayOrderNew", params, callback);
    }

    public static void getBoxXmjDevice(Map<String, String> params, Callback callback) {
        post("getBoxXmjDevice", params, callback);
    }

    public static void getBudgetDetail(Map<String, String> params, Callback callback) {
        post("getBudgetDetail", params, callback);
    }

    public static void getBudgetList(Map<String, String> params, Callback callback) {
        post("getBudgetList", params, callback);
    }

    /**
     * The JSON-body counterpart of getBudgetList.
     */
    public static void getBudgetListNew(String token, String json, Callback callback) {
        post("getBudgetListNew", token, json, callback);
    }

    public static void getCabinetAndUmbrellaHasDeviceList(Map<String, String> params, Callback callback) {
        post("getCabinetAndUmbrellaHasDeviceList", params, callback);
    }

    public static void getCabinetPositionList(Map<String, String> params, Callback callback) {
        post("getCabinetPositionList", params, callback);
    }

    /**
     * The JSON-body counterpart of getCabinetPositionList.
     */
    public static void getCabinetPositionListNew(String token, String json, Callback callback) {
        post("getCabinetPositionListNew", token, json, callback);
    }

    public static void getCabinetXMJList(Map<String, String> params, Callback callback) {
        post("getCabinetXMJList", params, callback);
    }

    public static void getCardList(Map<String, String> params, Callback callback) {
        post("getCardList", params, callback);
    }

    public static void getDeviceInfoOnSn(Map<String, String> params, Callback callback) {
        post("getDeviceInfoOnSn", params, callback);
    }

    public static void getDeviceOutOrderList(String token, String json, Callback callback) {
        post("getDeviceOutOrderList", token, json, callback);
    }

    public static void getDevicesListOnType(String token, String json, Callback callback) {
        post("getDevicesListOnType", token, json, callback);
    }

    public static void getFaultList(Map<String, String> params, Callback callback) {
        post("getFaultList", params, callback);
    }

    public static void getFieldDetails(String token, String json, Callback callback) {
        post("getFieldDetails", token, json, callback);
    }

    public static void getFieldDeviceList(String token, String json, Callback callback) {
        post("getFieldDeviceList", token, json, callback);
    }

    public static void getFieldList(String token, String json, Callback callback) {
        post("getFieldList", token, json, callback);
    }

    public static void getHasOutDeviceList(String token, String json, Callback callback) {
        post("getHasOutDeviceList", token, json, callback);
    }

    public static void getInveatorXMJList(String token, String json, Callback callback) {
        post("getInveatorXMJList", token, json, callback);
    }

    public static void getInvestorInfo(Map<String, String> params, Callback callback) {
        post("getInvestorInfo", params, callback);
    }

    public static void getInvestorOrderDetails(Map<String, String> params, Callback callback) {
        post("getInvestorOrderDetails", params, callback);
    }

    public static void getInvestorXMJList(Map<String, String> params, Callback callback) {
        post("getInvestorXMJList", params, callback);
    }

    /**
     * NormalNewMainActivity sends its nearby-places page request here, with page, size and an
     * entity holding the position and distance, all as strings.
     */
    public static void getNearlyField(String token, String json, Callback callback) {
        post("getNearlyField", token, json, callback);
    }

    public static void getNearlyPublic(String token, String json, Callback callback) {
        post("getNearlyPublic", token, json, callback);
    }

    public static void getNearlyUser(String token, String json, Callback callback) {
        post("getNearlyUser", token, json, callback);
    }

    public static void getNewOrderOnId(String token, String json, Callback callback) {
        post("getNewOrderOnId", token, json, callback);
    }

    public static void getNewWalletInfo(String token, String json, Callback callback) {
        post("getNewWalletInfo", token, json, callback);
    }

    public static void getNewXMJOrderList(String token, String json, Callback callback) {
        post("getNewXMJOrderList", token, json, callback);
    }

    public static void getOpenTransferRedEnvelopesRecord(Map<String, String> params, Callback callback) {
        post("getOpenTransferRedEnvelopesRecord", params, callback);
    }

    public static void getOrderFaultDetails(Map<String, String> params, Callback callback) {
        post("getOrderFaultDetails", params, callback);
    }

    public static void getOrderFaultList(Map<String, String> params, Callback callback) {
        post("getOrderFaultList", params, callback);
    }

    public static void getOrderOnId(Map<String, String> params, Callback callback) {
        post("getOrderOnId", params, callback);
    }

    public static void getOutInvestorDetails(String token, String json, Callback callback) {
        post("getOutInvestorDetails", token, json, callback);
    }

    public static void getOutOrderDetails(String token, String json, Callback callback) {
        post("getOutOrderDetails", token, json, callback);
    }

    public static void getRedEnvelopesOpenRecord(Map<String, String> params, Callback callback) {
        post("getRedEnvelopesOpenRecord", params, callback);
    }

    public static void getReleaseRecord(Map<String, String> params, Callback callback) {
        post("getReleaseRecord", params, callback);
    }

    /**
     * The JSON-body counterpart of getReleaseRecord.
     */
    public static void getReleaseRecordNew(String token, String json, Callback callback) {
        post("getReleaseRecordNew", token, json, callback);
    }

    public static void getRepairmanFaultDetail(Map<String, String> params, Callback callback) {
        post("getRepairmanFaultDetail", params, callback);
    }

    public static void getRepairmanHistory(Map<String, String> params, Callback callback) {
        post("getRepairmanHistory", params, callback);
    }

    public static void getSterilizerList(Map<String, String> params, Callback callback) {
        post("getSterilizerList", params, callback);
    }

    public static void getStudentUserInfo(Map<String, String> params, Callback callback) {
        post("getStudentUserInfo", params, callback);
    }

    public static void getUserInfo(Map<String, String> params, Callback callback) {
        post("getUserInfo", params, callback);
    }

    public static void getUserTypeList(Map<String, String> params, Callback callback) {
        post("getUserTypeList", params, callback);
    }

    public static void getVerificationCode(Map<String, String> params, Callback callback) {
        post("getVerificationCode", params, callback);
    }

    public static void getVersionInfo(Map<String, String> params, Callback callback) {
        post("getVersionInfo", params, callback);
    }

    public static void getWalletInfo(Map<String, String> params, Callback callback) {
        post("getWalletInfo", params, callback);
    }

    /**
     * Takes any map; the overload further down builds the map from a single code.
     */
    public static void getWxAccessToken(Map<String, String> params, Callback callback) {
        post("getWxAccessToken", params, callback);
    }

    public static void getXMJCode(Map<String, String> params, Callback callback) {
        post("getXMJCode", params, callback);
    }

    public static void getXMJInfo(Map<String, String> params, Callback callback) {
        post("getXMJInfo", params, callback);
    }

    public static void getXMJInfoOnMac(Map<String, String> params, Callback callback) {
        post("getXMJInfoOnMac", params, callback);
    }

    public static void getXMJList(Map<String, String> params, Callback callback) {
        post("getXMJList", params, callback);
    }

    /**
     * The JSON-body counterpart of getXMJList.
     */
    public static void getXMJListNew(String token, String json, Callback callback) {
        post("getXMJListNew", token, json, callback);
    }

    public static void getXMJOrderList(Map<String, String> params, Callback callback) {
        post("getXMJOrderList", params, callback);
    }

    public static void initDevice(Map<String, String> params, Callback callback) {
        post("initDevice", params, callback);
    }

    public static void inputInvestorExpress(Map<String, String> params, Callback callback) {
        post("inputInvestorExpress", params, callback);
    }

    public static void login(Map<String, String> params, Callback callback) {
        post("login", params, callback);
    }

    public static void loginWx(Map<String, String> params, Callback callback) {
        post("loginWx", params, callback);
    }

    public static void normalUpDataOutXMJ(Map<String, String> params, Callback callback) {
        post("normalUpDataOutXMJ", params, callback);
    }

    public static void openTransferRedEnvelopes(Map<String, String> params, Callback callback) {
        post("openTransferRedEnvelopes", params, callback);
    }

    public static void outDevice(Map<String, String> params, Callback callback) {
        post("outDevice", params, callback);
    }

    public static void outInvestorOrder(Map<String, String> params, Callback callback) {
        post("outInvestorOrder", params, callback);
    }

    /**
     * Posts to the same endpoint as the form overload above but with a JSON body and a token
     * header; the argument types decide which encoding is used.
     */
    public static void outInvestorOrder(String token, String json, Callback callback) {
        post("outInvestorOrder", token, json, callback);
    }

    public static void outOrderFactory(Map<String, String> params, Callback callback) {
        post("outOrderFactory", params, callback);
    }

    public static void outOrderFaultXMJ(Map<String, String> params, Callback callback) {
        post("outOrderFaultXMJ", params, callback);
    }

    public static void partInvestorBOX(Map<String, String> params, Callback callback) {
        post("partInvestorBOX", params, callback);
    }

    public static void partInvestorXMJ(Map<String, String> params, Callback callback) {
        post("partInvestorXMJ", params, callback);
    }

    public static void payXmjOrderOnAlipay(Map<String, String> params, Callback callback) {
        post("payXmjOrderOnAlipay", params, callback);
    }

    public static void payXmjOrderOnWX(Map<String, String> params, Callback callback) {
        post("payXmjOrderOnWX", params, callback);
    }

    public static void putInvestorOrder(Map<String, String> params, Callback callback) {
        post("putInvestorOrder", params, callback);
    }

    public static void putOrderFactory(Map<String, String> params, Callback callback) {
        post("putOrderFactory", params, callback);
    }

    public static void queryAlipayOrderStatus(Map<String, String> params, Callback callback) {
        post("queryAlipayOrderStatus", params, callback);
    }

    public static void queryAllProfit(Map<String, String> params, Callback callback) {
        post("queryAllProfit", params, callback);
    }

    public static void queryAllProfitNew(Map<String, String> params, Callback callback) {
        post("queryAllProfitNew", params, callback);
    }

    /**
     * InvestorNewMainActivity sends userid, productid, fortest and token here as form fields and
     * reads data.resList from the reply.
     */
    public static void queryAllProfitOnType(Map<String, String> params, Callback callback) {
        post("queryAllProfitOnType", params, callback);
    }

    public static void queryCurrentOrder(Map<String, String> params, Callback callback) {
        post("queryCurrentOrder", params, callback);
    }

    public static void queryEveryDeviceProfitNew(String token, String json, Callback callback) {
        post("queryEveryDeviceProfitNew", token, json, callback);
    }

    public static void queryInvestorProfitOrder(String token, String json, Callback callback) {
        post("queryInvestorProfitOrder", token, json, callback);
    }

    public static void queryNewCurrentOrder(String token, String json, Callback callback) {
        post("queryNewCurrentOrder", token, json, callback);
    }

    public static void queryNewOrderList(String token, String json, Callback callback) {
        post("queryNewOrderList", token, json, callback);
    }

    public static void queryOrderList(Map<String, String> params, Callback callback) {
        post("queryOrderList", params, callback);
    }

    public static void querySnToMac(String token, String json, Callback callback) {
        post("querySnToMac", token, json, callback);
    }

    public static void querySOSUser(Map<String, String> params, Callback callback) {
        post("querySOSUser", params, callback);
    }

    /**
     * The JSON-body counterpart of querySOSUser.
     */
    public static void querySOSUserNew(String token, String json, Callback callback) {
        post("querySOSUserNew", token, json, callback);
    }

    public static void queryUserProfitDetailsOnType(String token, String json, Callback callback) {
        post("queryUserProfitDetailsOnType", token, json, callback);
    }

    public static void queryWxOrderStatus(Map<String, String> params, Callback callback) {
        post("queryWxOrderStatus", params, callback);
    }

    /**
     * The JSON-body counterpart of queryWxOrderStatus.
     */
    public static void queryWxOrderStatusNew(String token, String json, Callback callback) {
        post("queryWxOrderStatusNew", token, json, callback);
    }

    public static void queryXMJLock(Map<String, String> params, Callback callback) {
        post("queryXMJLock", params, callback);
    }

    public static void queryXMJProfitOrder(String token, String json, Callback callback) {
        post("queryXMJProfitOrder", token, json, callback);
    }

    public static void queryXMJReleaseHasExit(Map<String, String> params, Callback callback) {
        post("queryXMJReleaseHasExit", params, callback);
    }

    public static void queryXMJTotalProfit(Map<String, String> params, Callback callback) {
        post("queryXMJTotalProfit", params, callback);
    }

    public static void rechargeBalance(Map<String, String> params, Callback callback) {
        post("rechargeBalance", params, callback);
    }

    public static void refuseBindXMJRongIm(Map<String, String> params, Callback callback) {
        post("refuseBindXMJRongIm", params, callback);
    }

    public static void register(Map<String, String> params, Callback callback) {
        post("register", params, callback);
    }

    public static void registerRongIm(Map<String, String> params, Callback callback) {
        post("registerRongIm", params, callback);
    }

    public static void relaaseDevice(Map<String, String> params, Callback callback) {
        post("relaaseDevice", params, callback);
    }

    public static void relaaseDeviceNew(Map<String, String> params, Callback callback) {
        post("relaaseDeviceNew", params, callback);
    }

    public static void releaseUserInfo(Map<String, String> params, Callback callback) {
        post("releaseUserInfo", params, callback);
    }

    public static void releaseUserInfoNew(Map<String, String> params, Callback callback) {
        post("releaseUserInfoNew", params, callback);
    }

    public static void removeBindXMJRongIm(Map<String, String> params, Callback callback) {
        post("removeBindXMJRongIm", params, callback);
    }

    public static void removeBoxXMJ(Map<String, String> params, Callback callback) {
        post("removeBoxXMJ", params, callback);
    }

    public static void removeDeviceToOutOrder(String token, String json, Callback callback) {
        post("removeDeviceToOutOrder", token, json, callback);
    }

    public static void removeFieldDevice(String token, String json, Callback callback) {
        post("removeFieldDevice", token, json, callback);
    }

    public static void removeInvestorOrder(String token, String json, Callback callback) {
        post("removeInvestorOrder", token, json, callback);
    }

    public static void removeOutOrder(String token, String json, Callback callback) {
        post("removeOutOrder", token, json, callback);
    }

    public static void removeSOS(Map<String, String> params, Callback callback) {
        post("removeSOS", params, callback);
    }

    /**
     * The JSON-body counterpart of removeSOS.
     */
    public static void removeSOSNew(String token, String json, Callback callback) {
        post("removeSOSNew", token, json, callback);
    }

    public static void removeXMJ(Map<String, String> params, Callback callback) {
        post("removeXMJ", params, callback);
    }

    public static void removeXMJNew(Map<String, String> params, Callback callback) {
        post("removeXMJNew", params, callback);
    }

    public static void rentDeviceForPerson(Map<String, String> params, Callback callback) {
        post("rentDeviceForPerson", params, callback);
    }

    public static void rentDeviceForPlace(Map<String, String> params, Callback callback) {
        post("rentDeviceForPlace", params, callback);
    }

    public static void repairOrderFaultXMJ(Map<String, String> params, Callback callback) {
        post("repairOrderFaultXMJ", params, callback);
    }

    public static void reportRepairmanFault(Map<String, String> params, Callback callback) {
        post("reportRepairmanFault", params, callback);
    }

    public static void returnOrderFault(Map<String, String> params, Callback callback) {
        post("returnOrderFault", params, callback);
    }

    public static void revokeOrderFault(Map<String, String> params, Callback callback) {
        post("revokeOrderFault", params, callback);
    }

    public static void sendNBInstructions(Map<String, String> params, Callback callback) {
        post("sendNBInstructions", params, callback);
    }

    public static void sendRongImMessage(Map<String, String> params, Callback callback) {
        post("sendRongImMessage", params, callback);
    }

    public static void sureOrderFault(Map<String, String> params, Callback callback) {
        post("sureOrderFault", params, callback);
    }

    public static void switchCabinetUser(Map<String, String> params, Callback callback) {
        post("switchCabinetUser", params, callback);
    }

    public static void switchUser(Map<String, String> params, Callback callback) {
        post("switchUser", params, callback);
    }

    public static void unBindUmengToken(Map<String, String> params, Callback callback) {
        post("unBindUmengToken", params, callback);
    }

    public static void unLockXMJ(Map<String, String> params, Callback callback) {
        post("unLockXMJ", params, callback);
    }

    public static void upDataBlacklist(Map<String, String> params, Callback callback) {
        post("upDataBlacklist", params, callback);
    }

    public static void upDataCabinetXMJ(Map<String, String> params, Callback callback) {
        post("upDataCabinetXMJ", params, callback);
    }

    public static void upDataLoginAddress(Map<String, String> params, Callback callback) {
        post("upDataLoginAddress", params, callback);
    }

    public static void upDataOrderFaultInfo(Map<String, String> params, Callback callback) {
        post("upDataOrderFaultInfo", params, callback);
    }

    public static void upDataOutXMJ(Map<String, String> params, Callback callback) {
        post("upDataOutXMJ", params, callback);
    }

    public static void upDataPayType(Map<String, String> params, Callback callback) {
        post("upDataPayType", params, callback);
    }

    public static void upDataRongImMsg(Map<String, String> params, Callback callback) {
        post("upDataRongImMsg", params, callback);
    }

    public static void upDataRongImUserInfo(Map<String, String> params, Callback callback) {
        post("upDataRongImUserInfo", params, callback);
    }

    public static void upDataToken(Map<String, String> params, Callback callback) {
        post("upDataToken", params, callback);
    }

    public static void upDataUserLocation(Map<String, String> params, Callback callback) {
        post("upDataUserLocation", params, callback);
    }

    public static void upDataXMJLocation(Map<String, String> params, Callback callback) {
        post("upDataXMJLocation", params, callback);
    }

    public static void upDataXMJStatus(Map<String, String> params, Callback callback) {
        post("upDataXMJStatus", params, callback);
    }

    public static void upDataXNJVersion(Map<String, String> params, Callback callback) {
        post("upDataXNJVersion", params, callback);
    }

    public static void upDateField(String token, String json, Callback callback) {
        post("upDateField", token, json, callback);
    }

    public static void upDateFieldDevice(String token, String json, Callback callback) {
        post("upDateFieldDevice", token, json, callback);
    }

    public static void upXMJOutNum(Map<String, String> params, Callback callback) {
        post("upXMJOutNum", params, callback);
    }

    public static void verificationCode(Map<String, String> params, Callback callback) {
        post("verificationCode", params, callback);
    }

    public static void wexinNewRecharge(Map<String, String> params, Callback callback) {
        post("wexinNewRecharge", params, callback);
    }

    public static void wexinRecharge(Map<String, String> params, Callback callback) {
        post("wexinRecharge", params, callback);
    }

    public static void wxPaymentPoints(Map<String, String> params, Callback callback) {
        post("wxPaymentPoints", params, callback);
    }

    public static void wxPaymentPointsNew(Map<String, String> params, Callback callback) {
        post("wxPaymentPointsNew", params, callback);
    }

    // Orders and faults

    // Publishing

    // Wallet, points and red envelopes

    /** The WeChat sign-in's auth code for its openid. */
    public static void getWxAccessToken(String code, Callback callback) {
        // Only the code field is sent; post leaves a null code out, so the request then goes with
        // an empty form.
        Map<String, String> params = new java.util.HashMap<>();
        params.put("code", code);
        post("getWxAccessToken", params, callback);
    }

    public static void openRedEnvelopes(Map<String, String> params, Callback callback) {
        post("openRedEnvelopes", params, callback);
    }

    // Phone holders

    // Investors
    public static void clanceXMJOrder(Map<String, String> params, Callback callback) {
        // A form post with the caller's map, like the form wrappers above.
        post("clanceXMJOrder", params, callback);
    }

    // Places and devices

    // Factory

    // Life and esptouch

    // Chat and friends

}
