/*
 * Picks random sample labels from two fixed arrays, one of brands and one of personal tags.
 */
package com.github.welrarex.sword.util.data;

import com.github.welrarex.sword.core.Numbers;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class LabelData {

	static final String[] BRAND = {"耐克","杰克琼斯","李宁","双星","电信","联通","移动"};
	static final String[] HUMAN = {"杀马特","非主流","二次元","文艺范","小清新","学院派","复古","嘻哈",
			"女神","学霸","男神","学渣","省状元","理科","文科","白领","月光族","炒股","股神",
			"投资人","炒房团","干饭人","农民工"};
	
	public static String nextLabel(){
		// The merged list holds 30 labels, the 7 brands followed by the 23 tags, so every label
		// sits in one shared list.
		List<String> labels = allLabelData();
		int rndIdx = Numbers.random(0, labels.size()-1);
		return labels.get(rndIdx);
	}
	
	public static String nextBrandLabel(){
		int rndIdx = Numbers.random(0, BRAND.length-1);
		return BRAND[rndIdx];
	}
	
	public static List<String> allLabelData(){
		// A new list is built on each call, so callers can change it without touching the arrays.
		List<String> list = Lists.newArrayList();
		list.addAll(Arrays.asList(BRAND));
		list.addAll(Arrays.asList(HUMAN));
		return list;
	}
	
	public static void main(String[] args) {
		System.out.println(nextLabel());
	}
	
}
