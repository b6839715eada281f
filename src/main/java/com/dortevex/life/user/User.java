/*
 * Keeps this app's per-user settings, login state, tokens and credentials in one private
 * SharedPreferences file named "User", reached through a single lazily created instance. Each
 * typed setter opens an editor, writes or removes one key and commits; each getter reads that key
 * back with a fixed default when it is absent. Most string setters remove the key on null, so
 * their getters return to the null default, while int, long and boolean setters write the value
 * they are given. Generic accessors let callers use the public key constants or their own keys
 * directly. clear() wipes the file, and registered change listeners hear about writes made through
 * any of these methods.
 */
package com.dortevex.life.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

/**
 * The only way to get an instance is get(Context), because the constructor is private. The key
 * constants are public so other code can pass them to the generic accessors or match them inside a
 * change listener.
 */
public class User {

    /**
     * Each string below is the literal key in the preferences file. Renaming a constant changes
     * nothing on disk, but changing its string leaves any value saved under the old text
     * unreachable through the new key.
     */
    public static final String USERINFO = "userinfo";

    public static final String PARKING_VOICE = "parking_voice";

    public static final String SHOW_MAP = "show_map";

    public static final String USER_TYPE_INFO = "user_type_info";

    public static final String HAS_TO_MAIN = "has_to_main";

    public static final String NICKNAME = "nickname";

    public static final String RONG_IM_TOKEN = "rong_im_token";

    public static final String RONG_IM_FRIEND_TOKEN = "rong_im_friend_token";

    public static final String TOKEN_TIME = "token_time";

    public static final String WX_LOGIN_CODE = "wx_login_code";

    public static final String IS_FIRST_LOGIN = "is_first_login";

    public static final String IS_WX_LOGIN = "is_wx_login";

    public static final String IS_USER_TEST = "is_user_test";

    public static final String IS_OLD_APP = "is_old_app";

    public static final String IS_TEST_PROFIT = "is_test_profit";

    public static final String TEST_PROFIT_TYPE = "test_profit_type";

    /**
     * This key is stored in upper case. Keys are case-sensitive, so it never matches a lower-case
     * "wx_openid" entry.
     */
    public static final String WX_OPENID = "WX_OPENID";

    public static final String LAST_LOCATION = "last_location";

    public static final String NORMAL_MAIN_FIRST = "normal_main_first";

    public static final String COUNTRY_NUMBER = "country_number";

    public static final String SERVER_SERVICE = "server_service";

    public static final String SERVER_PORT = "server_port";

    public static final String SERVER_HOST = "server_host";

    public static final String COUNTRY_CODE = "country_code";

    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * The key on disk is "is_baidu", not the constant's name. setIsBaiBu writes it and isBaiDu
     * reads it.
     */
    public static final String IS_BAIDU_MAP = "is_baidu";

    public static final String CERIFICATE = "certificate";

    public static final String WELCOME_FIRST = "welcome_first";

    public static final String NORMAL_LEASE = "normal_lease";

    public static final String NORMAL_BESPEAK = "normal_bespeak";

    public static final String NORMAL_USER = "normal_user";

    public static final String OPERATOR_MAIN_FIRST = "operator_main_first";

    public static final String OPERATOR_USER = "operator_user";

    public static final String OPERATOR_FAULT = "operator_fault";

    public static final String OPERATOR_MANAGER = "operator_manager";

    public static final String OPERATOR_MONEY = "operator_money";

    public static final String FIELD_MAIN_FIRST = "field_main_first";

    public static final String MORE_SWITCH_USER = "more_switch_user";

    public static final String MORE_OAD = "more_oad";

    public static final String STUDENT_USER = "student_user";

    public static final String FIELD_USER = "field_user";

    public static final String FIELD_MANAGER = "field_manager";

    public static final String FIELD_MONEY = "field_money";

    public static final String MORE_FIRST = "more_first";

    public static final String CITY_LOAD = "city_load";

    public static final String SENSITIVITY = "sensitivity";

    /**
     * The stored key text is "pressure_voice". Only the string, not the constant's spelling,
     * decides where setPressureVoice writes.
     */
    public static final String PRESSUER_VOICE = "pressure_voice";

    public static final String UMENG_PHONE = "umeng_phone";

    /**
     * Stored as "music_type", which setMusicType and getMusicType both use through this constant.
     */
    public static final String MUSIC_TPPE = "music_type";

    public static final String USER_TOKEN = "user_token";

    public static final String PAY_TYPE = "pay_type";

    public static final String VERIFY_CODE = "verify_code";

    public static final String USERID = "userid";

    public static final String VERIFYID = "verifyid";

    public static final String PASSWORD = "password";

    public static final String USERNAME = "username";

    public static final String USERTYPE = "usertype";

    /**
     * Upper-case key "TYPE", used by setType and getType. It is a separate entry from USERTYPE
     * ("usertype") and ACCOUNT_TYPE.
     */
    public static final String TYPE = "TYPE";

    public static final String MODEL = "model";

    public static final String CLOSELI_CODE = "closeli_code";

    public static final String TITLE = "title";

    /**
     * No method in this class stores anything under this constant or the three constants that
     * follow it.
     */
    public static final String USER_TYPE_OPERATOR = "operator";

    public static final String USER_TYPE_NORMAL = "normal";

    public static final String TYPE_PHONE_NUMBER = "phoneNumber";

    public static final String TYPE_EMAIL = "email";

    /**
     * Cached instance, created on the first get call and reused for every later call in the
     * process.
     */
    private static User mUser;

    /**
     * Handle to the "User" file. Every accessor goes through it, so all keys, named or
     * caller-supplied, share one namespace.
     */
    private SharedPreferences mPreferences;

    /**
     * The class keeps no field for the context. It only uses the context to open the file.
     * MODE_PRIVATE limits the file to this app, and any other code that opens "User" sees the same
     * entries.
     */
    private User(Context context) {
        mPreferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached instance, building it on first use. Later calls ignore their argument
     * completely, because the file handle was fixed by the first call.
     */
    public static User get(Context context) {

        if (mUser == null) {
            // Assigned once. Nothing in this class ever resets it to null, so clear() empties the
            // file but keeps this object.
            mUser = new User(context);
        }

        return mUser;
    }

    /**
     * 设置测试条件
     * @param type
     */
    public void setTestProfitType(int type) {
        // Every write in this class follows the same three steps: a fresh editor, one change, then
        // commit. commit writes to disk on the calling thread and returns only after the write has
        // finished.
        Editor editor = mPreferences.edit();
        editor.putInt(TEST_PROFIT_TYPE, type);
        // Without this commit the putInt would be thrown away when the editor goes out of scope.
        editor.commit();
    }

    /**
     * Returns 0 both when nothing has been stored and when 0 was stored explicitly, so a reader
     * cannot tell those two cases apart.
     */
    public int getTestProfitType(){
        return mPreferences.getInt(TEST_PROFIT_TYPE, 0);
    }

    /**
     *标记是否使用测试配置
     * @param isTest
     */
    public void setIsTestProfit(boolean isTest){
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_TEST_PROFIT, isTest);
        editor.commit();
    }

    /**
     * False until setIsTestProfit(true) has been committed, and false again after clear().
     */
    public boolean isTestProfit(){
        return mPreferences.getBoolean(IS_TEST_PROFIT, false);
    }


    /**
     *新老软件版本的标记
     * @param isOldApp
     */
    public void setIsOldApp(boolean isOldApp){
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_OLD_APP, isOldApp);
        editor.commit();
    }
    /**
     * An absent key reads as false.
     */
    public boolean isOldApp(){
        return mPreferences.getBoolean(IS_OLD_APP, false);
    }

    /**
     *判断是否为体验用户
     * @param isUserTest
     */
    public void setIsUserTest(boolean isUserTest) {
        // Stores the flag exactly as given. isUserTest returns false until a true value is
        // written.
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_USER_TEST, isUserTest);
        editor.commit();
    }

    public boolean isUserTest() {
        return mPreferences.getBoolean(IS_USER_TEST, false);
    }
    /**
     * 标记是否是微信登录
     * @param isWX
     */
    public void setIsWXLogin(boolean isWX) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_WX_LOGIN, isWX);
        editor.commit();
    }

    /**
     * The setter is spelled setIsWXLogin. Both methods use the IS_WX_LOGIN key ("is_wx_login").
     */
    public boolean isWxLogin() {
        return mPreferences.getBoolean(IS_WX_LOGIN, false);
    }

    /**
     * This setter has no null branch, unlike most string setters here. The platform treats
     * putString with a null value as a remove, so getWXLoginCode returns null in both cases.
     */
    public void setWxLoginCode(String code) {
        Editor editor = mPreferences.edit();
        editor.putString(WX_LOGIN_CODE, code);
        editor.commit();
    }

    public String getWXLoginCode(){
        return mPreferences.getString(WX_LOGIN_CODE, null);
    }


    /**
     * 判断是否是第一次登陆
     * @param isFirstLogin
     */
    public void setIsFirstLogin(boolean isFirstLogin){
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_FIRST_LOGIN, isFirstLogin);
        editor.commit();
    }

    /**
     * Returns false for an absent key, so the first-login flag must be set to true explicitly
     * before it reads as true.
     */
    public boolean getIsFirstLogin() {
        return mPreferences.getBoolean(IS_FIRST_LOGIN, false);
    }

    /**
     * 设置支付方式
     * @param pay_type
     */
    public void setPayType(int pay_type) {
        Editor editor = mPreferences.edit();
        editor.putInt(PAY_TYPE, pay_type);
        editor.commit();
    }

    /**
     * Returns 0 when no pay type has been stored. No range check is applied on write or read.
     */
    public int getPayType() {
        return mPreferences.getInt(PAY_TYPE, 0);
    }

    /**
     * 设置wxopenid
     * @param openID
     */
    public void setWXOpenID(String openID) {
        Editor editor = mPreferences.edit();
        // A null id removes the entry rather than storing anything, so getWXOpenId falls back to
        // its null default.
        if (openID == null) {
            editor.remove(WX_OPENID);
        } else {
            editor.putString(WX_OPENID, openID);
        }
        editor.commit();
    }

    public String getWXOpenId() {
        return mPreferences.getString(WX_OPENID, null);
    }

    /**
     * token时间，不大于0时删除
     * @param time
     */
    public void setTokenTime(long time) {
        Editor editor = mPreferences.edit();
        // Zero and negative times remove the key. For example, setTokenTime(-5) followed by
        // getTokenTime() returns 0, exactly as if no time had ever been set. So 0 is the only "no
        // time" value a reader ever sees.
        if (time <= 0) {
            editor.remove(TOKEN_TIME);
        } else {
            editor.putLong(TOKEN_TIME, time);
        }
        editor.commit();
    }

    /**
     * Returns 0 when the key is absent, which covers both "never set" and "cleared by a
     * non-positive time".
     */
    public long getTokenTime() {
        return mPreferences.getLong(TOKEN_TIME, 0);
    }

    /**
     *好友的 IMtoken值
     * @param token
     */
    public void setRongImFriendToken(String token){
        Editor editor = mPreferences.edit();
        // A null friend token removes RONG_IM_FRIEND_TOKEN, and getRongImFriendToken then returns
        // null.
        if (token == null) {
            editor.remove(RONG_IM_FRIEND_TOKEN);
        } else {
            editor.putString(RONG_IM_FRIEND_TOKEN, token);
        }
        editor.commit();
    }
    public String getRongImFriendToken() {
        return mPreferences.getString(RONG_IM_FRIEND_TOKEN, null);
    }

    // IM
    public void setNickName(String nickName) {
        Editor editor = mPreferences.edit();
        if (nickName == null) {
            editor.remove(NICKNAME);
        } else {
            editor.putString(NICKNAME, nickName);
        }
        editor.commit();
    }

    /**
     * Reads NICKNAME, written by setNickName. Null means none has been stored, or it was removed
     * by passing null.
     */
    public String getNickname() {
        return mPreferences.getString(NICKNAME, null);
    }

    /**
     * The parameter is the token to store. Null clears RONG_IM_TOKEN, so getRongImToken returns
     * null afterwards.
     */
    public void setRongImToken(String preague) {
        Editor editor = mPreferences.edit();
        if (preague == null) {
            editor.remove(RONG_IM_TOKEN);
        } else {
            editor.putString(RONG_IM_TOKEN, preague);
        }
        editor.commit();
    }

    public String getRongImToken() {
        return mPreferences.getString(RONG_IM_TOKEN, null);
    }

    /**
     * 设置语音
     * @param isParkingVoice
     */
    public void setParkingVoice(boolean isParkingVoice) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(PARKING_VOICE, isParkingVoice);
        editor.commit();
    }
    /**
     * Defaults to true, so the voice is on until it is explicitly turned off. clear() therefore
     * turns it back on.
     */
    public boolean isParkingVoice() {
        return mPreferences.getBoolean(PARKING_VOICE, true);
    }

    public void setHasToMain(boolean isToMain) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(HAS_TO_MAIN, isToMain);
        editor.commit();
    }

    /**
     * Read side of setHasToMain. Returns false when the key has never been written.
     */
    public boolean isToMain() {
        return mPreferences.getBoolean(HAS_TO_MAIN, false);
    }

    /**
     * Stores the given name under UMENG_PHONE ("umeng_phone"). Null removes it, and getUmeng then
     * returns null.
     */
    public void setUmeng(String userName) {
        Editor editor = mPreferences.edit();
        if (userName == null) {
            editor.remove(UMENG_PHONE);
        } else {
            editor.putString(UMENG_PHONE, userName);
        }
        editor.commit();
    }

    public String getUmeng() {
        return mPreferences.getString(UMENG_PHONE, null);
    }

    /**
     * 设置压力提示音
     *
     * @param isPressureVoice true 有声 false 无声
     */
    public void setPressureVoice(boolean isPressureVoice) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(PRESSUER_VOICE, isPressureVoice);
        editor.commit();
    }

    /**
     * Like isParkingVoice, an absent key reads as true, meaning the pressure sound is on.
     */
    public boolean isPressureVoice() {
        return mPreferences.getBoolean(PRESSUER_VOICE, true);
    }

    /**
     * Stores the int unchanged, with no range check. getSensitivity returns 0 when nothing is
     * stored.
     */
    public void setSensitivity(int switchSale) {
        Editor editor = mPreferences.edit();
        editor.putInt(SENSITIVITY, switchSale);
        editor.commit();
    }

    public int getSensitivity() {
        return mPreferences.getInt(SENSITIVITY, 0);
    }

    /**
     * Stores any int under CITY_LOAD. 0 is both the default and a value that can be stored, so
     * reading 0 does not show whether a value was ever written.
     */
    public void setCityLoad(int finish_city) {
        Editor editor = mPreferences.edit();
        editor.putInt(CITY_LOAD, finish_city);
        editor.commit();
    }

    public int getCityLoad() {
        return mPreferences.getInt(CITY_LOAD, 0);
    }

    /**
     * The more, field, operator and normal flags below share one shape. Each writes one boolean
     * under its own key and is read back with false as the default, so every one reads false on a
     * fresh file and after clear().
     */
    public void setMoreOad(boolean isOad) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(MORE_OAD, isOad);
        editor.commit();
    }

    public boolean isMoreOad() {
        return mPreferences.getBoolean(MORE_OAD, false);
    }

    public void setMoreSwitchUser(boolean switchUser) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(MORE_SWITCH_USER, switchUser);
        editor.commit();
    }

    public boolean isMoreSwitchUser() {
        return mPreferences.getBoolean(MORE_SWITCH_USER, false);
    }

    public void setMoreFirst(boolean more_isFrist) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(MORE_FIRST, more_isFrist);
        editor.commit();
    }

    public boolean isMoreFirst() {
        return mPreferences.getBoolean(MORE_FIRST, false);
    }

    /**
     * Writes FIELD_MONEY. isFieldMoney reads the same key.
     */
    public void setFieldMoney(boolean isFieldMoney) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(FIELD_MONEY, isFieldMoney);
        editor.commit();
    }

    public boolean isFieldMoney() {
        return mPreferences.getBoolean(FIELD_MONEY, false);
    }

    public void setFieldManager(boolean isFieldManager) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(FIELD_MANAGER, isFieldManager);
        editor.commit();
    }

    public boolean isFieldManager() {
        return mPreferences.getBoolean(FIELD_MANAGER, false);
    }

    public void setFieldUser(boolean isFieldUser) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(FIELD_USER, isFieldUser);
        editor.commit();
    }

    public boolean isFieldUser() {
        return mPreferences.getBoolean(FIELD_USER, false);
    }

    /**
     * The method is spelled setStundetUser. It writes STUDENT_USER, which isStudentUser reads
     * back.
     */
    public void setStundetUser(boolean isStudentUser) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(STUDENT_USER, isStudentUser);
        editor.commit();
    }

    public boolean isStudentUser() {
        return mPreferences.getBoolean(STUDENT_USER, false);
    }

    public void setFieldMainFirst(boolean fieldMainFirst) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(FIELD_MAIN_FIRST, fieldMainFirst);
        editor.commit();
    }

    public boolean isFieldMainFirst() {
        return mPreferences.getBoolean(FIELD_MAIN_FIRST, false);
    }

    public void setOperatorMoney(boolean isOperatorMoney) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(OPERATOR_MONEY, isOperatorMoney);
        editor.commit();
    }

    public boolean isOperatorMoney() {
        return mPreferences.getBoolean(OPERATOR_MONEY, false);
    }

    public void setOperatorManager(boolean isOperatorManager) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(OPERATOR_MANAGER, isOperatorManager);
        editor.commit();
    }

    public boolean isOperatorManager() {
        return mPreferences.getBoolean(OPERATOR_MANAGER, false);
    }

    public void setOperatorFault(boolean isOperatorFault) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(OPERATOR_FAULT, isOperatorFault);
        editor.commit();
    }

    public boolean isOperatorFault() {
        return mPreferences.getBoolean(OPERATOR_FAULT, false);
    }

    public void setOperatorUser(boolean isOperatorUser) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(OPERATOR_USER, isOperatorUser);
        editor.commit();
    }

    public boolean isOperatorUser() {
        return mPreferences.getBoolean(OPERATOR_USER, false);
    }

    /**
     * Writes OPERATOR_MAIN_FIRST ("operator_main_first"), read back by isOperatorMainFirst with
     * false as the default.
     */
    public void setOperatorMainFirst(boolean isOperatorMainFirst) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(OPERATOR_MAIN_FIRST, isOperatorMainFirst);
        editor.commit();
    }

    public boolean isOperatorMainFirst() {
        return mPreferences.getBoolean(OPERATOR_MAIN_FIRST, false);
    }

    public void setNormalUser(boolean isNormalUser) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(NORMAL_USER, isNormalUser);
        editor.commit();
    }

    /**
     * Reads NORMAL_USER, the key written by setNormalUser, despite the getter's shorter spelling.
     */
    public boolean isNormaUser() {
        return mPreferences.getBoolean(NORMAL_USER, false);
    }

    public void setNormalLease(boolean isNormalLease) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(NORMAL_LEASE, isNormalLease);
        editor.commit();
    }

    /**
     * Reads NORMAL_LEASE, written by setNormalLease.
     */
    public boolean isNormaLease() {
        return mPreferences.getBoolean(NORMAL_LEASE, false);
    }

    public void setNormalBespeak(boolean isNormalBespeak) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(NORMAL_BESPEAK, isNormalBespeak);
        editor.commit();
    }

    /**
     * Reads NORMAL_BESPEAK, written by setNormalBespeak.
     */
    public boolean isNormaBespeak() {
        return mPreferences.getBoolean(NORMAL_BESPEAK, false);
    }

    public void setNormalMainFirst(boolean isMainFirst) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(NORMAL_MAIN_FIRST, isMainFirst);
        editor.commit();
    }

    public boolean isNormalMainFirst() {
        return mPreferences.getBoolean(NORMAL_MAIN_FIRST, false);
    }

    /**
     * Writes WELCOME_FIRST ("welcome_first"). isWelcome returns false until this stores true.
     */
    public void setIsWelcome(boolean isWelcome) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(WELCOME_FIRST, isWelcome);
        editor.commit();
    }

    public boolean isWelcome() {
        return mPreferences.getBoolean(WELCOME_FIRST, false);
    }

    /**
     * A null certificate removes the entry under the "certificate" key, and getCertificate then
     * returns null.
     */
    public void setCertificate(String certificate) {
        Editor editor = mPreferences.edit();
        if (certificate == null) {
            editor.remove(CERIFICATE);
        } else {
            editor.putString(CERIFICATE, certificate);
        }
        editor.commit();
    }

    public String getCertificate() {
        return mPreferences.getString(CERIFICATE, null);
    }

    /**
     * Writes the "is_baidu" key that isBaiDu reads. It defaults to false when absent.
     */
    public void setIsBaiBu(boolean isBaidu) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_BAIDU_MAP, isBaidu);
        editor.commit();
    }

    public boolean isBaiDu() {
        return mPreferences.getBoolean(IS_BAIDU_MAP, false);
    }

    public void setMusicType(int type) {
        Editor editor = mPreferences.edit();
        editor.putInt(MUSIC_TPPE, type);
        editor.commit();
    }

    /**
     * The default here is 1, not 0, when no music type has been stored, and clear() brings that 1
     * back.
     */
    public int getMusicType() {
        return mPreferences.getInt(MUSIC_TPPE, 1);
    }

    public void setUserInfo(String userInfo) {
        Editor editor = mPreferences.edit();
        // Null removes USERINFO rather than storing it, so getUserInfo's null default shows that
        // no user info is present.
        if (userInfo == null) {
            editor.remove(USERINFO);
        } else {
            editor.putString(USERINFO, userInfo);
        }
        editor.commit();
    }

    public String getUserInfo() {
        return mPreferences.getString(USERINFO, null);
    }

    /**
     * Returns null until setUserTypeInfo has stored a non-null string, and null again after
     * setUserTypeInfo(null).
     */
    public String getUserTypeInfo() {
        return mPreferences.getString(USER_TYPE_INFO, null);
    }

    public void setUserTypeInfo(String userTypeInfo) {
        Editor editor = mPreferences.edit();
        if (userTypeInfo == null) {
            editor.remove(USER_TYPE_INFO);
        } else {
            editor.putString(USER_TYPE_INFO, userTypeInfo);
        }
        editor.commit();
    }

    /**
     * Null removes VERIFYID. getVerifyid returns whatever was last stored, or null.
     */
    public void setVerifyid(String verifyid) {
        Editor editor = mPreferences.edit();
        if (verifyid == null) {
            editor.remove(VERIFYID);
        } else {
            editor.putString(VERIFYID, verifyid);
        }
        editor.commit();
    }

    public String getVerifyid() {
        return mPreferences.getString(VERIFYID, null);
    }

    public void setVerifyCode(String verify_code) {
        Editor editor = mPreferences.edit();
        if (verify_code == null) {
            editor.remove(VERIFY_CODE);
        } else {
            editor.putString(VERIFY_CODE, verify_code);
        }
        editor.commit();
    }

    public String getVerifyCode() {
        return mPreferences.getString(VERIFY_CODE, null);
    }

    /**
     * Null removes USERID, so getUserId returns null afterwards.
     */
    public void setUserId(String userid) {
        Editor editor = mPreferences.edit();
        if (userid == null) {
            editor.remove(USERID);
        } else {
            editor.putString(USERID, userid);
        }
        editor.commit();
    }

    public String getUserId() {
        return mPreferences.getString(USERID, null);
    }

    /**
     * Null removes USER_TOKEN. getUserToken returns null when no token is present.
     */
    public void setUserToken(String token) {
        Editor editor = mPreferences.edit();
        if (token == null) {
            editor.remove(USER_TOKEN);
        } else {
            editor.putString(USER_TOKEN, token);
        }
        editor.commit();
    }

    public String getUserToken() {
        return mPreferences.getString(USER_TOKEN, null);
    }

    public void setShowMap(boolean showMap) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(SHOW_MAP, showMap);
        editor.commit();
    }

    /**
     * Defaults to true, so the map shows unless setShowMap(false) has been committed.
     */
    public boolean getShowMap() {
        return mPreferences.getBoolean(SHOW_MAP, true);
    }

    /**
     * 最后位置.
     *
     * @param lastLocation 位置信息.
     */
    public void setLastLocation(String lastLocation) {
        Editor editor = mPreferences.edit();
        if (lastLocation == null) {
            editor.remove(LAST_LOCATION);
        } else {
            editor.putString(LAST_LOCATION, lastLocation);
        }
        editor.commit();
    }

    /**
     * Reads LAST_LOCATION, the string written by setLastLocation, or returns null.
     */
    public String getLaseLocation() {
        return mPreferences.getString(LAST_LOCATION, null);
    }

    /**
     * Writes the upper-case "TYPE" key. Null removes it.
     */
    public void setType(String type) {
        Editor editor = mPreferences.edit();
        if (type == null) {
            editor.remove(TYPE);
        } else {
            editor.putString(TYPE, type);
        }
        editor.commit();
    }

    public String getType() {
        return mPreferences.getString(TYPE, null);
    }

    public void setModel(String model) {
        Editor editor = mPreferences.edit();
        if (model == null) {
            editor.remove(MODEL);
        } else {
            editor.putString(MODEL, model);
        }
        editor.commit();
    }

    public String getModel() {
        return mPreferences.getString(MODEL, null);
    }

    public void setTitle(String title) {
        Editor editor = mPreferences.edit();
        if (title == null) {
            editor.remove(TITLE);
        } else {
            editor.putString(TITLE, title);
        }
        editor.commit();
    }

    public String getTitle() {
        return mPreferences.getString(TITLE, null);
    }

    /**
     * The username stored here is what getAccount later derives the account from.
     */
    public void setUsername(String username) {
        Editor editor = mPreferences.edit();
        if (username == null) {
            editor.remove(USERNAME);
        } else {
            editor.putString(USERNAME, username);
        }
        editor.commit();
    }

    public String getUsername() {
        return mPreferences.getString(USERNAME, null);
    }

    public void setUserType(String userType){
        Editor editor = mPreferences.edit();
        if (userType == null) {
            editor.remove(USERTYPE);
        } else {
            editor.putString(USERTYPE, userType);
        }
        editor.commit();
    }

    /**
     * Reads "usertype", written by setUserType. It is a different entry from TYPE and
     * ACCOUNT_TYPE.
     */
    public String getUsertype(){
        return mPreferences.getString(USERTYPE,null);
    }

    public String getAccount() {
        // Assumes setUsername has already stored a name, because the checks below call methods on
        // it directly.
        String username = getUsername();
        String account = null;

        // 带国家区号的用户名只保留最后11位
        if (username.startsWith("+")) {
            // Keeps only the last 11 characters. For example, a 14-character name made of "+", a
            // 2-digit code and 11 digits gives substring(3), which drops the prefix and keeps the
            // 11 digits. A name starting with "+" needs at least 11 characters for this index to
            // be valid.
            account = username.substring(username.length() - 11);
        } else {
            // Names without a leading "+" are returned unchanged, whatever their length.
            account = username;
        }
        return account;
    }

    public void setPassword(String password) {
        Editor editor = mPreferences.edit();
        if (password == null) {
            editor.remove(PASSWORD);
        } else {
            // The password is stored exactly as given. Null removes the PASSWORD entry instead.
            editor.putString(PASSWORD, password);
        }
        editor.commit();
    }

    public String getPassword() {
        return mPreferences.getString(PASSWORD, null);
    }

    public void setVideogoVerifyCode(String videoId, String verifyCode) {
        Editor editor = mPreferences.edit();
        // The video id itself is the key, so these codes sit beside the named keys in the same
        // file. A null id skips both branches.
        if (videoId != null && verifyCode == null) {
            editor.remove(videoId);
        } else if (videoId != null && verifyCode != null) {
            editor.putString(videoId, verifyCode);
        }
        // This commit runs even when nothing was changed, for example when videoId is null.
        editor.commit();
    }

    /**
     * Delegates to getString, so an id that was never stored returns null.
     */
    public String getVideogoVerifyCode(String videoId) {
        return getString(videoId);
    }

    /**
     * Uses the same scheme as setVideogoVerifyCode, with the link bell name as the key. A null
     * password removes the entry, and a null name writes nothing.
     */
    public void setLinkBellPassword(String linkbell, String password) {
        Editor editor = mPreferences.edit();
        if (linkbell != null && password == null) {
            editor.remove(linkbell);
        } else if (linkbell != null && password != null) {
            editor.putString(linkbell, password);
        }
        editor.commit();
    }

    /**
     * Reads the entry keyed by the link bell name through getString, which returns null when it is
     * absent.
     */
    public String getLinkBellPassword(String linkbell) {
        return getString(linkbell);
    }

    public void setCloseliCode(int code) {
        Editor editor = mPreferences.edit();
        editor.putInt(CLOSELI_CODE, code);
        editor.commit();
    }

    /**
     * Defaults to -1 rather than 0, so a stored 0 is different from having no code at all.
     */
    public int getCloseliCode() {
        return mPreferences.getInt(CLOSELI_CODE, -1);
    }

    /**
     * The account, country and server setters from here down go through setString, so passing null
     * removes their key just as the hand-written setters do.
     */
    public void setAccountType(String accountType) {
        setString(ACCOUNT_TYPE, accountType);
    }

    public String getAccountType() {
        return getString(ACCOUNT_TYPE);
    }

    public void setCountryCode(String countryCode) {
        setString(COUNTRY_CODE, countryCode);
    }

    public String getCountryCode() {
        return getString(COUNTRY_CODE);
    }

    public String getCountryNumber(){
        return getString(COUNTRY_NUMBER);
    }
    
    public void setCountryNumber(String countryNumber){
        setString(COUNTRY_NUMBER, countryNumber);
    }

    public void setServerHost(String serverHost) {
        setString(SERVER_HOST, serverHost);
    }

    public String getServerHost() {
        return getString(SERVER_HOST);
    }

    /**
     * Goes through setInt, so the port is stored as an int. getServerPort returns 0 when no port
     * has been set.
     */
    public void setServerPort(int serverPort) {
        setInt(SERVER_PORT, serverPort);
    }

    public int getServerPort() {
        return getInt(SERVER_PORT);
    }

    public String getServerService() {
        return getString(SERVER_SERVICE);
    }

    public void setServerService(String serviceName) {
        setString(SERVER_SERVICE, serviceName);
    }

    /**
     * Generic form of the remove-on-null pattern, for any key. Each key must keep one value type,
     * because the platform throws ClassCastException when, for example, getInt reads a key that
     * holds a string.
     */
    public void setString(String key, String value) {
        Editor editor = mPreferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Removes one key whatever its type. Later reads return the default of whichever getter is
     * used.
     */
    public void removeValue(String key) {
        Editor editor = mPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * Returns 0 when the key is absent, which is also how getServerPort reports an unset port.
     */
    public int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Always writes, unlike setTokenTime, so 0 and negative values are stored rather than removed.
     */
    public void setLong(String key, long value) {
        Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        return mPreferences.getLong(key, 0);
    }

    public void setBoolean(String key, boolean value) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns false for an absent key, unlike isParkingVoice, isPressureVoice and getShowMap,
     * which default to true.
     */
    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    /**
     * Empties the whole file, including the entries stored under caller-supplied ids by
     * setVideogoVerifyCode and setLinkBellPassword. Afterwards every getter returns its default,
     * for example true from isParkingVoice and 1 from getMusicType.
     */
    public void clear() {
        Editor editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Forwards to the preferences object, which keeps listeners only by weak reference. The caller
     * must hold its own strong reference to the listener, or callbacks may stop arriving.
     */
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        this.mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Pass the same listener object that was registered. A different instance is not found, so
     * nothing is removed.
     */
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        this.mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
