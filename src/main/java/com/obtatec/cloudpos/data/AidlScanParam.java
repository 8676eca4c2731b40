package com.obtatec.cloudpos.data;

import java.io.Serializable;

public class AidlScanParam implements Serializable {
    /**
     * 后置摄像头
     */
    public static final int BACK_CAMERA = 0;
    /**
     * 前置摄像头
     */
    public static final int FRONT_CAMERA = 1;
    /**
     * 摄像头参数名称
     */
    public static final String CAMERA_ID = "CAMERA_ID";
    /**
     * 解码等待时长参数名称
     */
    public static final String TIME_OUT = "TIME_OUT";
    /**
     * 码值返回参数名称
     */
    public static final String SCAN_CODE = "scanCode";

    /**
     * 金额
     */
    public static final String SCAN_AMOUNT = "scan_amount";
    /**
     * title
     */
    public static final String SCAN_TITLE = "scan_title";
    /**
     * 提示信息
     */
    public static final String SCAN_REMINDER = "scan_reminder";

    private int mCameraId; //BACK_CAMERA or FRONT_CAMERA
    private int mTimeOut;//等待时长
    private String mTitle;//扫码界面标题
    private String mAmount;//扫码界面金额
    private String mReminder;//扫码界面提示信息

    /**
     * 初始化扫码参数，需要传递扫码摄像头以及扫码前等待时长
     *
     * @param cameraId 扫码摄像头 BACK_CAMERA:后置摄像头 FRONT_CAMERA:前置摄像头
     * @param timeOut 扫码等待时长
     */
    public AidlScanParam(int cameraId, int timeOut) {
        this.mCameraId = cameraId;
        this.mTimeOut = timeOut;
    }
    /**
     * 初始化扫码参数，需要传递扫码摄像头以及扫码前等待时长
     *
     * @param cameraId 扫码摄像头 BACK_CAMERA:后置摄像头 FRONT_CAMERA:前置摄像头
     * @param timeOut 扫码等待时长
     * @param title title 标题
     * @param reminder reminder 提示
     * @param amount amount 金额
     */
    public AidlScanParam(int cameraId, int timeOut, String title, String reminder, String amount) {
        this.mCameraId = cameraId;
        this.mTimeOut = timeOut;
        this.mTitle = title;
        this.mReminder = reminder;
        this.mAmount = amount;
    }


    /**
     * 获取扫码摄像头
     * @return mCameraId
     */
    public int getCameraId() {
        return mCameraId;
    }
    /**
     * 扫码前等待时长
     * @return mTimeOut
     */
    public int getTimeOut() {
        return mTimeOut;
    }

    /**
     * 标题
     * @return mTitle
     */
    public String getTitle() {
        return mTitle;
    }
    /**
     * 提示
     * @return mReminder
     */
    public String getReminder() {
        return mReminder;
    }

    /**
     * 金额
     * @return mAmount
     */
    public String getAmount() {
        return mAmount;
    }
}
