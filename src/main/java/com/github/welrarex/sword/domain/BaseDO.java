/*
 * Base data object carrying creation and modification times, a version, creator and modifier
 * names, and a free-form attribute map. The map starts as an empty TreeMap and is exposed both
 * directly and as a JSON string: setAttributes replaces it from JSON text and getAttributes
 * serializes it back through JSONStringUtil. clearAttributesMap sets the field to null rather than
 * emptying it. attr returns null in that state, while addAttribute and removeAttribute first
 * recreate an empty TreeMap.
 */
package com.github.welrarex.sword.domain;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.JSONStringUtil;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class BaseDO implements Serializable {

	private static final long serialVersionUID = 306625155506055463L;
	
	/**
     * gmt_create 创建时间
     */
    @ApiModelProperty("创建时间")
    private Date gmtCreate;

    /**
     * gmt_modify 修改时间
     */
    @ApiModelProperty("修改时间")
    private Date gmtModify;
    
    /**
     * version 版本号
     */
    @ApiModelProperty("版本号")
	private Long version;
    
    /**
     * creator 创建人的名
     */
    @ApiModelProperty("创建人")
    private String creator;
    
    /**
     * modifier 修改人的名
     */
    @ApiModelProperty("修改人")
    private String modifier;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Date getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(Date gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public Date getGmtModify() {
		return gmtModify;
	}

	public void setGmtModify(Date gmtModify) {
		this.gmtModify = gmtModify;
	}
	
	@ApiModelProperty("属性对象")
	private Map<String, Object> attributesMap = new TreeMap<>();
	
	public Map<String, Object> getAttributesMap() {
		return attributesMap;
	}
	
	/**
	 * Returns null both for an absent key and after the map has been cleared.
	 */
	public Object attr(final String key) {
		if (null != attributesMap) {
			 return this.attributesMap.get(key);
		}
		return null;
	}
	
	/**
	 * Returns how many attributes were dropped: a map of 3 entries returns 3 and leaves the field
	 * null, so a second call returns 0.
	 */
	public int clearAttributesMap() {
		if (null != this.attributesMap) {
			int count = this.attributesMap.size();
			this.attributesMap = null;
			return count;
		}
		return 0;
	}
	
	@ApiModelProperty("属性文本")
	public String getAttributes() {
		return JSONStringUtil.toJSONString(attributesMap);
	}

	public void setAttributes(String attributes) {
		// Blank text leaves the current map untouched rather than clearing it.
		if (Strings.isNotBlank(attributes)) {
			this.attributesMap = JSONStringUtil.toMap(attributes);
		}
	}
	
	public void addAttribute(String key, Object value) {
		// Recreates the map when clearAttributesMap has set it to null, so adding after a clear
		// works.
		if (null == this.attributesMap) this.attributesMap = new TreeMap<String, Object>();
		this.attributesMap.put(key, value);
	}
	
	public void removeAttribute(String key) {
		// Also recreates a cleared map, so after this call the field is non-null even though
		// nothing was removed.
		if (null == this.attributesMap) this.attributesMap = new TreeMap<String, Object>();
		this.attributesMap.remove(key);
	}

    @Override
    public String toString() {
    	return Strings.concat(getClass().getSimpleName(), ":", BizObjects.getSortedFields(this).toString());
    }

	public String toJSONString() {
		return JSON.toJSONString(this);
	}
	
}
