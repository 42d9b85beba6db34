/*
 * Holds one cache-change notice as a mutable bean. Every field is read and written only through
 * its getter and setter, with no checks. The encoding of change type, joined keys and database
 * number is therefore left to the code that builds and reads the message.
 */
package com.github.welrarex.toolbox.model;

import java.util.List;

/**
 * 缓存变更消息（GENERAL_CACHE_CHANGED 通道的 JSON 消息体）
 */
public class GeneralCacheChangedModel {

	/** 发出消息的节点名 */
	private String machineNode;

	/** 1 变更，2 删除 */
	private int changeType;

	/** 缓存 key，删除时可多个以 "#@#" 相连 */
	private String cacheKey;

	/** 发出节点所用的 Redis 库，-1 为不限 */
	private int originalDB = -1;

	/** 缓存值的类名 */
	private String clazzName;

	/** 缓存值的类型：首个为原始类型，其后为其类型参数 */
	private List<String> objectReturnTypes;

	/** 缓存值的 JSON */
	private String objectJson;

	/** 写入后过期时间，毫秒 */
	private long expireAfterWrite;

	public String getMachineNode() {
		return machineNode;
	}

	public void setMachineNode(String machineNode) {
		this.machineNode = machineNode;
	}

	public int getChangeType() {
		return changeType;
	}

	/**
	 * Any int is stored; nothing here limits it to the two codes listed on the field.
	 */
	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public int getOriginalDB() {
		return originalDB;
	}

	public void setOriginalDB(int originalDB) {
		this.originalDB = originalDB;
	}

	public String getClazzName() {
		return clazzName;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

	public List<String> getObjectReturnTypes() {
		return objectReturnTypes;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes to that list show through the
	 * getter.
	 */
	public void setObjectReturnTypes(List<String> objectReturnTypes) {
		this.objectReturnTypes = objectReturnTypes;
	}

	public String getObjectJson() {
		return objectJson;
	}

	public void setObjectJson(String objectJson) {
		this.objectJson = objectJson;
	}

	public long getExpireAfterWrite() {
		return expireAfterWrite;
	}

	public void setExpireAfterWrite(long expireAfterWrite) {
		this.expireAfterWrite = expireAfterWrite;
	}

}
