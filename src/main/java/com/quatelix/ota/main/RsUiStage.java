/*
 * Gives one shared access point to the OTA flow's UI stage and holds no state of its own: reads
 * and writes go straight to RsUserData. The constants are the values other code compares against.
 * Their numbers do not follow the flow order (idle is 57, check 48), so only equality tests
 * between stages are meaningful.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.common.Logger;

/**
 * ota相关的界面信息状态
 */
public class RsUiStage {
	private static RsUiStage INSTANCE = null;

	public static final int RS_UI_STAGE_IDLE = 57; // 空闲状态
	public static final int RS_UI_STAGE_CHECK = 48; // 开始检测
	public static final int RS_UI_STAGE_CHECK_END = 49; // 检测结束
	public static final int RS_UI_STAGE_DOWNLOAD = 50;// 开始下载
	public static final int RS_UI_STAGE_DOWNLOAD_END = 51;// 下载结束
	public static final int RS_UI_STAGE_INSTALL = 52;// 开始安装
	public static final int RS_UI_STAGE_INSTALLEND = 61;// 安装结束
	public static final int RS_UI_STAGE_LOCALINSTALL = 60;// 安装包搜索
	public static final int RS_UI_STAGE_LOCALINSTALLEND = 62;

	private RsUiStage() {
	}

	public static RsUiStage getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsUiStage();
		}
		return INSTANCE;
	}

	private static final String TAG = "RsUiStage";

	public int getUIStage() {
		return RsUserData.getInstance().getUIStage();
	}

	/**
	 * Any int is accepted and stored; each change is logged before RsUserData saves it.
	 */
	public void setUIStage(int stage) {
		Logger.d(TAG, "update ui stage: " + stage);
		RsUserData.getInstance().setUIStage(stage);
	}

}
