/*
 * Forwards each query result unchanged to the callback given at construction. It adds no threading
 * of its own, so the callback runs on whatever thread calls onQueryResult.
 */
package com.bramelio.plugin.broker;

import com.bramelio.plugin.Presenter.callback.PresenterCallback;
import com.bramelio.plugin.network.http.response.QueryResult;

// 经纪人：把查询任务的结果交给页面（在主线程）
public class PayPresenter {
	private final PresenterCallback callback;

	public PayPresenter(PresenterCallback callback) {
		this.callback = callback;
	}

	public void onQueryResult(QueryResult queryResult) {
		callback.onQueryResult(queryResult);
	}
}
