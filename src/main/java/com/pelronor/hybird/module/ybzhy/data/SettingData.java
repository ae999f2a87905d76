/*
 * Keeps one set of app settings in a shared object: server addresses, many integer switches and
 * counts, a title string and a flag. It copies them to and from the private SharedPreferences file
 * "DB". getInstance creates the shared object lazily, and setmInstance can replace it. Fields
 * other than language stay at Java defaults until updateData loads stored values or fills in
 * defaults, and saveData writes them back in one synchronous commit. The two methods use the same
 * key names, and neither touches language or personId, which live only in memory.
 */
package com.pelronor.hybird.module.ybzhy.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingData {
    // language
    private int language = LANGUAGE_CHINA;// 中文 英文

    public boolean isIntroduce() {
        return introduce;
    }

    public void setIntroduce(boolean introduce) {
        this.introduce = introduce;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    // languageChina
    public static final int LANGUAGE_CHINA = 0;

    // languageEnglish
    public static final int LANGUAGE_ENGLISH = 1;

    // groupId
    public static final String GROUP_ID = "666";

    // 人像比对
    public static final int API_QUERY = 0;

    // 获活体信息
    public static final int API_ADD = 1;

    // 人像识别
    public static final int API_RECOG = 2;
    // 删除人员
    public static final int API_DELETE = 3;
    // 建模
    public static final int API_MODEL = 4;
    // 获取模型
    public static final int API_GETMODEL = 5;
    // 活体基本比对
    public static final int API_COMPN = 6;

    // 服务器地址
    private String serverAddr;
    private String serverAddr2;
    /**
     * Neither saveData nor updateData touches this field, so it lasts only as long as this object.
     */
    private long personId;

    /**
     * Each setting from here down is saved and loaded under a key equal to its field name.
     * updateData gives each one a default when its key was never stored, for example 1 for this
     * switch.
     */
    private int aliveSwitch; // 活体开关
    private int fetchImageNum; // 合法、最优图片个数
    private int aliveMotionNum; // 随机动作个数
    private int aliveFirstMotion; // 首动作
    private int aliveLevel; // 活体等级
    private int continueFailDetectNum;// 候选帧个数(待确定)
    private int continueSuccessDetectNum;// 连续检测
    private int aliveFixMotionSwitch; // 活体随机/固定
    private int singleAliveMotionTime; // 动作时间(待确认)
    private int modelOverTime; // 建模超时(待确认)
    private int showBackButton; // 返回按钮,0 不显示, 1 显示
    private int colorTopBarBg; // 标题栏颜色
    private String titleTopBar; // 标题栏文字
    private int voiceSwitch; // 界面声音开关(默认打开)
    private int qualitySwitch; // 质量有效
    private int cameraId; // 摄像头
    private int displayRotate; // 旋转角度
    private int decodeRotate; // 解码旋转角度
    private int alwaysReturnPic; // 返回全帧图片
    /**
     * The only boolean setting; it is saved under the key introduce and loads as false when
     * nothing was stored.
     */
    private boolean introduce;

    public String getServerAddr2() {
        return serverAddr2;
    }

    public void setServerAddr2(String serverAddr2) {
        this.serverAddr2 = serverAddr2;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public int getAliveSwitch() {
        return aliveSwitch;
    }

    public void setAliveSwitch(int aliveSwitch) {
        this.aliveSwitch = aliveSwitch;
    }

    public int getFetchImageNum() {
        return fetchImageNum;
    }

    public void setFetchImageNum(int fetchImageNum) {
        this.fetchImageNum = fetchImageNum;
    }

    public int getAliveMotionNum() {
        return aliveMotionNum;
    }

    public void setAliveMotionNum(int aliveMotionNum) {
        this.aliveMotionNum = aliveMotionNum;
    }

    public int getAliveFirstMotion() {
        return aliveFirstMotion;
    }

    public void setAliveFirstMotion(int aliveFirstMotion) {
        this.aliveFirstMotion = aliveFirstMotion;
    }

    public int getAliveLevel() {
        return aliveLevel;
    }

    public void setAliveLevel(int aliveLevel) {
        this.aliveLevel = aliveLevel;
    }

    public int getContinueFailDetectNum() {
        return continueFailDetectNum;
    }

    public void setContinueFailDetectNum(int continueFailDetectNum) {
        this.continueFailDetectNum = continueFailDetectNum;
    }

    public int getContinueSuccessDetectNum() {
        return continueSuccessDetectNum;
    }

    public void setContinueSuccessDetectNum(int continueSuccessDetectNum) {
        this.continueSuccessDetectNum = continueSuccessDetectNum;
    }

    public int getAliveFixMotionSwitch() {
        return aliveFixMotionSwitch;
    }

    public void setAliveFixMotionSwitch(int aliveFixMotionSwitch) {
        this.aliveFixMotionSwitch = aliveFixMotionSwitch;
    }

    public int getSingleAliveMotionTime() {
        return singleAliveMotionTime;
    }

    public void setSingleAliveMotionTime(int singleAliveMotionTime) {
        this.singleAliveMotionTime = singleAliveMotionTime;
    }

    public int getModelOverTime() {
        return modelOverTime;
    }

    public void setModelOverTime(int modelOverTime) {
        this.modelOverTime = modelOverTime;
    }

    public int getShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(int showBackButton) {
        this.showBackButton = showBackButton;
    }

    public int getColorTopBarBg() {
        return colorTopBarBg;
    }

    public void setColorTopBarBg(int colorTopBarBg) {
        this.colorTopBarBg = colorTopBarBg;
    }

    public int getVoiceSwitch() {
        return voiceSwitch;
    }

    public void setVoiceSwitch(int voiceSwitch) {
        this.voiceSwitch = voiceSwitch;
    }

    public int getQualitySwitch() {
        return qualitySwitch;
    }

    public void setQualitySwitch(int qualitySwitch) {
        this.qualitySwitch = qualitySwitch;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getDisplayRotate() {
        return displayRotate;
    }

    public void setDisplayRotate(int displayRotate) {
        this.displayRotate = displayRotate;
    }

    public int getDecodeRotate() {
        return decodeRotate;
    }

    public void setDecodeRotate(int decodeRotate) {
        this.decodeRotate = decodeRotate;
    }

    public int getAlwaysReturnPic() {
        return alwaysReturnPic;
    }

    public void setAlwaysReturnPic(int alwaysReturnPic) {
        this.alwaysReturnPic = alwaysReturnPic;
    }

    public String getTitleTopBar() {
        return titleTopBar;
    }

    public void setTitleTopBar(String titleTopBar) {
        this.titleTopBar = titleTopBar;
    }

    public static int getLanguageChina() {
        return LANGUAGE_CHINA;
    }

    public static int getLanguageEnglish() {
        return LANGUAGE_ENGLISH;
    }

    public static String getGroupId() {
        return GROUP_ID;
    }

    /**
     * The API_* constants are distinct codes from 0 to 6. These static getters just return them,
     * so comparing against either form gives the same result.
     */
    public static int getApiQuery() {
        return API_QUERY;
    }

    public static int getApiAdd() {
        return API_ADD;
    }

    public static int getApiRecog() {
        return API_RECOG;
    }

    public static int getApiDelete() {
        return API_DELETE;
    }

    public static int getApiModel() {
        return API_MODEL;
    }

    public static int getApiGetmodel() {
        return API_GETMODEL;
    }

    public static int getApiCompn() {
        return API_COMPN;
    }

    /**
     * Static, so every caller of getInstance in the process shares the same settings object.
     */
    private static SettingData mInstance = null;

    /**
     * Returns the shared instance without creating it, so it is null until getInstance or
     * setmInstance has stored one.
     */
    public static SettingData getmInstance() {
        return mInstance;
    }

    /**
     * Replaces the shared instance. Passing null makes the next getInstance build a fresh object
     * whose fields stay at Java defaults until updateData runs.
     */
    public static void setmInstance(SettingData instance) {
        mInstance = instance;
    }

    /**
     * Creates the instance lazily on the first call, without locking. The new object is not loaded
     * from storage, so callers must call updateData to get saved or default values.
     */
    public static SettingData getInstance() {
        if (mInstance == null) {
            mInstance = new SettingData();
        }
        return mInstance;
    }

    /**
     * Puts every persisted field into one editor and commits it. commit writes synchronously, and
     * its true or false success result is what this method returns. If updateData never ran, the
     * zero, null and false field values are what get written. Key names must match those in
     * updateData exactly, or a saved value would be missed on load and its default used instead.
     */
    public boolean saveData(Context ctx) {
        // Uses the same file name and private mode as updateData; a different name would read and
        // write separate stores.
        SharedPreferences share = ctx.getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("serverAddr",serverAddr);
        edit.putString("serverAddr2",serverAddr2);
        edit.putInt("aliveSwitch", aliveSwitch);
        edit.putInt("fetchImageNum", fetchImageNum);
        edit.putInt("aliveMotionNum", aliveMotionNum);
        edit.putInt("aliveFirstMotion", aliveFirstMotion);
        edit.putInt("aliveLevel", aliveLevel);
        edit.putInt("continueFailDetectNum", continueFailDetectNum);
        edit.putInt("continueSuccessDetectNum", continueSuccessDetectNum);
        edit.putInt("aliveFixMotionSwitch", aliveFixMotionSwitch);
        edit.putInt("singleAliveMotionTime", singleAliveMotionTime);
        edit.putInt("modelOverTime", modelOverTime);
        edit.putInt("showBackButton", showBackButton);
        edit.putInt("colorTopBarBg", colorTopBarBg);
        edit.putInt("voiceSwitch", voiceSwitch);
        edit.putInt("qualitySwitch", qualitySwitch);
        edit.putInt("cameraId", cameraId);
        edit.putInt("displayRotate", displayRotate);
        edit.putInt("decodeRotate", decodeRotate);
        edit.putInt("alwaysReturnPic", alwaysReturnPic);
        edit.putString("titleTopBar", titleTopBar);
        edit.putBoolean("introduce",introduce);
        return edit.commit();
    }

    /**
     * Reloads every persisted field from "DB" and overwrites any unsaved in-memory changes. Each
     * default applies only when its key was never stored. On a fresh install aliveMotionNum loads
     * as 2 and modelOverTime as 30, but after saveData has stored 4 for aliveMotionNum, the 4
     * comes back.
     */
    public void updateData(Context ctx) {
        SharedPreferences share = ctx.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Both server address defaults are fixed strings used only when no address was saved.
        // After setServerAddr followed by saveData, later loads return the edited address.
        serverAddr = share.getString("serverAddr", "http://203.0.113.10:8326/bioframe-api");
        serverAddr2 = share.getString("serverAddr2","http://203.0.113.10:9323/banking/http/any/request");
        aliveSwitch = share.getInt("aliveSwitch", 1);
        fetchImageNum = share.getInt("fetchImageNum", 1);
        aliveMotionNum = share.getInt("aliveMotionNum", 2);
        aliveFirstMotion = share.getInt("aliveFirstMotion", 5);
        aliveLevel = share.getInt("aliveLevel", 2);
        continueFailDetectNum = share.getInt("continueFailDetectNum", 3);
        continueSuccessDetectNum = share.getInt("continueSuccessDetectNum", 3);
        aliveFixMotionSwitch = share.getInt("aliveFixMotionSwitch", 0);
        singleAliveMotionTime = share.getInt("singleAliveMotionTime", 6);
        modelOverTime = share.getInt("modelOverTime", 30);
        showBackButton = share.getInt("showBackButton", 0);
        colorTopBarBg = share.getInt("colorTopBarBg", 0xFF00F000);
        voiceSwitch = share.getInt("voiceSwitch", 1);
        qualitySwitch = share.getInt("qualitySwitch", 1);
        cameraId = share.getInt("cameraId", 1);
        displayRotate = share.getInt("displayRotate", 0);
        decodeRotate = share.getInt("decodeRotate", 0);
        alwaysReturnPic = share.getInt("alwaysReturnPic", 0);
        // When no title was saved this literal is used. As a result, a saveData after updateData
        // stores this default title rather than null, even if setTitleTopBar was never called.
        titleTopBar = share.getString("titleTopBar", "人脸采集");
        introduce = share.getBoolean("introduce",false);
    }
}
