package com.lorrirex.common.enums;

/**
 * 多媒体播放状态
 * 
 * @ClassName: MediaPlayerStatus
 */
public enum MediaPlayerStatus {
	// 初始
	Initial,
	// 开始
	Started,
	// 暂停
	Paused,
	// 恢复
	Resumed,
	// 停止
	Stoped;
}
