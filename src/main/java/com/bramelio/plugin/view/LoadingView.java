/*
 * Progress display the payment flow shows, labels and later dismisses; merchants may supply their
 * own.
 */
package com.bramelio.plugin.view;

public interface LoadingView {
	void show();

	void setMessage(String message);

	void dismiss();
}
