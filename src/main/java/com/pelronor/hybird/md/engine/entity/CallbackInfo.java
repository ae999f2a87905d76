/*
 * A plain holder that excuteCallbackOnMainThread unpacks; a null field reaches the page as
 * JavaScript null.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 一次回调：交给页面的 callbackId、数据和错误。
 */
public class CallbackInfo {
	public String callbackId;
	public String data;
	public String error;
}
