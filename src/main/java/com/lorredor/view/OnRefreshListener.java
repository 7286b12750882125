package com.lorredor.view;

/**
 * RefreshListView的下拉刷新与加载更多回调
 */
public interface OnRefreshListener {
	// 下拉刷新
	public void onRefresh();

	// 加载更多
	public void onLoadMoring();
}
