/*
 * Receives a finished order query's result; PayPresenter forwards each one here.
 */
package com.bramelio.plugin.Presenter.callback;

import com.bramelio.plugin.network.http.response.QueryResult;

public interface PresenterCallback {
	void onQueryResult(QueryResult queryResult);
}
