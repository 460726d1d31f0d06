/*
 * Process-wide registry reached through getInstance, with its one instance created by
 * SingletonHolder; it has three list fields that start as null.
 */
package com.welvilio.registry;

import java.util.List;

public class ResourceRegistry {
	private List<Object> entries = null;
	private List<Object> backlog = null;
	private List<Object> history = null;

	ResourceRegistry () {

	}

	/**
	 * 单例获取注册管理器
	 * 
	 * @return 注册管理器
	 */
	public final static ResourceRegistry getInstance () {
		return SingletonHolder.INSTANCE;
	}
}
