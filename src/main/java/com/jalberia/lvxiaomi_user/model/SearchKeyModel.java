/*
 * Wraps one search keyword, which is set once in the constructor and only read after that.
 */
package com.jalberia.lvxiaomi_user.model;

/**
 * 搜索关键字model
 */
public class SearchKeyModel {

	private String keyWord;

	public SearchKeyModel(String keyWord) {
		this.keyWord = keyWord;
	}

	public String getKeyWord() {
		return keyWord;
	}
}
