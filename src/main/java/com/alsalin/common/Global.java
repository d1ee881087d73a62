package com.alsalin.common;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Global {
	/** The running game Activity, set by AppActivity.onCreate. */
	public static Cocos2dxActivity zomwar = null;
}
